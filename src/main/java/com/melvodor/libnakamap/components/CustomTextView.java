/*
 * Once a listener is set, every text passed to setText is rewritten. Linkify finds the web URLs,
 * and each resulting URLSpan is swapped for a ClickableSpan that hands its URL to the listener.
 * Until a listener is set, and for null text, the text is shown exactly as given.
 */
package com.melvodor.libnakamap.components;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A text whose web links, once a listener is set, are tappable and handed to the listener. */
public class CustomTextView extends TextView {

    public interface OnTextLinkClickedListener {
        void onTextLinkClicked(String url);
    }

    private OnTextLinkClickedListener listener;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickedListener(OnTextLinkClickedListener listener) {
        this.listener = listener;
        // ClickableSpans only receive taps when the view uses LinkMovementMethod.
        setMovementMethod(LinkMovementMethod.getInstance());
        // Passes the current text back through the override, so text set before the listener
        // existed also gets its links.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (listener == null || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        // Each replacement span copies the start, end and flags of its URLSpan, so the tappable
        // range matches the link exactly.
        for (final URLSpan link : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    listener.onTextLinkClicked(link.getURL());
                }
            }, spannable.getSpanStart(link), spannable.getSpanEnd(link), spannable.getSpanFlags(link));
            // Dropping the URLSpan means a tap reaches only the listener, not URLSpan's own
            // handling of the URL.
            spannable.removeSpan(link);
        }
        super.setText(spannable, BufferType.SPANNABLE);
    }
}
