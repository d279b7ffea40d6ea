package com.valvomex.miner;

import android.view.View;

/**
 * A tap on the banner hides it and opens the web wallet.
 */
class BannerClickListener implements View.OnClickListener {
    private final MainActivity activity;

    BannerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideBannerAndOpenWallet();
    }
}
