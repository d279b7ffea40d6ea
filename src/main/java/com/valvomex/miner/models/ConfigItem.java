/*
 * Holds the withdrawal minimum and fee that Gson reads from JSON, both starting at 0 when absent,
 * plus a name set only in code.
 */
package com.valvomex.miner.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigItem implements Serializable
{

    @Expose
    @SerializedName("withdrawalMin")
    private double withdrawalMin = 0;

    @Expose
    @SerializedName("withdrawalFee")
    private double withdrawalFee = 0;
    
    private String name = "";

    public ConfigItem()
    {
        super();
    }


    public double getWithdrawalMin()
    {
        return withdrawalMin;
    }

    public void setWithdrawalMin(double withdrawalMin)
    {
        this.withdrawalMin = withdrawalMin;
    }

    public double getWithdrawalFee()
    {
        return withdrawalFee;
    }

    public void setWithdrawalFee(double withdrawalFee)
    {
        this.withdrawalFee = withdrawalFee;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
