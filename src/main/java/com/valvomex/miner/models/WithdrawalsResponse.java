/*
 * Wraps a list of withdrawal items that can grow.
 */
package com.valvomex.miner.models;

import java.util.ArrayList;
import java.util.List;

public class WithdrawalsResponse {


    public WithdrawalsResponse() {

    }

    /**
     * Keeps the given list itself, so addItem appends to the caller's list, and a null list makes
     * addItem throw.
     */
    public WithdrawalsResponse(List<WithdrawalItem> list) {
        this.list = list;
    }

    private List<WithdrawalItem> list = new ArrayList<>();

    public void addItem(WithdrawalItem item){
        list.add(item);
    }

    public List<WithdrawalItem> getList() {
        return list;
    }

}
