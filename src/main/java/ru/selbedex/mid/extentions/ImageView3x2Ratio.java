/*
 * An image view whose height is always two thirds of the width from normal measurement; the height
 * spec is ignored.
 */
package ru.selbedex.mid.extentions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageView3x2Ratio extends AppCompatImageView {
    public ImageView3x2Ratio(Context context) {
        super(context);
    }

    public ImageView3x2Ratio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView3x2Ratio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // The division runs first in integers, so width 101 gives 101 / 3 = 33, then 66, where 101
        // * 2 / 3 would give 67.
        setMeasuredDimension(width, width / 3 * 2);
    }
}
