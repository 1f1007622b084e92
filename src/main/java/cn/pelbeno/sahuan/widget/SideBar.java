/*
 * An alphabet index bar with 27 entries. It turns the finger's height into an index into LETTERS
 * and remembers that index in mTouched. It reports and shows a letter only when the index changes.
 * onDraw reads mTouched to highlight the current letter. dispatchTouchEvent takes every event
 * itself and clears the state on lift or cancel.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;

/**
 * The A–Z index beside a list: "#" and the letters A to Z, one above the other in equal parts of
 * the height. While a finger is on it, the letter under the finger is reported once each time it
 * changes and shown in the overlay TextView; the overlay hides when the finger lifts.
 */
public class SideBar extends View {

    /**
     * The order here is the order drawn from top to bottom, and the order the touch index maps to.
     */
    private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private static final int TEXT_SIZE_SP = 11;

    private OnTouchingLetterChangedListener mListener;

    private TextView mOverlay;

    /** Index of the letter under the finger; -1 when the bar is not touched */
    private int mTouched = -1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    public void setTextView(TextView overlay) {
        mOverlay = overlay;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouched = -1;
            // Colour 0 is fully transparent, which removes the touched background set on
            // ACTION_DOWN.
            setBackgroundColor(0);
            if (mOverlay != null) {
                mOverlay.setVisibility(View.INVISIBLE);
            }
            invalidate();
            // Returning true even on lift keeps every event of the gesture on this view.
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            setBackgroundColor(getResources().getColor(R.color.widget_sidebar_touched_bg));
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or with padding taller than the view, there is no height to divide. The
        // touch is taken but no letter is reported.
        if (height <= 0) {
            return true;
        }
        // Example: 540 pixels of usable height and a touch at 100 pixels below the top padding
        // give 100 / 540 * 27 = 5.0, which is index 5, "E".
        int index = (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        // A finger dragged above or below the bar keeps reporting the first or last letter, not an
        // index out of range.
        index = Math.max(0, Math.min(index, LETTERS.length - 1));
        // Moving within one letter's part gives no new callback.
        if (index != mTouched) {
            mTouched = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mOverlay != null) {
                mOverlay.setText(LETTERS[index]);
                mOverlay.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal part of the padded height, the same division the touch code
        // uses.
        float part = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(getResources().getColor(
                    i == mTouched ? R.color.widget_sidebar_touched_text : R.color.widget_sidebar_text));
            // ascent is negative. With a part of 20, ascent -12 and descent 3, the baseline is (20
            // + 12 - 3) / 2 = 14.5 below the part's top, which centres the glyphs in their part.
            float baseline = getPaddingTop() + part * i + (part - fm.ascent - fm.descent) / 2;
            canvas.drawText(LETTERS[i], x, baseline, mPaint);
        }
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
