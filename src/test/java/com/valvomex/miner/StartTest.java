/*
 * Starts the app from its launcher entry with no account, expects the Welcome screen with its
 * log-in and sign-up controls, and checks that Log in opens LoginActivity in mode 0.
 */
package com.valvomex.miner;

import android.app.Activity;
import com.valvomex.miner.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts from its launcher activity and reaches the Welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesWelcomeWithLogInAndSignUp() throws Exception {
        Activity welcome = AppRunner.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertTrue(welcome.findViewById(R.id.btnLogin).isShown());
        assertTrue(welcome.findViewById(R.id.tvSignUp).isShown());
        welcome.findViewById(R.id.btnLogin).performClick();
        Activity login = AppRunner.follow();
        assertEquals(com.valvomex.miner.activities.LoginActivity.class, login.getClass());
        // -1 is the default when the extra is missing, so a missing mode cannot pass as 0.
        assertEquals(0, login.getIntent().getIntExtra("mode", -1));
    }
}
