package com.valvomex.miner;

import android.os.Binder;

/**
 * Local binder that hands the bound MinerService to its clients.
 */
public class MinerBinder extends Binder {
    private final MinerService service;

    MinerBinder(MinerService service) {
        this.service = service;
    }

    public MinerService getService() {
        return service;
    }
}
