package com.melvodor.nakamap.sdk;

/**
 * The style that a StyledDialog takes.
 */
public final class DialogStyle {
}
