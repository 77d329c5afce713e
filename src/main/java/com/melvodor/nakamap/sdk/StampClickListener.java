/*
 * Click handler that first records a stamp analytics event and then opens the stamp screen with
 * the stored group detail and text.
 */
package com.melvodor.nakamap.sdk;

import android.view.View;

import com.melvodor.libnakamap.activity.stamp.StampActivity;
import com.melvodor.libnakamap.value.GroupDetailValue;

public final class StampClickListener implements View.OnClickListener {

    final GroupDetailValue groupDetail;
    final String text;

    public StampClickListener(GroupDetailValue groupDetail, String text) {
        this.groupDetail = groupDetail;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        Analytics.trackStamp();
        StampActivity.startStamp(groupDetail, text, true);
    }
}
