package com.valvomex.miner.models;

/**
 * State of one page indicator dot; inactive until set.
 */
public class IndicatorItem {

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
