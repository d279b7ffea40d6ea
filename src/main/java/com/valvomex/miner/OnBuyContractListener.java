package com.valvomex.miner;

import com.valvomex.miner.models.CloudContract;

/**
 * Actions from the contracts list that the buy screen carries out: buying a contract for a coin
 * code, or finishing a contract that is still unpaid.
 */
public interface OnBuyContractListener {
    void onBuyContract(String coin);

    void onIncompleteContract(CloudContract contract);
}
