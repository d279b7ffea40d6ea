/*
 * Holds good and bad share counts that Gson reads from the keys "good" and "bad".
 */
package com.valvomex.miner.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CurrencyShares implements Serializable
{

    /**
     * -1 means no count has been received yet, which keeps it apart from a real zero.
     */
    @SerializedName("good")
    private int goodShares = -1;

    @SerializedName("bad")
    private int badShares = -1;

    public CurrencyShares()
    {
    }

    public int getGoodShares()
    {
        return goodShares;
    }

    public void setGoodShares(int goodShares)
    {
        this.goodShares = goodShares;
    }

    public int getBadShares()
    {
        return badShares;
    }

    public void setBadShares(int badShares)
    {
        this.badShares = badShares;
    }
}
