package com.valvomex.miner;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Shares the user's affiliate link. The link is loaded with the stored token on a background
 * thread, and the button stays disabled until it arrives.
 */
class AffiliateClickListener implements View.OnClickListener {
    private final MainActivity activity;

    AffiliateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.affiliateButton.setEnabled(false);
        final String token = activity.getSharedPreferences("MinerService", 0).getString("token", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String link = ServerApi.getAffiliate(token);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.affiliateButton.setEnabled(true);
                        if (link.isEmpty()) {
                            Toast.makeText(activity, "Unable to get the affiliate link", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://affiliates.example/a/" + link);
                        intent.setType("text/plain");
                        activity.startActivity(Intent.createChooser(intent, "Share with:"));
                    }
                });
            }
        }).start();
    }
}
