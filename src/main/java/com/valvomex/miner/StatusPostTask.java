package com.valvomex.miner;

/**
 * Hands one status text to the miner's listener. Posted to the miner's handler, so the listener
 * runs on that handler's thread.
 */
class StatusPostTask implements Runnable {
    private final Miner miner;
    private final String status;

    StatusPostTask(Miner miner, String status) {
        this.miner = miner;
        this.status = status;
    }

    @Override
    public void run() {
        if (miner.listener != null)
            miner.listener.onStatusChanged(status);
    }
}
