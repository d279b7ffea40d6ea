package com.valvomex.miner.models;

/**
 * One row of the mining calculator. Price, precision, fee, difficulty and reward come from
 * separate requests and stay null until each has arrived; hour, day and week hold the last
 * calculated earnings per hour, day and week.
 */
public class RatesModel {

    private String name;
    private String code;
    private CurrencyPrice price;
    private Integer precision;
    private Double fee;
    private Long difficulty;
    private Long reward;
    private Double hour;
    private Double day;
    private Double week;

    public RatesModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public CurrencyPrice getPrice() {
        return price;
    }

    public void setPrice(CurrencyPrice price) {
        this.price = price;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public Double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public Long getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(long difficulty) {
        this.difficulty = difficulty;
    }

    public Long getReward() {
        return reward;
    }

    public void setReward(long reward) {
        this.reward = reward;
    }

    public Double getHour() {
        return hour;
    }

    public void setHour(Double hour) {
        this.hour = hour;
    }

    public Double getDay() {
        return day;
    }

    public void setDay(Double day) {
        this.day = day;
    }

    public Double getWeek() {
        return week;
    }

    public void setWeek(Double week) {
        this.week = week;
    }
}
