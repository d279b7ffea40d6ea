package com.valvomex.miner;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager without predictive item animations. Those animations replay the previous
 * layout and fail with "Inconsistency detected" when the list changed between a notify call and
 * the next layout.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
