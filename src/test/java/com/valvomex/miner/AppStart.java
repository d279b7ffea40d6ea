package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;

import com.valvomex.miner.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not part of the test run): brings up the stand-ins, runs the
 * launcher activity, follows the screens it opens, saves a PNG of each under target/screens and
 * prints its text; then opens Log in and Sign up from Welcome the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getName() + " -> " + AppRunner.screenshot(activity, name));
        System.out.println(AppRunner.visibleText(activity));
    }

    @Test
    public void start() throws Exception {
        show(AppRunner.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)), "1-splash");
        Activity welcome = AppRunner.follow();
        show(welcome, "2-welcome");
        welcome.findViewById(R.id.btnLogin).performClick();
        show(AppRunner.follow(), "3-login");
        welcome.findViewById(R.id.tvSignUp).performClick();
        show(AppRunner.follow(), "4-signup");
    }
}
