/*
 * Feeds a list of strings to a popup's list view, inflating the platform's one-line text row and
 * reusing a recycled row when the list view passes one.
 */
package com.valvomex.miner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of plain strings for the small popup menus, one text row per string. getItem returns the
 * string itself.
 */
public class PopupListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> data;

    public PopupListAdapter(List<String> data, Context c) {
        this.data = data;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, since plain strings have none and may repeat.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // A recycled row is refilled with this position's string instead of inflating a new one.
        if (v == null) {
            v = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }
        ((TextView) v.findViewById(android.R.id.text1)).setText(data.get(i));
        return v;
    }
}
