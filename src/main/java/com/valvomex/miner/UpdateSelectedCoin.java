/*
 * Single no-argument callback, updateCoin, that implementers use to react to a coin selection
 * change.
 */
package com.valvomex.miner;

public interface UpdateSelectedCoin {
    void updateCoin();
}
