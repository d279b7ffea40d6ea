/*
 * Holds one price series for charts as three lists of chart entries plus a starting time, as a
 * Serializable object.
 */
package com.valvomex.miner.models;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PricesResponse implements Serializable {
    /**
     * Stays zero until setInitialTime is called; nothing here ties it to the entries in any list.
     */
    private long initialTime = 0;
    /**
     * Each list starts empty, so a getter returns an empty list rather than null unless its setter
     * was given null.
     */
    private List<Entry> list = new ArrayList<>();
    private List<Entry> listDay = new ArrayList<>();
    private List<Entry> listMonth = new ArrayList<>();

    public void setList(List<Entry> list) {
        this.list = list;
    }

    public void setInitialTime(long initialTime) {
        this.initialTime = initialTime;
    }

    public List<Entry> getList() {
        return list;
    }

    public long getInitialTime() {
        return initialTime;
    }

    public List<Entry> getListDay() { return listDay; }

    public void setListDay(List<Entry> list) { this.listDay = list; }

    public List<Entry> getListMonth() { return listMonth; }

    public void setListMonth(List<Entry> list) { this.listMonth = list; }


}
