/*
 * Mutable holder for a label with a count and a total.
 */
package com.melvodor.nakamap.sdk;

public final class ItemStatus {
    public int total;
    public int count;
    public String label;
}
