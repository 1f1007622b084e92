/*
 * Draws an emoji bitmap inline in text. It can centre the image vertically on the text's own glyph
 * height, instead of on the line box or the baseline. draw() handles only the ALIGN_TEXT_CENTER
 * case and hands every other alignment to ImageSpan unchanged.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An emoji picture in text. With the alignment ALIGN_TEXT_CENTER it is centred on the middle of
 * the text line it sits in; other alignments are ImageSpan's.
 */
public class EmojiImageSpan extends ImageSpan {

    public static final int ALIGN_TEXT_CENTER = 4;

    public EmojiImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        if (getVerticalAlignment() != ALIGN_TEXT_CENTER) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The text's middle lies halfway between ascent and descent, measured from the baseline y.
        int textMiddle = y + (fm.ascent + fm.descent) / 2;
        canvas.save();
        // Moves the canvas so the drawable's top sits half its height above the middle. A
        // 40-pixel-high drawable on a middle of 89 starts at 69. The top and bottom arguments are
        // not used for the position.
        canvas.translate(x, textMiddle - drawable.getBounds().height() / 2);
        drawable.draw(canvas);
        // Restoring undoes the translate, so text and spans drawn later are not shifted.
        canvas.restore();
    }
}
