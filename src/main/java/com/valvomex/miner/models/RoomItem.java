package com.valvomex.miner.models;

/**
 * A chat room: its display name and its code, which is also the channel id.
 */
public class RoomItem {

    private String name;
    private String code;

    public RoomItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
