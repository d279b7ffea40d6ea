package com.valvomex.miner;

/**
 * Runs on the service's handler once the miner thread has ended. A restart starts the miner again
 * after reconnectDelay, a stop ends the foreground state and the service, and otherwise (paused,
 * or the miner gave up) the session stays requested and the status updates start it again.
 */
class StopMiningTask implements Runnable {
    private final MinerService service;

    StopMiningTask(MinerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // restartMiner has already zeroed the count, so it is kept only when not restarting.
        if (service.miner != null && !service.restarting)
            service.lastHashCount = service.miner.getHashCount();
        service.miner = null;
        service.minerThread = null;

        if (service.restarting) {
            service.restarting = false;
            service.handler.postDelayed(service.startTask, service.reconnectDelay);
        } else if (service.password == null) {
            service.notificationBuilder = null;
            service.stopForeground(true);
            service.stopSelf();
        }
    }
}
