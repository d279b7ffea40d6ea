package com.valvomex.miner;

import android.view.View;

/**
 * Logs out from the settings screen, the same as its onLogoutButton.
 */
class LogoutClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    LogoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onLogoutButton(v);
    }
}
