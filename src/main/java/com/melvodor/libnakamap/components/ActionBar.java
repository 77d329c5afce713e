package com.melvodor.libnakamap.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * The community screens' title bar: a content (a title with a back button or with the side menu's
 * button), which a layout gives as the bar's first child, followed by a row of buttons.
 */
public class ActionBar extends LinearLayout {
    private View content;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must give the bar at least one child; the first child is the content.
        content = getChildAt(0);
        prepare();
    }

    public View getContent() {
        return content;
    }

    public void setContent(View content) {
        // The new content goes back in at index 0, so the buttons stay after it and clearButtons,
        // starting at index 1, still skips it.
        removeView(this.content);
        this.content = content;
        addView(content, 0);
        prepare();
    }

    /** Lets the content take the width that the buttons leave. */
    public void prepare() {
        // Width 0 with weight 1 gives the content all the width that the wrap-content buttons
        // leave.
        content.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void addButton(Button button) {
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the buttons out; the content stays. */
    public void clearButtons() {
        // Removes from index 1 on. With no buttons the count is 1, so nothing is removed.
        removeViews(1, getChildCount() - 1);
    }

    /** A content with a title (lobi_action_bar_title) in the layout that it fills itself with. */
    public abstract static class TitleContent extends LinearLayout {

        TitleContent(Context context, AttributeSet attrs, String layout) {
            super(context, attrs);
            setGravity(Gravity.CENTER_VERTICAL);
            // Inflated into this view, so a subclass's constructor can find the layout's views
            // right after super.
            LayoutInflater.from(context).inflate(ResourceLookup.getResourceId("layout", layout), this);
        }

        public void setText(String text) {
            ((TextView) findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar_title"))).setText(text);
        }

        public void setText(int resId) {
            setText(getResources().getString(resId));
        }
    }

    /** A title after a back button. */
    public static class BackableContent extends TitleContent {

        public BackableContent(Context context) {
            this(context, null);
        }

        public BackableContent(Context context, AttributeSet attrs) {
            super(context, attrs, "lobi_action_bar_backable_content");
        }

        public void setOnBackButtonClickListener(View.OnClickListener listener) {
            findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar_back_button")).setOnClickListener(listener);
        }
    }

    /**
     * A title after the side menu's button, which wears a mark until the menu has been opened
     * once (CacheStore's "VERSION"/"NEW_MARK_ON_MENU", which MenuDrawer clears).
     */
    public static class MenuButtonContent extends TitleContent {

        public MenuButtonContent(Context context, AttributeSet attrs) {
            super(context, attrs, "lobi_action_bar_menu_button_content");
            // Read at construction, so the bar shows the mark from the start.
            updateMenuButton();
        }

        public void setOnMenuButtonClickListener(View.OnClickListener listener) {
            findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar_menu_button")).setOnClickListener(listener);
        }

        public void updateMenuButton() {
            // A missing value counts as true, so the mark shows until MenuDrawer stores false.
            boolean newMark = (Boolean) CacheStore.getValue("VERSION", "NEW_MARK_ON_MENU", true);
            findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar_new_mark")).setVisibility(newMark ? VISIBLE : GONE);
        }

        /**
         * Re-reads the same flag as updateMenuButton.
         */
        public void refresh() {
            updateMenuButton();
        }

        /**
         * Re-reads the same flag as updateMenuButton.
         */
        public void refreshNewMark() {
            updateMenuButton();
        }
    }

    public static class MenuContent extends MenuButtonContent {

        public MenuContent(Context context) {
            super(context, null);
        }
    }

    /** The home screen's content: the menu button, the account's name and the accounts button (lobi_action_bar_account). */
    public static class SelectAccountContent extends MenuButtonContent {

        public SelectAccountContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only this content makes the account view visible.
            findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar_account")).setVisibility(VISIBLE);
        }
    }

    /** A button of the bar, showing an icon. */
    public static class Button extends FrameLayout {
        private final ImageView icon;

        public Button(Context context) {
            super(context);
            setBackgroundResource(ResourceLookup.getResourceId("drawable", "lobi_action_bar_button_background"));
            icon = new ImageView(context);
            // The same padding is used on all four sides of the icon.
            int padding = getResources().getDimensionPixelSize(ResourceLookup.getResourceId("dimen", "lobi_padding_low"));
            icon.setPadding(padding, padding, padding, padding);
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        public void setIconImage(int drawableRes) {
            icon.setImageResource(drawableRes);
        }
    }

    /** A button with a short text, such as a count, at its icon's corner. */
    public static class TextButton extends Button {
        private final TextView text;

        public TextButton(Context context) {
            super(context);
            text = new TextView(context);
            text.setTextColor(getResources().getColor(ResourceLookup.getResourceId("color", "lobi_white")));
            text.setBackgroundResource(ResourceLookup.getResourceId("color", "lobi_red"));
            // Drawn above the icon, in its top right corner.
            addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            // Starts hidden until a non-empty text is set.
            reset();
        }

        /** An empty text hides it. */
        public void setText(String text) {
            this.text.setText(text);
            this.text.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }

        public void reset() {
            setText("");
        }
    }
}
