package com.valvomex.miner;

/**
 * Receives the miner's status texts (started, stopped, network problem) on the handler's thread.
 */
public interface MiningListener {
    void onStatusChanged(String status);
}
