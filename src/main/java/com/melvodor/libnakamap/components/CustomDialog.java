package com.melvodor.libnakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;

import java.util.List;

/**
 * The community screens' dialog: a title, a content (a text, a list or a text field) and up to
 * two buttons, each running its listener (which dismisses the dialog when it should).
 */
public class CustomDialog extends Dialog {

    /** A text field to type into, with its hint. */
    public static class EditTextContent extends EditText {

        public EditTextContent(Context context, String hint) {
            super(context);
            setHint(hint);
        }
    }

    /**
     * The only public constructor. Text and list contents come through the factory methods.
     */
    public CustomDialog(Context context, EditTextContent content) {
        this(context, (View) content);
    }

    private CustomDialog(Context context, View content) {
        super(context);
        // Must come before setContentView, because Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is made in the screen's light theme, so it stands on white rather than on the dark dialog.
        getWindow().setBackgroundDrawableResource(ResourceLookup.getId("color", "lobi_white"));
        setContentView(ResourceLookup.getId("layout", "lobi_custom_dialog"));
        ((ViewGroup) findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_content"))).addView(content);
    }

    public static CustomDialog createTextDialog(Context context, String message) {
        TextView text = new TextView(context);
        text.setText(message);
        return new CustomDialog(context, text);
    }

    /**
     * Same as createTextDialog.
     */
    public static CustomDialog create(Context context, String message) {
        return createTextDialog(context, message);
    }

    public static CustomDialog createListDialog(Context context, List<String> items, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(listener);
        return new CustomDialog(context, list);
    }

    public void setTitleText(String title) {
        TextView text = (TextView) findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_title"));
        text.setText(title);
        // The title becomes visible only once it is set.
        text.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String label, View.OnClickListener listener) {
        setButton("lobi_custom_dialog_positive", label, listener);
    }

    public void setNegativeButton(String label, View.OnClickListener listener) {
        setButton("lobi_custom_dialog_negative", label, listener);
    }

    private void setButton(String id, String label, View.OnClickListener listener) {
        Button button = (Button) findViewById(ResourceLookup.getId("id", id));
        button.setText(label);
        button.setOnClickListener(listener);
        // Each button becomes visible only once it is set, and a later call replaces its label and
        // listener. A click does not dismiss the dialog unless the listener does.
        button.setVisibility(View.VISIBLE);
    }
}
