/*
 * A ClickableSpan that gives a tap to its listener as the exact text it covers, and lets the
 * listener style that text. It finds its own text by looking itself up in the tapped TextView's
 * Spanned text, so one span object can mark only one stretch.
 */
package cn.pelbeno.sahuan.widget;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable keyword: a tap hands the keyword's text to the listener's clickTextView, and the
 * listener's setStyle decides how it is drawn.
 */
public class MyClickSpan extends ClickableSpan {

    /**
     * Package-visible so SpanTextView can create more spans that share this listener.
     */
    final OnTextViewClickListener mListener;

    public MyClickSpan(OnTextViewClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // The tapped widget must be a TextView, since the cast is unchecked.
        CharSequence text = ((TextView) widget).getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            int start = spanned.getSpanStart(this);
            int end = spanned.getSpanEnd(this);
            // getSpanStart gives -1 when this span is not in the text, so no text is reported
            // then.
            if (start >= 0 && end >= start) {
                mListener.clickTextView(spanned.subSequence(start, end).toString());
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Called whenever the span's text is drawn, so the listener's colour and underline
        // override the default link style.
        mListener.setStyle(ds);
    }
}
