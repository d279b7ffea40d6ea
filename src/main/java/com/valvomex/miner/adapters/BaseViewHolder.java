/*
 * Gives every row built on this holder the same long-press context menu: a blank header and
 * Mention, Quote and Copy entries under fixed ids, so handlers can tell the actions apart by item
 * id.
 */
package com.valvomex.miner.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.valvomex.miner.R;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
    public BaseViewHolder(View v) {
        super(v);
        // The holder registers itself as the listener, so every subclass gets the menu below
        // without extra setup.
        v.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle("");
        menu.add(Menu.NONE, R.id.act_mention, 0, R.string.actMention);
        menu.add(Menu.NONE, R.id.act_quote, 0, R.string.actQuote);
        menu.add(Menu.NONE, R.id.act_copy, 0, R.string.actCopy);
    }
}
