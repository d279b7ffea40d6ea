package com.valvomex.miner.views;

/**
 * The chat user as returned by the chat login. A fresh instance has a null name, which means the
 * login failed. Mute and ban hold expiry times in epoch milliseconds, and 0 means none.
 */
public class ChatUserInfo {

    private int limit;
    private String name;
    private long mute;
    private long ban;

    public ChatUserInfo() {
    }

    /**
     * Maximum length of a message in characters.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMute(long mute) {
        this.mute = mute;
    }

    public void setBan(long ban) {
        this.ban = ban;
    }

    /**
     * True once neither a mute nor a ban is still running.
     */
    public boolean canWrite() {
        long now = System.currentTimeMillis();
        return mute <= now && ban <= now;
    }
}
