/*
 * Lays out a test screen and, after the first layout pass has given the root a width, works out
 * the widest the BreakLineTextView may be before filling it with sample text. The width is the
 * root width less the container's, the text's and the image's horizontal padding and margins, and
 * less a fixed 24dp. Margins are read through getViewMargin, and the MARGIN value chooses which
 * sides are summed.
 */
package com.valvomex.miner.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.valvomex.miner.R;
import com.valvomex.miner.utils.Utils;
import com.valvomex.miner.views.BreakLineTextView;

public class TestActivity extends AppCompatActivity {

    private ImageView ivImage;
    private BreakLineTextView text;
    private ViewGroup root;
    private ViewGroup rlItemContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        text = (BreakLineTextView) findViewById(R.id.text);
        root = (ViewGroup) findViewById(R.id.root);
        rlItemContainer = (ViewGroup) findViewById(R.id.rlItemContainer);

        // View widths are zero before layout, so the sizing waits for the global layout callback.
        // The listener removes itself on its first call, so it runs once and the setText below
        // cannot trigger it again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: a 1080px root with 32px of container padding and 16px of text margins,
                // 24dp converting to 72px, and 24px of image margins leaves 1080-32-16-72-24 =
                // 936px of max width.
                int w = root.getWidth() - rlItemContainer.getPaddingLeft() - rlItemContainer.getPaddingRight()
                        - getViewMargin(rlItemContainer, MARGIN.LEFT_RIGHT);
                w -= text.getPaddingLeft() + text.getPaddingRight() + getViewMargin(text, MARGIN.LEFT_RIGHT);
                w -= Utils.convertDpToPixel(24, TestActivity.this);
                w -= ivImage.getPaddingLeft() + ivImage.getPaddingRight() + getViewMargin(ivImage, MARGIN.LEFT_RIGHT);
                text.setMaxWidth(w);
                text.setText("asda asd asdasd d as dasd asda sd asda sda sd asdas ds");
            }
        });

    }

    /**
     * The layout params are cast to MarginLayoutParams, so each view's parent must supply
     * margin-aware params or the cast throws. A null view gives 0. BOT_TOP and LEFT_RIGHT return
     * the sum of their two sides.
     */
    private int getViewMargin(View v, MARGIN type) {
        if (v != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            switch (type) {
                case LEFT:
                    return lp.leftMargin;
                case RIGHT:
                    return lp.rightMargin;
                case TOP:
                    return lp.topMargin;
                case BOTTOM:
                    return lp.bottomMargin;
                case BOT_TOP:
                    return lp.bottomMargin + lp.topMargin;
                case LEFT_RIGHT:
                    return lp.leftMargin + lp.rightMargin;
            }
        }
        return 0;
    }

    /**
     * Selects one side or a summed pair of sides for getViewMargin.
     */
    public enum MARGIN {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        BOT_TOP,
        LEFT_RIGHT
    }
}
