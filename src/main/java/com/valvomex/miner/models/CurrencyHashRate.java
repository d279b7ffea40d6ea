package com.valvomex.miner.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Hash rate and miner count of one currency, read by Gson from a worker status entry. The name
 * is the entry's key and is set afterwards. A miner count of -1 means not mining.
 */
public class CurrencyHashRate implements Serializable {

    private String name = "";

    @Expose
    @SerializedName("minersCount")
    private int minersCount = -1;

    @Expose
    @SerializedName("hashrate")
    private double hashrate = 0;

    public CurrencyHashRate() {

    }

    public CurrencyHashRate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinersCount() {
        return minersCount;
    }

    public void setMinersCount(int minersCount) {
        this.minersCount = minersCount;
    }

    public double getHashrate() {
        return hashrate;
    }

    public void setHashrate(double hashrate) {
        this.hashrate = hashrate;
    }
}
