/*
 * Draws a TabLayout, then paints a soft dark band across its bottom edge as a shadow; every
 * constructor runs initPaint to prepare the blurred paint, and draw rebuilds the gradient each
 * pass from the current height.
 */
package com.valvomex.miner.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class TabLayoutShadow extends TabLayout {
    private Paint mPaint;
    private Paint mPaintShadow;

    public TabLayoutShadow(Context context) {
        super(context);
        initPaint();
    }

    public TabLayoutShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TabLayoutShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(Color.TRANSPARENT);
        mPaintShadow = new Paint();
        mPaintShadow.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));
        mPaintShadow.setStyle(Paint.Style.FILL);
        mPaintShadow.setAlpha(120);
    }

    @Override
    public void draw(Canvas canvas) {
        // Tabs are drawn first so the shadow lands on top of them.
        super.draw(canvas);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight() + 10, mPaint);
        // Start color 100 * 0x1000000 is black at alpha 100, fading to fully transparent 0 over 20
        // pixels centered on the bottom edge.
        mPaintShadow.setShader(new LinearGradient(0, getHeight() - 10, 0, getHeight() + 10, 100 * 0x1000000, 0, Shader.TileMode.MIRROR));
        canvas.drawRect(new RectF(0, getHeight() - 10, getWidth(), getHeight() + 10), mPaintShadow);
    }
}
