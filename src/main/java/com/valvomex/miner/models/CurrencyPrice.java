package com.valvomex.miner.models;

/**
 * Price of one coin in BTC, USD and EUR. The name is the coin code as the prices source sends
 * it; each price stays null until set.
 */
public class CurrencyPrice {

    private String name;
    private Double btc;
    private Double usd;
    private Double eur;

    public CurrencyPrice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Double getBtc() {
        return btc;
    }

    public void setBtc(Double btc) {
        this.btc = btc;
    }

    public Double getUsd() {
        return usd;
    }

    public void setUsd(Double usd) {
        this.usd = usd;
    }

    public Double getEur() {
        return eur;
    }

    public void setEur(Double eur) {
        this.eur = eur;
    }
}
