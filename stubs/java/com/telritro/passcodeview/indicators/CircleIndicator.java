// Stand-in for the PIN-view library com.telritro.passcodeview: the row of circles showing how
// many digits of the PIN are typed, and its Builder that reads the style from resources.
package com.telritro.passcodeview.indicators;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.telritro.passcodeview.PinView;

public class CircleIndicator extends View {
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int pinLength;
    private int typedCount;

    private CircleIndicator(Context context, Builder builder) {
        super(context);
        radius = builder.indicatorRadius;
        filledPaint.setStyle(Paint.Style.FILL);
        filledPaint.setColor(builder.indicatorFilledColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(builder.indicatorStrokeColor);
        strokePaint.setStrokeWidth(builder.indicatorStrokeWidth);
    }

    /**
     * Number of circles, one for each digit of the PIN.
     */
    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    /**
     * Number of leading circles drawn filled.
     */
    public void setTypedCount(int typedCount) {
        this.typedCount = typedCount;
        invalidate();
    }

    /**
     * Circles are one radius apart; the stroke is added around the outer ones.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float stroke = strokePaint.getStrokeWidth();
        int width = (int) Math.ceil(pinLength > 0 ? pinLength * 3 * radius - radius + stroke : 0);
        int height = (int) Math.ceil(2 * radius + stroke);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = strokePaint.getStrokeWidth();
        float rowWidth = pinLength * 3 * radius - radius + stroke;
        float cx = (getWidth() - rowWidth) / 2f + stroke / 2f + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pinLength; i++) {
            canvas.drawCircle(cx, cy, radius, i < typedCount ? filledPaint : strokePaint);
            cx += 3 * radius;
        }
    }

    /**
     * Collects the indicator style; the setters take resource ids of the PinView's context.
     */
    public static class Builder {
        private final Context context;
        private final Resources resources;
        private float indicatorRadius;
        private int indicatorFilledColor = Color.DKGRAY;
        private int indicatorStrokeColor = Color.DKGRAY;
        private float indicatorStrokeWidth;

        public Builder(PinView pinView) {
            context = pinView.getContext();
            resources = context.getResources();
            float density = resources.getDisplayMetrics().density;
            indicatorRadius = 8 * density;
            indicatorStrokeWidth = density;
        }

        public Builder setIndicatorRadius(@DimenRes int indicatorRadius) {
            this.indicatorRadius = resources.getDimension(indicatorRadius);
            return this;
        }

        public Builder setIndicatorFilledColorResource(@ColorRes int indicatorFilledColor) {
            this.indicatorFilledColor = ContextCompat.getColor(context, indicatorFilledColor);
            return this;
        }

        public Builder setIndicatorStrokeColorResource(@ColorRes int indicatorStrokeColor) {
            this.indicatorStrokeColor = ContextCompat.getColor(context, indicatorStrokeColor);
            return this;
        }

        public Builder setIndicatorStrokeWidth(@DimenRes int indicatorStrokeWidth) {
            this.indicatorStrokeWidth = resources.getDimension(indicatorStrokeWidth);
            return this;
        }

        /**
         * Ends the style; the result is handed to PinView.setIndicator.
         */
        public Builder build() {
            return this;
        }

        /**
         * Makes the indicator view with the collected style.
         */
        public CircleIndicator buildIndicator() {
            return new CircleIndicator(context, this);
        }
    }
}
