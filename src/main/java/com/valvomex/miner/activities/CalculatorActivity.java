/*
 * BaseActivity subclass whose onCreate only calls the superclass and sets no content view.
 */
package com.valvomex.miner.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class CalculatorActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
