package com.valvomex.miner.models;

import android.support.v4.content.ContextCompat;

import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;

/**
 * One block found by the pool, as listed on the pool detail screen. All values are display
 * strings; hrsAgo is the block's age in whole hours, "" while unknown.
 */
public class DetailedPoolItem {

    public enum STATUS {

        /**
         * The constant's name is shown as the status text, in the given colour. The colour is
         * resolved on each call through the application context.
         */
        Unlocked(R.color.colorGreen2),
        Pending(R.color.colorWaiting);

        private int colorRes;

        STATUS(int colorRes) {
            this.colorRes = colorRes;
        }

        public int getColor() {
            return ContextCompat.getColor(MinerApplication.getAppContext(), colorRes);
        }
    }

    private STATUS status;
    private String height;
    private String timeStamp;
    private String hash;
    private String hrsAgo = "";

    public DetailedPoolItem() {

    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHrsAgo() {
        return hrsAgo;
    }

    public void setHrsAgo(String hrsAgo) {
        this.hrsAgo = hrsAgo;
    }
}
