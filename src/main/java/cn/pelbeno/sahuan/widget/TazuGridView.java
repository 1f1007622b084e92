/*
 * Measures the grid with an unbounded height so every row is laid out, leaving scrolling to an
 * enclosing scroll view.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows, for grids inside a scroll view: the scroll view
 * scrolls, and the grid shows every item rather than one row.
 */
public class TazuGridView extends GridView {

    public TazuGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can hold makes GridView measure every row.
        int allRows = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height spec is replaced, so columns still fit the width the parent gives.
        super.onMeasure(widthMeasureSpec, allRows);
    }
}
