package com.valvomex.miner.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvomex.miner.utils.Utils;

/**
 * A tooltip shown in a dialog: the given layout in a coloured box, with an arrow pointing at the
 * attached view. The box sits below the view (GRAVITY_BOTTOM, the default) or above it
 * (GRAVITY_TOP), centred on it as far as the screen allows. A touch outside the box or Back
 * dismisses it.
 */
public class EasyDialog {
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private Dialog dialog;
    private RootLayout root;
    private LinearLayout llBox;
    private FrameLayout flContent;
    private ArrowView arrowUp, arrowDown;
    private View attachedView;
    private int gravity = GRAVITY_BOTTOM;

    public EasyDialog(Activity activity) {
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        root = new RootLayout(activity);
        llBox = new LinearLayout(activity);
        llBox.setOrientation(LinearLayout.VERTICAL);
        int arrowW = (int) Utils.dipToPixels(activity, 16);
        int arrowH = (int) Utils.dipToPixels(activity, 8);
        arrowUp = new ArrowView(activity, true);
        arrowDown = new ArrowView(activity, false);
        flContent = new FrameLayout(activity);
        llBox.addView(arrowUp, new LinearLayout.LayoutParams(arrowW, arrowH));
        llBox.addView(flContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llBox.addView(arrowDown, new LinearLayout.LayoutParams(arrowW, arrowH));
        root.addView(llBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        updateArrows();
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public EasyDialog setLayout(View layout) {
        flContent.removeAllViews();
        flContent.addView(layout);
        return this;
    }

    public EasyDialog setLocationByAttachedView(View attachedView) {
        this.attachedView = attachedView;
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        flContent.setBackgroundColor(color);
        arrowUp.setColor(color);
        arrowDown.setColor(color);
        return this;
    }

    /**
     * true stretches the box over the whole width, false wraps it around the layout.
     */
    public EasyDialog setMatchParent(boolean matchParent) {
        llBox.getLayoutParams().width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        llBox.requestLayout();
        return this;
    }

    /**
     * May be called while shown, also from a layout listener: only a changed value moves the box,
     * so an unchanged one causes no new layout pass.
     */
    public EasyDialog setGravity(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
            updateArrows();
            root.requestLayout();
        }
        return this;
    }

    public EasyDialog show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void updateArrows() {
        arrowUp.setVisibility(gravity == GRAVITY_BOTTOM ? View.VISIBLE : View.GONE);
        arrowDown.setVisibility(gravity == GRAVITY_TOP ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the dialog window and places the box next to the attached view on each layout pass.
     */
    private class RootLayout extends FrameLayout {

        RootLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (attachedView == null) {
                return;
            }
            int[] rootLoc = new int[2];
            int[] viewLoc = new int[2];
            getLocationOnScreen(rootLoc);
            attachedView.getLocationOnScreen(viewLoc);
            int viewX = viewLoc[0] - rootLoc[0];
            int viewY = viewLoc[1] - rootLoc[1];
            int centerX = viewX + attachedView.getWidth() / 2;
            int w = llBox.getMeasuredWidth();
            int h = llBox.getMeasuredHeight();
            // Centred on the view, then pushed back inside the window where it would stick out.
            int x = Math.max(0, Math.min(centerX - w / 2, getWidth() - w));
            int y = gravity == GRAVITY_TOP ? viewY - h : viewY + attachedView.getHeight();
            llBox.layout(x, y, x + w, y + h);
            float arrowX = Math.max(0, Math.min(centerX - x - arrowUp.getWidth() / 2, w - arrowUp.getWidth()));
            arrowUp.setTranslationX(arrowX);
            arrowDown.setTranslationX(arrowX);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches inside the box that its views do not take are kept; any other one closes.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean inside = event.getX() >= llBox.getLeft() && event.getX() < llBox.getRight()
                        && event.getY() >= llBox.getTop() && event.getY() < llBox.getBottom();
                if (!inside) {
                    dismiss();
                }
            }
            return true;
        }
    }

    /**
     * A filled triangle pointing up or down, drawn in the box colour.
     */
    private static class ArrowView extends View {
        private final boolean up;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, boolean up) {
            super(context);
            this.up = up;
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            path.reset();
            if (up) {
                path.moveTo(0, h);
                path.lineTo(w / 2f, 0);
                path.lineTo(w, h);
            } else {
                path.moveTo(0, 0);
                path.lineTo(w / 2f, h);
                path.lineTo(w, 0);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
