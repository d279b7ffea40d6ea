package com.valvomex.miner.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Outcome of a request that returns no data, "ok" or "error". The status starts as "" so that
 * getStatus never returns null.
 */
public class BaseResponse {

    @Expose
    @SerializedName("status")
    private String status = "";

    public BaseResponse() {

    }

    public BaseResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
