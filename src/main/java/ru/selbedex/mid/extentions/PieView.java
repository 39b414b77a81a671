package ru.selbedex.mid.extentions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.selbedex.mid.R;

/**
 * Draws one filled wedge in the accent color across the whole view bounds.
 */
public class PieView extends View{
    private float startAngl;
    private float endAngl;

    private int mBgColor;
    private Paint mBgPaints = new Paint();

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(mBgColor);
        mBgPaints.setAntiAlias(true);
        mBgPaints.setStyle(Paint.Style.FILL);
        mBgPaints.setColor(getResources().getColor(R.color.colorAccent));
        mBgPaints.setStrokeWidth(0.5f);
        // drawArc takes a sweep, so endAngl is the wedge size in degrees measured clockwise from 3
        // o'clock. setData(-90, 90) fills the top-right quarter.
        canvas.drawArc(new RectF(0,0, getWidth(), getHeight()), startAngl, endAngl, true, mBgPaints);
    }

    public void setData(float startAngl, float endAngl){
        this.startAngl = startAngl;
        this.endAngl = endAngl;
        // Values alone do not repaint, so invalidate schedules a redraw with the new angles.
        invalidate();
    }

}
