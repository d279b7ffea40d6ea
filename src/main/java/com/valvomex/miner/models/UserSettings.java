/*
 * Mutable settings bean with a getter and setter for each field; ChatService reads the token from
 * it to authenticate chat. The no-argument constructor leaves the booleans false, threadCount 0
 * and the strings null until they are set.
 */
package com.valvomex.miner.models;

public class UserSettings {

    private boolean keepScreen;
    private String login;
    private String token;
    private boolean mineOnBattery;
    private boolean mineOnLowBattery;
    private boolean mineOnMobile;
    private boolean useNotific;
    private String langCode;

    /**
     * No range is checked, so zero or negative counts pass through unchanged to whoever reads
     * them.
     */
    private int threadCount;

    public UserSettings() {
    }

    public String getLangCode() {
        return langCode;
    }

    /**
     * Stores the code exactly as given, with no check or change of case.
     */
    public void setLangCode(String lang) {
        langCode = lang;
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Null until set; ChatService sends whatever this holds as the session token.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isMineOnBattery() {
        return mineOnBattery;
    }

    public void setMineOnBattery(boolean mineOnBattery) {
        this.mineOnBattery = mineOnBattery;
    }

    public boolean isMineOnLowBattery() {
        return mineOnLowBattery;
    }

    public void setMineOnLowBattery(boolean mineOnLowBattery) {
        this.mineOnLowBattery = mineOnLowBattery;
    }

    public boolean isMineOnMobile() {
        return mineOnMobile;
    }

    public void setMineOnMobile(boolean mineOnMobile) {
        this.mineOnMobile = mineOnMobile;
    }

    public boolean isUseNotific() {
        return useNotific;
    }

    public void setUseNotific(boolean useNotific) {
        this.useNotific = useNotific;
    }

    public boolean isKeepScreen() {
        return keepScreen;
    }

    public void setKeepScreen(boolean keepScreen) {
        this.keepScreen = keepScreen;
    }
}
