/*
 * Draws one red open arc with a green glow at fixed pixel coordinates, whatever the view's size;
 * the paint is built once and reused by every onDraw.
 */
package com.valvomex.miner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CircleView extends ViewGroup {

    private Paint paint;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this is cleared.
        setWillNotDraw(false);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // x 284–796 and y 384–896 form a 512-pixel square, so the arc is circular.
        RectF oval = new RectF(284, 3*16*8, 796, 7*16*8);
        // Sweeps from 45 to 135 degrees counterclockwise, leaving the bottom quarter open.
        canvas.drawArc(oval, 45, -270, false, paint);
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(32);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setShadowLayer(16, 0, 0, Color.GREEN);
    }
}
