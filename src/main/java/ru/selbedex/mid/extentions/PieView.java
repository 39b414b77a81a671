/*
 * Draws a single filled wedge in the accent colour, with its oval stretched to the view's full
 * width and height. setData stores the start and sweep angles and asks for a redraw, and draw
 * paints the wedge from them.
 */
package ru.selbedex.mid.extentions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.selbedex.mid.R;

public class PieView extends View{
    private float startAngle;
    private float sweepAngle;

    private int mBgColor;
    private Paint mWedgePaint = new Paint();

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
        // Paint is set up again on every draw. useCenter true below closes the arc through the
        // centre, which gives a pie slice rather than a curved strip.
        mWedgePaint.setAntiAlias(true);
        mWedgePaint.setStyle(Paint.Style.FILL);
        mWedgePaint.setColor(getResources().getColor(R.color.colorAccent));
        mWedgePaint.setStrokeWidth(0.5f);
        // drawArc takes a sweep: sweepAngle is the wedge size in degrees, measured clockwise from
        // startAngle (0 is 3 o'clock). setData(-90, 90) fills the top-right quarter.
        canvas.drawArc(new RectF(0,0, getWidth(), getHeight()), startAngle, sweepAngle, true, mWedgePaint);
    }

    public void setData(float startAngle, float sweepAngle){
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        // invalidate schedules draw, so the new angles appear on the next frame.
        invalidate();
    }

}
