package com.valvomex.miner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Copies the user's affiliate link to the clipboard, loaded as AffiliateClickListener loads it.
 */
class AffiliateCopyClickListener extends AffiliateClickListener {

    AffiliateCopyClickListener(MainActivity activity) {
        super(activity);
    }

    @Override
    void onLink(String link) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", link));
        Toast.makeText(activity, activity.getString(R.string.linkCopied), Toast.LENGTH_SHORT).show();
    }
}
