package com.valvomex.miner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound MinerService to the settings screen, which closes when the service goes away.
 */
class MinerServiceConnection implements ServiceConnection {
    private final SettingsActivity activity;

    MinerServiceConnection(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.onServiceBound(((MinerBinder) binder).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.exitOnDisconnect();
    }
}
