/*
 * A ViewGroup that wraps TextView tags into rows. onMeasure and onLayout both run the same
 * row-wrapping walk, placeTags: onMeasure only collects the size, and onLayout also places each
 * child. onMeasure must run first, because placeTags uses the children's measured sizes and leaves
 * the width it needs in mUsedWidth. addTag builds every tag the same way, so subclasses only
 * supply the text and any click listener.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;

/**
 * Base of the tag views (MultipleTextView, SysTagsView, CommentTagsView, KeywordsView): tags in
 * rows, each right of the one before, and a tag that does not fit in the row starts the next one.
 * A tag is drawn filled while it is selected and outlined otherwise.
 */
abstract class TagFlowLayout extends ViewGroup {

    private static final int SPACING_DIPS = 8;

    private static final int TAG_PADDING_H_DIPS = 12;

    private static final int TAG_PADDING_V_DIPS = 5;

    private static final int TAG_TEXT_SIZE_SP = 13;

    private final float mDensity;

    /**
     * Written by every placeTags call and read in onMeasure right after the call. It does not
     * include padding.
     */
    private int mUsedWidth;

    TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Adds a tag showing the text at the end and returns it.
     */
    TextView addTag(String text) {
        TextView tag = new TextView(getContext());
        tag.setText(text);
        tag.setGravity(Gravity.CENTER);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAG_TEXT_SIZE_SP);
        tag.setTextColor(getResources().getColorStateList(R.color.widget_tag_text));
        tag.setBackgroundResource(R.drawable.widget_tag_bg);
        int h = dips(TAG_PADDING_H_DIPS);
        int v = dips(TAG_PADDING_V_DIPS);
        tag.setPadding(h, v, h, v);
        addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tag;
    }

    private int dips(int dips) {
        // Rounds to the nearest pixel. For example, 8 dips at density 1.5 gives 12.5, which
        // becomes 12.
        return (int) (dips * mDensity + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified height lets each tag measure its natural height.
        int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // The tag gets the parent's width spec, so a tag wider than the layout is measured
                // no wider than it.
                measureChild(child, widthMeasureSpec, unlimited);
            }
        }
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxWidth = Integer.MAX_VALUE;
        // With no width limit, every tag fits in the first row.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        }
        int rowsHeight = placeTags(maxWidth, false);
        // resolveSize keeps the size within what the parent allows. An exact width spec wins over
        // the width used by the rows.
        setMeasuredDimension(resolveSize(mUsedWidth + horizontalPadding, widthMeasureSpec),
                resolveSize(rowsHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout wraps at the width actually given. That can differ from the width onMeasure
        // wrapped at, in which case the rows differ from the measured height.
        placeTags(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the tags in rows no wider than maxWidth, laying them out when layout is true. Returns
     * the height of all rows; the widest row's width is left in mUsedWidth.
     */
    private int placeTags(int maxWidth, boolean layout) {
        int spacing = dips(SPACING_DIPS);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        mUsedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A row's first tag is never moved down, so a tag wider than maxWidth sits alone in
            // its own row instead of leaving an empty one. Example: with maxWidth 300, tags 120
            // wide and spacing 12, the tags start at 0 and 132, and the third wraps because 264 +
            // 120 > 300.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                child.layout(left, top, left + w, top + h);
            }
            x += w;
            // The width is recorded before the spacing is added, so the trailing gap after the
            // last tag in a row is not counted.
            mUsedWidth = Math.max(mUsedWidth, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // No spacing is added after the last row. With no visible tags, the result is 0.
        return y + rowHeight;
    }
}
