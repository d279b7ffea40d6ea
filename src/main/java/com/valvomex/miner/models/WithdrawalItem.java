/*
 * Models one withdrawal record that Gson reads from JSON through the field annotations, plus two
 * fields for local display state. setOpStatus turns the lowercase status string into a STATUS
 * constant that carries a label resource and a color. Callers must set status and then call
 * setOpStatus; until then getOpStatus returns null.
 */
package com.valvomex.miner.models;

import android.support.v4.content.ContextCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;

import java.util.Locale;

public class WithdrawalItem {


    /**
     * Each constant pairs a string resource id with a color int. The color is resolved from the
     * application context once, when the enum is first loaded, so that context must exist by then,
     * and later resource changes do not update the stored colors. UNCONFIRMED and PENDING share
     * the waiting color.
     */
    public enum STATUS {

        UNCONFIRMED(R.string.statusUnconf, ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorWaiting)),
        PENDING(R.string.statusPend, ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorWaiting)),
        FINISHED(R.string.statusFinished, ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorGreen2)),
        FAILED(R.string.statusFailed, ContextCompat.getColor(MinerApplication.getAppContext(), R.color.colorNew));

        private int statusText;
        private int color;

        public int getStatusText() {
            return statusText;
        }

        public int getColor() {
            return color;
        }

        STATUS(int statusText, int color) {
            this.statusText = statusText;
            this.color = color;
        }

    }


    @SerializedName("cc")
    @Expose
    private String cc;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("transactionHash")
    @Expose
    private String transactionHash = "";
    @SerializedName("amount")
    @Expose
    private String amount;
    @SerializedName("fee")
    @Expose
    private String fee;
    @SerializedName("paymentId")
    @Expose
    private String paymentId;
    @SerializedName("transactionIdHash")
    @Expose
    private String transactionIdHash = "";
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Read as a double, so a fractional value in the JSON keeps its fraction.
     */
    @SerializedName("created")
    @Expose
    private double created;
    @SerializedName("opHash")
    @Expose
    private String opHash = "";

    /**
     * These two fields carry no Gson annotations; they hold state that is set locally after
     * parsing.
     */
    private boolean isLoading = false;
    private STATUS opStatus;

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getTransactionHash() {
        // Turns a null hash into an empty string and writes that back, so this getter never
        // returns null.
        transactionHash = transactionHash == null ? "" : transactionHash;
        return transactionHash;
    }

    public void setTransactionHash(String transactionHash) {
        this.transactionHash = transactionHash;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }


    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }


    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }


    public String getTransactionIdHash() {
        return transactionIdHash;
    }

    public void setTransactionIdHash(String transactionIdHash) {
        this.transactionIdHash = transactionIdHash == null ? "" : transactionIdHash;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public double getCreated() {
        return created;
    }

    public void setCreated(double created) {
        this.created = created;
    }


    public String getOpHash() {
        return opHash;
    }

    public void setOpHash(String opHash) {
        this.opHash = opHash == null ? "" : opHash;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public STATUS getOpStatus() {
        return opStatus;
    }

    public void setOpStatus() {

        if (status.equals(STATUS.UNCONFIRMED.toString().toLowerCase(Locale.ROOT))) {
            opStatus = STATUS.UNCONFIRMED;
        } else if (status.equals(STATUS.PENDING.toString().toLowerCase(Locale.ROOT))) {
            opStatus = STATUS.PENDING;
        } else if (status.equals(STATUS.FINISHED.toString().toLowerCase(Locale.ROOT))) {
            opStatus = STATUS.FINISHED;
        } else if (status.equals(STATUS.FAILED.toString().toLowerCase(Locale.ROOT))) {
            opStatus = STATUS.FAILED;
        } else {
            opStatus = STATUS.UNCONFIRMED;
        }

    }

}
