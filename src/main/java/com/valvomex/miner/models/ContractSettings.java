package com.valvomex.miner.models;

/**
 * Limits and price of a cloud-mining contract for one coin, as read from the settings request.
 * min, max and defaultUnits are hash rates in the given unit (0 means H/s, 9 means GH/s); price
 * is the coin cost of one unit and cost the daily USD fee of one unit.
 */
public class ContractSettings {

    private double cost = 0;
    private String price = "";
    private long min = 0;
    private long max = 0;
    private Double defaultUnits = 0.0;
    private int unit = 0;
    private double atom = 0;

    /**
     * Money cap of one contract. The settings request has no such key, so it stays null until
     * set, and until then the cap is what max costs at the current price.
     */
    private Double maxBtcValue = null;

    public ContractSettings() {

    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public Double getDefaultUnits() {
        return defaultUnits;
    }

    public void setDefaultUnits(double defaultUnits) {
        this.defaultUnits = defaultUnits;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setAtom(double atom) {
        this.atom = atom;
    }

    /**
     * Without a set cap this is max times price, e.g. max 2000 at price 0.25 gives 500.0. An
     * empty price counts as 0.
     */
    public Double getMaxBtcValue() {
        if (maxBtcValue == null) {
            return max * (price.isEmpty() ? 0 : Double.valueOf(price));
        }
        return maxBtcValue;
    }

    public void setMaxBtcValue(double maxBtcValue) {
        this.maxBtcValue = maxBtcValue;
    }
}
