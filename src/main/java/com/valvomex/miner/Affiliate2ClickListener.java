package com.valvomex.miner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Copies the user's affiliate link to the clipboard. The link is loaded with the stored token on a
 * background thread, and the button stays disabled until it arrives.
 */
class Affiliate2ClickListener implements View.OnClickListener {
    private final MainActivity activity;

    Affiliate2ClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        v.setEnabled(false);
        final String token = activity.getSharedPreferences("MinerService", 0).getString("token", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String link = ServerApi.getAffiliate(token);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        if (link.isEmpty()) {
                            Toast.makeText(activity, "Unable to get the affiliate link", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("label", "https://affiliates.example/a/" + link));
                        Toast.makeText(activity, activity.getString(R.string.linkCopied), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
