package com.valvomex.miner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures itself tall enough for all its rows, so that it can
 * sit inside a ScrollView without scrolling on its own.
 */
public class FullExpandedListview extends ListView {

    private boolean expanded = false;

    public FullExpandedListview(Context context) {
        super(context);
    }

    public FullExpandedListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullExpandedListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest size a measure spec can carry, so every row is measured and counted.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
