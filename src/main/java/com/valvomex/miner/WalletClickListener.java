/*
 * Switches the main screen's pager to page 1, the wallet, when the wallet tab is tapped.
 */
package com.valvomex.miner;

import android.view.View;

/**
 * The Wallet tab shows the second page.
 */
class WalletClickListener implements View.OnClickListener {
    private final MainActivity activity;

    WalletClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pager.setCurrentItem(1);
    }
}
