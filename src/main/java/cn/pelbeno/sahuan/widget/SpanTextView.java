/*
 * A TextView that marks regex matches as clickable spans and takes only touches that start on such
 * a span. setKeyworkClickable adds the spans and the LinkMovementMethod that delivers their
 * clicks. onTouchEvent checks each ACTION_DOWN against the laid-out text through isOnKeyword. If
 * the touch is not on a span, the view declines the whole gesture, so the parent row handles it.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView with clickable keywords. Only a touch on a keyword is taken; any other touch is left
 * to the views behind, so a list row holding this view keeps its own click.
 */
public class SpanTextView extends TextView {

    public SpanTextView(Context context) {
        super(context);
    }

    public SpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes every match of the pattern in the text a keyword that acts as span does. The text is
     * shown only when it is set on this view afterwards.
     */
    public void setKeyworkClickable(Spannable text, Pattern pattern, MyClickSpan span) {
        Matcher matcher = pattern.matcher(text);
        boolean first = true;
        while (matcher.find()) {
            // A zero-length match would add a span over no text, which could never be tapped, so
            // it is skipped.
            if (matcher.end() == matcher.start()) {
                continue;
            }
            // A span object marks one stretch of text, so every further match gets its own.
            MyClickSpan matchSpan = first ? span : new MyClickSpan(span.mListener);
            first = false;
            // EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from joining the keyword.
            text.setSpan(matchSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is what calls a span's onClick when its text is tapped.
        setMovementMethod(LinkMovementMethod.getInstance());
        // A focusable child would keep a list row from getting its item click.
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnKeyword(event)) {
            // Refusing ACTION_DOWN means this view gets no later events of that gesture, so no
            // span click or long press can start from it.
            return false;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnKeyword(MotionEvent event) {
        CharSequence text = getText();
        Layout layout = getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            return false;
        }
        // Converts the touch from view coordinates to layout coordinates by removing the padding
        // and adding the scroll.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal returns the nearest character even past a line's end. Without
        // this check, a tap in the empty space after a keyword at the end of a line would count as
        // a tap on it.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        // A span query over an empty range at offset finds spans that contain or touch that
        // offset.
        return ((Spanned) text).getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}
