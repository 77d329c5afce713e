/*
 * A horizontal row, centered, holding an icon followed by a label. The label takes the layout's
 * android:textColor and android:text until setLabel replaces them. turnOn and turnOff change only
 * the stored flag, which getIsOn returns; they do not change the button's background, icon or
 * label.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A large button: a background, an icon and a label (the layout's android:text and textColor until
 * one is set), on or off (the profile's friend button).
 */
public class CustomLargeButton extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private boolean isOn;

    public CustomLargeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        addView(icon);
        label = new TextView(context);
        // Leaves 8 raw pixels (not dp) between the icon and the label.
        label.setPadding(8, 0, 0, 0);
        addView(label);
        // The values come back at the positions of this array: index 0 is the text color and index
        // 1 is the text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textColor, android.R.attr.text});
        // Without this check the label keeps TextView's default color when the layout gives none.
        if (a.hasValue(0)) {
            label.setTextColor(a.getColorStateList(0));
        }
        // getText returns null when the attribute is absent, so the label then starts empty.
        label.setText(a.getText(1));
        // The TypedArray must not be read after it is recycled, so every value is taken out before
        // this line.
        a.recycle();
    }

    public void setBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    /**
     * colorRes is a color resource id, not a packed color value; it is resolved through the
     * resources.
     */
    public void setLabel(int colorRes, String text) {
        label.setTextColor(getResources().getColor(colorRes));
        label.setText(text);
    }

    public void turnOn() {
        isOn = true;
    }

    public void turnOff() {
        isOn = false;
    }

    public boolean getIsOn() {
        return isOn;
    }
}
