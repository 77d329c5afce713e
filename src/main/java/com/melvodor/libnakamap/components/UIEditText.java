/*
 * An EditText that adds one TextWatcher in its constructor. The watcher forwards each
 * onTextChanged to the current listener, passing this field and the whole new text. The listener
 * is read at each change, so setting it later, or to null, takes effect from the next change.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that reports each change of its text, with itself, to one listener.
 */
public class UIEditText extends EditText {

    public interface OnTextChangedListener {
        void onTextChanged(UIEditText s, CharSequence text);
    }

    private OnTextChangedListener listener;

    public UIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The watcher is added after the super constructor has run, so text that the layout sets
        // during construction is never reported.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while no listener is set are dropped, not queued.
                if (listener != null) {
                    // s is the field's entire current text, not only the part that changed.
                    listener.onTextChanged(UIEditText.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }
}
