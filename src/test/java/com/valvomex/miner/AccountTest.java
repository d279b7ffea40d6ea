/*
 * Robolectric tests drive the Welcome, sign-up and log-in screens by typing into fields and
 * clicking, against the server from AppRunner.server(), whose accounts carry the state that tests
 * set and check (failures, totp, token, pushTokens). Answers arrive asynchronously, so tests wait
 * with AppRunner.await or AppRunner.idle before asserting on the next activity, the latest toast
 * or what DBHelper stored. Two tests read the private LoginActivity fields task and menu by
 * reflection, so renaming either field breaks them.
 */
package com.valvomex.miner;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.valvomex.miner.activities.LoginActivity;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, log-in with the server's challenges, and re-login, from the Welcome screen on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Clicks the given button on the screen AppRunner.launch returns, then returns the activity
     * AppRunner.follow gives back.
     */
    private static Activity openFromWelcome(int button) throws Exception {
        AppRunner.launch().findViewById(button).performClick();
        return AppRunner.follow();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void go(Activity activity) {
        activity.findViewById(R.id.btnGo).performClick();
    }

    /** Opens Log in from Welcome and logs in with the account's right password. */
    private static Activity logIn(StandInServer.Account account) throws Exception {
        Activity login = openFromWelcome(R.id.btnLogin);
        type(login, R.id.emailEdit, account.email);
        type(login, R.id.passwordEdit, "right");
        go(login);
        return login;
    }

    @Test
    public void signUpKeepsTheAccountStoresTheTokenAndOpensMain() throws Exception {
        Activity signUp = openFromWelcome(R.id.tvSignUp);
        type(signUp, R.id.emailEdit, "not-an-email");
        type(signUp, R.id.passwordEdit, "secret1");
        // Idling lets the field watchers emit before the button state is read; the password is
        // non-empty, yet the malformed email keeps Go disabled.
        AppRunner.idle(0);
        assertFalse(signUp.findViewById(R.id.btnGo).isEnabled());
        type(signUp, R.id.emailEdit, "new@pool.test");
        AppRunner.idle(0);
        assertTrue(signUp.findViewById(R.id.btnGo).isEnabled());
        go(signUp);
        assertEquals(MainActivityNew.class, AppRunner.follow().getClass());
        StandInServer.Account account = AppRunner.server().accounts.get("new@pool.test");
        // The token the server issued for the new account must be what DBHelper holds.
        assertEquals(account.token, DBHelper.getTokenEnc());
        // Push token registration finishes after Main opens, so this polls instead of checking
        // once.
        assertTrue(AppRunner.await(() -> !account.pushTokens.isEmpty()));
    }

    @Test
    public void logInShowsTheErrorThenSolvesTheTaskAndAsksForTheCode() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("totp@pool.test", "right");
        account.totp = "481516";
        // A stored last login is shown prefilled in the email field, as the next assertion checks.
        DBHelper.setLastLogin(account.email);
        Activity login = openFromWelcome(R.id.btnLogin);
        assertEquals(account.email, ((EditText) login.findViewById(R.id.emailEdit)).getText().toString());
        type(login, R.id.passwordEdit, "wrong");
        go(login);
        // The wrong password must give this exact toast text; the wait also lets the server's
        // failure answer be handled.
        assertTrue(AppRunner.await(() -> "Email and password didn't match".equals(ShadowToast.getTextOfLatestToast())));
        // After a failure the server sets a task; the app solves it and sends the log-in again.
        type(login, R.id.passwordEdit, "right");
        go(login);
        // With a totp set on the account, the right password only reveals the code field instead
        // of opening Main.
        assertTrue(AppRunner.await(() -> login.findViewById(R.id.verificationCodeEdit).getVisibility() == View.VISIBLE));
        type(login, R.id.verificationCodeEdit, account.totp);
        go(login);
        assertEquals(MainActivityNew.class, AppRunner.follow().getClass());
        assertEquals(account.token, DBHelper.getTokenEnc());
        assertEquals(account.email, DBHelper.getLastLogin());
    }

    @Test
    public void logInAfterManyFailuresPassesTheRecaptcha() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("robot@pool.test", "right");
        // Three earlier failures make the first attempt end with the reCAPTCHA toast and the
        // loading view gone; a second Go then logs in and the server resets failures to 0.
        account.failures = 3;
        Activity login = logIn(account);
        assertTrue(AppRunner.await(() -> "Please fill reCAPTCHA".equals(ShadowToast.getTextOfLatestToast())
                && login.findViewById(R.id.rlLoading).getVisibility() == View.GONE));
        go(login);
        assertEquals(MainActivityNew.class, AppRunner.follow().getClass());
        assertEquals(0, account.failures);
    }

    @Test
    public void leavingWhileTheTaskIsSolvedStartsNoLogIn() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("left@pool.test", "right");
        account.failures = 1;
        Activity login = logIn(account);
        // The answer asks for a task; the screen is left as soon as that answer is handled.
        Field task = LoginActivity.class.getDeclaredField("task");
        task.setAccessible(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (((String) task.get(login)).isEmpty())
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
        // The activity is destroyed at that point; the sleep and idle give any pending work time,
        // after which failures still at 1 and an empty token show no log-in was sent.
        AppRunner.controller(login).pause().stop().destroy();
        Thread.sleep(1000);
        AppRunner.idle(1000);
        assertEquals(1, account.failures);
        assertEquals("", DBHelper.getTokenEnc());
    }

    @Test
    public void logInOffersTheDeviceAccountsAndTheEyeShowsThePassword() throws Exception {
        // With the permission granted and one device account added, the login screen shows the
        // accounts popup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@gmail.test", "com.google"));
        Activity login = openFromWelcome(R.id.btnLogin);
        assertTrue(login.findViewById(R.id.llPopup).isShown());
        Field menu = LoginActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        ((PopupMenu) menu.get(login)).getMenu().performIdentifierAction(((PopupMenu) menu.get(login)).getMenu().getItem(0).getItemId(), 0);
        assertEquals("me@gmail.test", ((EditText) login.findViewById(R.id.emailEdit)).getText().toString());
        EditText password = login.findViewById(R.id.passwordEdit);
        // Each tap of the eye toggles the field between plain text and password input.
        login.findViewById(R.id.vEye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        login.findViewById(R.id.vEye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void reloginReturnsTheTypedPassword() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("again@pool.test", "right");
        DBHelper.setLastLogin(account.email);
        // In relogin mode a successful log-in finishes the screen with RESULT_OK, a true "data"
        // extra and the typed password under "pass".
        Activity relogin = AppRunner.start(LoginActivity.class, new Intent().putExtra("mode", LoginActivity.RELOGIN_MODE));
        type(relogin, R.id.passwordEdit, "right");
        go(relogin);
        assertTrue(AppRunner.await(relogin::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(relogin).getResultCode());
        assertTrue(shadowOf(relogin).getResultIntent().getBooleanExtra("data", false));
        assertEquals("right", shadowOf(relogin).getResultIntent().getStringExtra("pass"));
    }
}
