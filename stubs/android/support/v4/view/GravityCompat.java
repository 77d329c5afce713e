/*
 * Stand-in for support-v4's GravityCompat, which came with release 13 (support-v4 r7 lacks it):
 * the start edge's gravity, as DrawerLayout.openDrawer takes it.
 */
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int START = Gravity.START;
}
