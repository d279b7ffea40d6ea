/*
 * Immutable holder for a task string, a diff and a nonce, all fixed by the constructor and never
 * changed, since there are no setters.
 */
package com.valvomex.miner.models;

public class Signature {
    private String task;
    private int diff;
    private int nonce;

    public Signature(String task, int diff, int nonce) {
        this.task = task;
        this.diff = diff;
        this.nonce = nonce;
    }

    public String getTask() {
        return task;
    }

    public int getDiff() {
        return diff;
    }

    public int getNonce() {
        return nonce;
    }
}
