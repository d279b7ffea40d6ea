package com.valvomex.miner.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cloud contracts. The list starts empty and is filled in place, so getData never
 * returns null and callers may add to it or remove from it.
 */
public class ContractsResponse {

    private List<CloudContract> data = new ArrayList<>();

    public ContractsResponse() {

    }

    public List<CloudContract> getData() {
        return data;
    }
}
