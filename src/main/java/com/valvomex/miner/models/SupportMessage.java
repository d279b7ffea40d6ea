package com.valvomex.miner.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A support request. ServerApi sends it as Gson JSON, so the serialized names below are the
 * request keys.
 */
public class SupportMessage {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("subject")
    private String subject;

    @Expose
    @SerializedName("description")
    private String description;

    public SupportMessage(String name, String email, String subject, String description) {
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.description = description;
    }
}
