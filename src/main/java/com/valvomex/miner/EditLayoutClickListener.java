package com.valvomex.miner;

import android.view.View;

/**
 * A tap on the thread-count row puts the caret at the end of the field and shows the keyboard.
 */
class EditLayoutClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    EditLayoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.threadCountEdit.requestFocus();
        activity.threadCountEdit.setSelection(activity.threadCountEdit.getText().length());
        activity.showKeyboard();
    }
}
