package com.melvodor.libnakamap.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The ViewPager of the home screen's tabs. */
public class InterceptableViewPager extends ViewPager {

    /**
     * Behaves as a plain ViewPager and adds nothing of its own.
     */
    public InterceptableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
