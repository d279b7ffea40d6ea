/*
 * Base for screens that share logout, language switching, keyboard hiding, notification opt-out
 * and banner helpers. Logout clears stored credentials through DBHelper and restarts the task at
 * WelcomeActivity. A language change saves the code, applies a new default Locale to the base
 * resources and recreates the activity so its views reload with the new strings.
 */
package com.valvomex.miner.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.tracker.AnswersEventHelper;
import com.valvomex.miner.tracker.CustomEventFabric;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.Callable;

public class BaseActivity extends AppCompatActivity {

    /**
     * PersistableBundle overload. The framework calls it only for activities declared with a
     * persistable mode, so subclasses override the one-argument onCreate instead.
     */
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void logout() {
        DBHelper.deleteUserCredentials();
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the welcome screen cannot
        // return to screens opened before logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Toast.makeText(this, getString(R.string.errTokenExpired), Toast.LENGTH_LONG).show();
        startActivity(intent);
        finish();
    }

    /**
     * Same as logout but without the token-expired toast.
     */
    public void logoutNoToast() {
        DBHelper.deleteUserCredentials();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns currentLang if it exactly matches an entry of DBHelper.getLanguages(), otherwise
     * DBHelper.getDefaultLang(). The match is case-sensitive, so "EN" does not match "en".
     */
    public String getLangOrDefault(String currentLang) {
        String lang = DBHelper.getDefaultLang();
        for (String s : DBHelper.getLanguages()) {
            if (s.equals(currentLang)) {
                lang = s;
                break;
            }
        }
        return lang;
    }

    /**
     * Codes follow the resource-qualifier style: "pt-rBR" splits into language "pt" and region
     * "BR", while "de" becomes a language-only Locale. The code is saved first, and recreate()
     * runs last so the rebuilt activity picks up the updated configuration.
     */
    public void setNewLocal(String local) {
        DBHelper.saveLang(local);
        Locale locale;
        if (containsRegion(local)) {
            String[] reg = getLangRegion(local);
            locale = new Locale(reg[0], reg[1]);

        } else {
            locale = new Locale(local);
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        recreate();
    }

    private boolean containsRegion(String lang) {
        return lang.contains("-r");
    }

    private String[] getLangRegion(String lang) {
        String[] s = new String[2];
        s[0] = lang.split("-r")[0];
        s[1] = lang.split("-r")[1];
        return s;
    }

    /**
     * Fixed version number 67 reported to callers.
     */
    public int getCurrentVersion() {
        return 67;
    }

    /**
     * Any view attached to the focused window works, because only its window token is used.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Deletes the Firebase instance ID on a new thread, away from the main thread. Exceptions are
     * printed and swallowed and 0 is always returned, and both subscriber callbacks are empty, so
     * the caller gets no completion or error signal.
     */
    public void disableNotifications() {
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return 0;
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer integer) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {

            }
        });
    }

    /**
     * Hides the banner, then opens its link with an ACTION_VIEW intent in whatever app handles the
     * address.
     */
    protected void openBannerUrl(RelativeLayout banner) {
        banner.setVisibility(View.GONE);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.appsflyer.com/mw.org.freewallet.app?pid=MG&c=APP")));
    }

    /**
     * Analytics events named "openBanner" and "closeBanner" go through AnswersEventHelper.
     */
    protected void sendOpenBannerEvent() {
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("openBanner"));
    }

    protected void sendCloseBannerEvent() {
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("closeBanner"));
    }
}
