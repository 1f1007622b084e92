package cn.pelbeno.sahuan.widget;

import android.text.TextPaint;

/**
 * What a clickable keyword in a SpanTextView does (see MyClickSpan).
 */
public interface OnTextViewClickListener {

    /**
     * The keyword was tapped; clickString is its text.
     */
    void clickTextView(String clickString);

    /**
     * For a tap on the text that is not on a keyword.
     */
    void clickOtherTextView(String clickString);

    /**
     * Sets how the keyword is drawn (colour, underline).
     */
    void setStyle(TextPaint tp);
}
