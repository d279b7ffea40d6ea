/*
 * Plain pair of a view and a name, held in public mutable fields.
 */
package com.valvomex.miner.models;

import android.view.View;

public class TooltipResult {
    public TooltipResult(View view, String name) {
        this.view = view;
        this.name = name;
    }

    public View view;
    public String name;
}
