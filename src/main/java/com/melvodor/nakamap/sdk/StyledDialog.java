package com.melvodor.nakamap.sdk;

/**
 * A dialog that takes a style.
 */
public interface StyledDialog {
    void setStyle(DialogStyle style);
}
