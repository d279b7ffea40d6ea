package com.valvomex.miner;

import android.view.View;

/**
 * The Miner tab shows the first page.
 */
class MinerClickListener implements View.OnClickListener {
    private final MainActivity activity;

    MinerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pager.setCurrentItem(0);
    }
}
