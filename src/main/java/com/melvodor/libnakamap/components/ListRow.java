package com.melvodor.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ContactItem;
import com.melvodor.nakamap.sdk.ListItem;
import com.melvodor.nakamap.sdk.ResourceLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a list: an index label (hidden until it is given) over the row's area
 * (lobi_list_row_area), which holds the row's components, the children that a layout gives the
 * row, in their order.
 */
public class ListRow extends LinearLayout {

    /** The key of a value, such as the name that a list is indexed by. */
    public interface KeyGetter<T> {
        String getKey(T from);
    }

    private final TextView index;
    private final LinearLayout area;

    public ListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // onFinishInflate moves children from position 2 on, so this layout must make the index
        // and the area the row's first two children.
        LayoutInflater.from(context).inflate(ResourceLookup.getResourceId("layout", "lobi_list_row"), this);
        index = (TextView) findViewById(ResourceLookup.getResourceId("id", "lobi_list_row_index"));
        area = (LinearLayout) findViewById(ResourceLookup.getResourceId("id", "lobi_list_row_area"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout's children come after the index and the area; they move into the area.
        while (getChildCount() > 2) {
            View component = getChildAt(2);
            removeViewAt(2);
            area.addView(component);
        }
    }

    /**
     * index counts within the area. Past the last component, getChildAt gives null.
     */
    public View getComponent(int index) {
        return area.getChildAt(index);
    }

    /**
     * The same as getComponent.
     */
    public View getContent(int index) {
        return getComponent(index);
    }

    /** Shows the index label with the text. */
    public void setIndexLabel(String label) {
        index.setText(label);
        index.setVisibility(VISIBLE);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setIndexVisibility(int visibility) {
        index.setVisibility(visibility);
    }

    /** An unchecked item for each value, its data the value paired with its key. */
    public static <T> List<ListItem> toListItems(List<T> values, KeyGetter<T> keyGetter) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (T value : values) {
            // keyGetter is called once for each value, in the list's order.
            items.add(new ListItem(new ContactItem<T, String>(value, keyGetter.getKey(value))));
        }
        return items;
    }

    /** A component of one line of text, lobi_line_0. */
    public static class OneLine extends LinearLayout {

        public OneLine(Context context, AttributeSet attrs) {
            this(context, attrs, 1);
        }

        /**
         * Each line gets the id lobi_line_<i>, so every line used needs such an id resource.
         */
        OneLine(Context context, AttributeSet attrs, int lines) {
            super(context, attrs);
            setOrientation(VERTICAL);
            for (int i = 0; i < lines; i++) {
                TextView line = new TextView(context);
                line.setId(ResourceLookup.getResourceId("id", "lobi_line_" + i));
                // The first line is 16sp and black; the lines after it are 13sp and gray.
                line.setTextSize(TypedValue.COMPLEX_UNIT_SP, i == 0 ? 16 : 13);
                line.setTextColor(getResources().getColor(ResourceLookup.getResourceId("color", i == 0 ? "lobi_black" : "lobi_gray")));
                addView(line);
            }
        }

        /**
         * Sets the first line only.
         */
        public void setText(String text) {
            getTextView(0).setText(text);
        }

        public TextView getTextView(int line) {
            // The line number is the child's position; past the last line this gives null.
            return (TextView) getChildAt(line);
        }
    }

    /** A component of two lines of text, lobi_line_0 and lobi_line_1. */
    public static class TwoLine extends OneLine {

        public TwoLine(Context context, AttributeSet attrs) {
            super(context, attrs, 2);
        }

        /**
         * line is 0 or 1.
         */
        public void setText(int line, String text) {
            getTextView(line).setText(text);
        }

        public void setLineText(int line, String text) {
            setText(line, text);
        }
    }
}
