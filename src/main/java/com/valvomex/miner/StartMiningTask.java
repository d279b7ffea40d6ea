package com.valvomex.miner;

import com.valvomex.miner.models.Currency;
import com.valvomex.miner.models.CurrencyModel;

/**
 * Starts a Miner on its own thread when a session is requested and none is running. The pool is
 * the Monero ("mro") server of the pool configuration. When the miner ends, stopTask runs on the
 * service's handler.
 */
class StartMiningTask implements Runnable {
    private final MinerService service;

    StartMiningTask(MinerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.password == null || service.miner != null)
            return;

        // Until the configuration holds the coin, nothing starts; the next status update tries
        // again.
        Currency coin = CurrencyModel.instance.byCode("mro");
        if (coin == null)
            return;

        // Status goes to whichever listener the service holds when it arrives, so a listener set
        // after the start still gets it.
        MiningListener listener = new MiningListener() {
            @Override
            public void onStatusChanged(String status) {
                if (service.listener != null)
                    service.listener.onStatusChanged(status);
            }
        };
        final Miner miner = new Miner(service, service.handler, coin.address, coin.port, service.login, service.threadCount, listener, service.lastHashCount);
        service.miner = miner;
        service.minerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    miner.run();
                } finally {
                    service.handler.post(service.stopTask);
                }
            }
        });
        service.minerThread.start();
    }
}
