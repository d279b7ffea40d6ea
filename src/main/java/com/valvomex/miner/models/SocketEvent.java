/*
 * Pairs an event name with one argument; ChatService fills the argument with String ids or Long
 * timestamps.
 */
package com.valvomex.miner.models;

public class SocketEvent {

    private String name;
    /**
     * The argument is typed as Object, so readers must check its runtime type before casting.
     */
    private Object arg;

    public SocketEvent(String name, String arg) {
        this.name = name;
        this.arg = arg;
    }

    public SocketEvent() {
    }

    public String getName() {
        return name;
    }

    public Object getArg() {
        return arg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArg(Object arg) {
        this.arg = arg;
    }

}
