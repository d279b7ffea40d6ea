package com.valvomex.miner;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Stores a valid thread count (1 to the core count) in the "MinerService" preferences and
 * restarts a running miner when the count differs from the one it runs with.
 */
class ThreadCountWatcher implements TextWatcher {
    private final SettingsActivity activity;

    ThreadCountWatcher(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Before the service is bound there is nothing to apply the count to.
        MinerService service = activity.service;
        if (service == null)
            return;

        int threadCount;
        try {
            threadCount = Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            return;
        }
        if (threadCount < 1 || threadCount > activity.getCoreCount())
            return;

        SharedPreferences preferences = activity.getSharedPreferences("MinerService", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("threadCount", threadCount);
        editor.apply();

        // onServiceBound sets the stored count, which must not restart the miner.
        if (threadCount != service.threadCount)
            service.restartMiner(preferences.getString("login", ""), threadCount, service.getToken());
    }
}
