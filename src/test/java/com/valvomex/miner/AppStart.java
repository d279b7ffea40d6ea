package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valvomex.miner.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not part of the test run): brings up the stand-ins, runs the
 * launcher activity, follows the screens it opens, saves a PNG of each under target/screens and
 * prints its text; then opens Log in and Sign up from Welcome, signs up, and opens the main
 * screen's drawer items the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getName() + " -> " + AppRunner.screenshot(activity, name));
        System.out.println(AppRunner.visibleText(activity));
    }

    @Test
    public void start() throws Exception {
        AppRunner.server();
        AppRunner.runChatService();
        show(AppRunner.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)), "1-splash");
        Activity welcome = AppRunner.follow();
        show(welcome, "2-welcome");
        welcome.findViewById(R.id.btnLogin).performClick();
        show(AppRunner.follow(), "3-login");
        welcome.findViewById(R.id.tvSignUp).performClick();
        Activity signUp = AppRunner.follow();
        show(signUp, "4-signup");
        ((EditText) signUp.findViewById(R.id.emailEdit)).setText("demo@pool.test");
        ((EditText) signUp.findViewById(R.id.passwordEdit)).setText("demo-password");
        AppRunner.idle(0);
        signUp.findViewById(R.id.btnGo).performClick();
        Activity main = AppRunner.follow();
        AppRunner.idle(3000);
        show(main, "5-main-dashboard");
        String[] items = {"", "chat", "affiliation", "calculator", "cloud-mining", "", "support"};
        for (int position = 1; position < items.length; position++)
            if (!items[position].isEmpty()) {
                AppRunner.openDrawerItem(main, position);
                AppRunner.idle(3000);
                show(main, (5 + position) + "-main-" + items[position]);
            }
    }
}
