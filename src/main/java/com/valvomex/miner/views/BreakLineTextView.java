/*
 * Wraps AppCompatTextView without changing its behavior: each of the three constructors passes its
 * arguments unchanged to the matching super constructor, and the width field starts at -1.
 */
package com.valvomex.miner.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class BreakLineTextView extends AppCompatTextView {

    private int mMaxWidth = -1;

    public BreakLineTextView(Context context) {
        super(context);
    }

    public BreakLineTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BreakLineTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
}
