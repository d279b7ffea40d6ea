/*
 * Picks the app language at startup by comparing the device locale with the language code saved in
 * user settings. If none is saved or the two differ, setNewLocal is called with the chosen code.
 * Only when they match does the splash wait two seconds and then open WelcomeActivity on a fresh
 * task.
 */
package com.valvomex.miner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.models.UserSettings;

public class SplashActivity extends BaseActivity {

    private static final String LANG_CHINA = "zh";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLanguage();

    }

    /**
     * Only Chinese gets the country appended, in resource-qualifier form: language "zh" with
     * country "TW" becomes "zh-rTW". Every other language stays a bare code such as "en".
     */
    private void checkLanguage() {
        String langCode = getResources().getConfiguration().locale.getLanguage();

        if (langCode.equals(LANG_CHINA))
            langCode = langCode + "-r" + getResources().getConfiguration().locale.getCountry();

        UserSettings settings = DBHelper.getUserSettings(false);
        // An empty saved code means no language has been chosen yet, so the device code is passed
        // through getLangOrDefault.
        if (settings.getLangCode().isEmpty()) {
            setNewLocal(getLangOrDefault(langCode));
        } else if (!settings.getLangCode().toLowerCase().equals(langCode.toLowerCase())) {
            setNewLocal(settings.getLangCode());
        } else {
            // Only this branch starts WelcomeActivity here; the two setNewLocal branches do not
            // navigate from this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, WelcomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            }, 2000);
        }
    }
}
