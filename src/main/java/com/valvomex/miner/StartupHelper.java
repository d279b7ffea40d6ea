package com.valvomex.miner;

import com.valvomex.miner.models.CurrencyModel;

/**
 * Startup work of the welcome screen.
 */
public class StartupHelper {
    public static final StartupHelper instance = new StartupHelper();

    private StartupHelper() {
    }

    /**
     * Reloads the pool configuration (coins and their pool servers) from the server in the
     * background. The miner takes its pool address from it.
     */
    public void initialize() {
        CurrencyModel.instance.reset();
    }
}
