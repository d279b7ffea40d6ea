// Stand-in for the PIN-view library com.telritro.passcodeview: a key of the PIN pad, drawn as a
// stroked circle around its label, and its Builder that reads the key style from resources.
package com.telritro.passcodeview.keys;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.telritro.passcodeview.PinView;

public class RoundKey extends TextView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float keyPadding;

    private RoundKey(Context context, Builder builder, String label) {
        super(context);
        keyPadding = builder.keyPadding;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(builder.keyStrokeColor);
        strokePaint.setStrokeWidth(builder.keyStrokeWidth);
        setGravity(Gravity.CENTER);
        setTextColor(builder.keyTextColor);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.keyTextSize);
        setText(label);
        setClickable(true);
    }

    /**
     * Draws the circle in the middle of the key, keyPadding inside its smaller side, then the
     * label.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - keyPadding - strokePaint.getStrokeWidth() / 2f;
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);
        }
        super.onDraw(canvas);
    }

    /**
     * Collects the key style; the setters take resource ids of the PinView's context.
     */
    public static class Builder {
        private final Context context;
        private final Resources resources;
        private float keyPadding;
        private int keyStrokeColor = Color.GRAY;
        private float keyStrokeWidth;
        private int keyTextColor = Color.BLACK;
        private float keyTextSize;

        public Builder(PinView pinView) {
            context = pinView.getContext();
            resources = context.getResources();
            float density = resources.getDisplayMetrics().density;
            keyPadding = 8 * density;
            keyStrokeWidth = density;
            keyTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, resources.getDisplayMetrics());
        }

        public Builder setKeyPadding(@DimenRes int keyPadding) {
            this.keyPadding = resources.getDimension(keyPadding);
            return this;
        }

        public Builder setKeyStrokeColorResource(@ColorRes int keyStrokeColor) {
            this.keyStrokeColor = ContextCompat.getColor(context, keyStrokeColor);
            return this;
        }

        public Builder setKeyStrokeWidth(@DimenRes int keyStrokeWidth) {
            this.keyStrokeWidth = resources.getDimension(keyStrokeWidth);
            return this;
        }

        public Builder setKeyTextColorResource(@ColorRes int keyTextColor) {
            this.keyTextColor = ContextCompat.getColor(context, keyTextColor);
            return this;
        }

        public Builder setKeyTextSize(@DimenRes int keyTextSize) {
            this.keyTextSize = resources.getDimension(keyTextSize);
            return this;
        }

        /**
         * Ends the style; the result is handed to PinView.setKey.
         */
        public Builder build() {
            return this;
        }

        /**
         * Makes one key with the collected style showing the given label.
         */
        public RoundKey buildKey(String label) {
            return new RoundKey(context, this, label);
        }
    }
}
