/*
 * Draws one page-indicator dot as a white circle centred in the view, at full alpha when active
 * and at a lower alpha otherwise; setActive stores the state and calls invalidate so the next draw
 * uses it.
 */
package com.valvomex.miner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator dot: a filled circle when active, a dimmed one otherwise.
 */
public class IndicatorView extends View {

    private static final int ACTIVE_ALPHA = 255;
    private static final int INACTIVE_ALPHA = 90;

    private Paint paint;
    private boolean active;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The one paint serves both states, so its alpha is set again on every draw.
        paint.setAlpha(active ? ACTIVE_ALPHA : INACTIVE_ALPHA);
        // Half the shorter side, e.g. a 20 by 30 px view gives radius 10, so the circle always
        // fits.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
