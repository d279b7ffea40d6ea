/*
 * Carries one cloud mining contract as Gson maps it from JSON. Each @Expose field has a serialized
 * name equal to its Java name, so the JSON keys match the fields one to one. payinAddress has no
 * annotations and is only set through its setter. The gId field can be reached through two
 * getter/setter pairs that differ only in capitalisation.
 */
package com.valvomex.miner.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CloudContract implements Serializable
{

    @Expose
    @SerializedName("cc")
    private String cc;

    @Expose
    @SerializedName("dayCost")
    private double dayCost;

    @Expose
    @SerializedName("error")
    private String error;

    @Expose
    @SerializedName("gId")
    private String gId;

    @Expose
    @SerializedName("hr")
    private double hr;

    @Expose
    @SerializedName("price")
    private double price;

    @Expose
    @SerializedName("priceUsd")
    private double priceUsd;

    @Expose
    @SerializedName("start")
    private String start;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Stored as a long; the code shown does no conversion on it.
     */
    @Expose
    @SerializedName("tillTs")
    private long tillTs;

    @Expose
    @SerializedName("totalEarned")
    private double totalEarned;

    @Expose
    @SerializedName("totalEarnedUsd")
    private double totalEarnedUsd;

    private String payinAddress = null;

    /**
     * Leaves every field at its Java default, null for strings and zero for numbers, until Gson or
     * the setters fill them.
     */
    public CloudContract()
    {
        super();
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public double getDayCost()
    {
        return dayCost;
    }

    public void setDayCost(double dayCost)
    {
        this.dayCost = dayCost;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    /**
     * Reads and writes the same field as getgId and setgId below, so either pair can be used.
     */
    public String getGId()
    {
        return gId;
    }

    public void setGId(String gId)
    {
        this.gId = gId;
    }

    public double getHr()
    {
        return hr;
    }

    public void setHr(double hr)
    {
        this.hr = hr;
    }

    public double getPrice()
    {
        return price;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public double getPriceUsd()
    {
        return priceUsd;
    }

    public void setPriceUsd(double priceUsd)
    {
        this.priceUsd = priceUsd;
    }

    public String getStart()
    {
        return start;
    }

    public void setStart(String start)
    {
        this.start = start;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public double getTotalEarned()
    {
        return totalEarned;
    }

    public void setTotalEarned(double totalEarned)
    {
        this.totalEarned = totalEarned;
    }

    public double getTotalEarnedUsd()
    {
        return totalEarnedUsd;
    }

    public void setTotalEarnedUsd(double totalEarnedUsd)
    {
        this.totalEarnedUsd = totalEarnedUsd;
    }

    public long getTillTs()
    {
        return tillTs;
    }

    public void setTillTs(long tillTs)
    {
        this.tillTs = tillTs;
    }

    public String getgId() {
        return gId;
    }

    public void setgId(String gId) {
        this.gId = gId;
    }

    public String getPayinAddress() {
        return payinAddress;
    }

    public void setPayinAddress(String payinAddress) {
        this.payinAddress = payinAddress;
    }
}
