package com.valvomex.miner;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Shares the user's affiliate link. The link is loaded with the stored token on a background
 * thread, and the button stays disabled until it arrives.
 */
class AffiliateClickListener implements View.OnClickListener {
    final MainActivity activity;

    AffiliateClickListener(MainActivity activity) {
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
                        onLink("https://affiliates.example/a/" + link);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread with the loaded link.
     */
    void onLink(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, "Share with:"));
    }
}
