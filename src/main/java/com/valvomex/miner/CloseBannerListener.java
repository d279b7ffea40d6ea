package com.valvomex.miner;

import android.view.View;

/**
 * The close button hides the banner until the main screen is created again.
 */
class CloseBannerListener implements View.OnClickListener {
    private final MainActivity activity;

    CloseBannerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.bannerLayout.setVisibility(View.GONE);
    }
}
