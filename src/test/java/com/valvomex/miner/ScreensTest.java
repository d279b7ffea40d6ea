/*
 * Exercises the PIN screen in its three modes, Settings, the tutorial, the web view and the older
 * drawer activity, each started through AppRunner. The PIN tests type digits by clicking keypad
 * keys found by tag and then read the stored PIN back through DBHelper. Tests that need an account
 * use MainScreenTest.signedIn, and the logout paths are checked by the Welcome screen coming up
 * and the stored login or token reading back empty.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telritro.passcodeview.PinView;
import com.valvomex.miner.activities.AuthenticationActivity;
import com.valvomex.miner.activities.MainActivity;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.miner.activities.SettingsActivity;
import com.valvomex.miner.activities.TestActivity;
import com.valvomex.miner.activities.TutorialActivity;
import com.valvomex.miner.activities.WebViewActivity;
import com.valvomex.miner.activities.WelcomeActivity;
import com.valvomex.miner.fragments.AffiliationFragment;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PIN screen, Settings, and the other screens of the activities package. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Activity pinScreen(int mode) throws Exception {
        // The mode goes in the "data" int extra, which the screen reads to choose between first
        // PIN, change and verify.
        return AppRunner.start(AuthenticationActivity.class, new Intent().putExtra("data", mode));
    }

    private static void typePin(Activity screen, int... digits) {
        PinView pad = screen.findViewById(R.id.pin_view);
        // Each digit key is looked up by its integer tag, so the keypad must tag its keys with
        // their digit values.
        for (int digit : digits)
            pad.findViewWithTag(digit).performClick();
    }

    @Test
    public void aFirstPinIsTakenTwice() throws Exception {
        // A first PIN must be typed twice identically: 1234 then 1235 stores nothing, while 4321
        // twice stores it and closes the screen.
        Activity screen = pinScreen(AuthenticationActivity.MODE_FIRST_PASS);
        typePin(screen, 1, 2, 3, 4);
        typePin(screen, 1, 2, 3, 5);
        assertNull(DBHelper.getPincode());
        typePin(screen, 4, 3, 2, 1);
        typePin(screen, 4, 3, 2, 1);
        assertArrayEquals(new int[]{4, 3, 2, 1}, DBHelper.getPincode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPinIsChangedOnlyAfterTheOldOne() throws Exception {
        DBHelper.setPincode(new int[]{1, 1, 1, 1});
        Activity screen = pinScreen(AuthenticationActivity.MODE_NEW_PASS);
        // A wrong old PIN (2222) must block the change, even when the new PIN is then typed twice
        // (3333 3333).
        typePin(screen, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3);
        assertArrayEquals(new int[]{1, 1, 1, 1}, DBHelper.getPincode());
        // The old PIN 1111 is followed by 5678 twice; only this sequence replaces the stored PIN.
        typePin(screen, 1, 1, 1, 1, 5, 6, 7, 8, 5, 6, 7, 8);
        assertArrayEquals(new int[]{5, 6, 7, 8}, DBHelper.getPincode());
    }

    @Test
    public void verifyingThePinReturnsTrueAndAWrongOneIsRefused() throws Exception {
        DBHelper.setPincode(new int[]{2, 0, 1, 9});
        Activity screen = pinScreen(AuthenticationActivity.MODE_TYPE_PASS);
        // 2018 differs from the stored 2019 in the last digit, and the screen must stay open.
        typePin(screen, 2, 0, 1, 8);
        assertFalse(screen.isFinishing());
        typePin(screen, 2, 0, 1, 9);
        // A correct PIN finishes with RESULT_OK and a true "data" extra for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("data", false));
    }

    @Test
    public void settingsShowTheAccountStoreNotificationsAndLogOut() throws Exception {
        StandInServer.Account account = MainScreenTest.signedIn("settings@pool.test");
        // Drawer position 7 of the launched main screen starts Settings.
        AppRunner.openDrawerItem(AppRunner.launch(), 7);
        Activity settings = AppRunner.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        assertEquals(account.email, ((TextView) settings.findViewById(R.id.emailText)).getText().toString());
        assertEquals(settings.getString(R.string.setPin), ((TextView) settings.findViewById(R.id.tv6)).getText().toString());
        // Turning notifications off must persist: a fresh Settings instance shows the toggle
        // unchecked.
        settings.findViewById(R.id.tbNotif).performClick();
        assertFalse(DBHelper.getUserSettings(false).isUseNotific());
        Activity again = AppRunner.start(SettingsActivity.class, new Intent());
        assertFalse(((ToggleButton) again.findViewById(R.id.tbNotif)).isChecked());
        again.findViewById(R.id.tbNotif).performClick();
        assertTrue(DBHelper.getUserSettings(false).isUseNotific());
        // Turning them back on must also register a push token with the server for this account.
        assertTrue(AppRunner.await(() -> !account.pushTokens.isEmpty()));
        // rl6 logs out, which leads to Welcome and clears the stored token.
        again.findViewById(R.id.rl6).performClick();
        assertEquals(WelcomeActivity.class, AppRunner.follow().getClass());
        assertEquals("", DBHelper.getTokenEnc());
    }

    @Test
    public void theTutorialPagesThroughToMain() throws Exception {
        Activity tutorial = AppRunner.start(TutorialActivity.class, new Intent());
        Button next = tutorial.findViewById(R.id.btn);
        // The first click turns the pager to page 1 and relabels the button Done; the second click
        // starts the new main activity.
        next.performClick();
        assertEquals(1, ((ViewPager) tutorial.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(tutorial.getString(R.string.done), next.getText().toString());
        next.performClick();
        assertEquals(MainActivityNew.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWebViewLoadsTheSiteWithTheTokenCookie() throws Exception {
        StandInServer.Account account = MainScreenTest.signedIn("site@pool.test");
        Activity web = AppRunner.start(WebViewActivity.class, new Intent());
        String url = shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
        // The page URL is the server's miner.site setting with "/withdraw" appended.
        assertEquals(AppRunner.server().settings().get("miner.site") + "/withdraw", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Fetching the page with only the cookie set for the URL must return the account's e-mail,
        // so the cookie carries the signed-in session.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains(account.email));
        ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.wv));
        // Two history entries and a finished page load give the back button something to go back
        // to.
        view.pushEntryToHistory(url);
        view.pushEntryToHistory(url + "?step=2");
        view.performSuccessfulPageLoadClientCallbacks();
        AppRunner.idle(0);
        // Back, refresh and close must each call into the WebView once; close finishes the
        // activity.
        web.findViewById(R.id.ivPrev).performClick();
        assertEquals(1, view.getGoBackInvocations());
        web.findViewById(R.id.ivRefresh).performClick();
        assertEquals(1, view.getReloadInvocations());
        web.findViewById(R.id.ivClose).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void theTestScreenFitsItsText() throws Exception {
        Activity test = AppRunner.start(TestActivity.class, new Intent());
        assertTrue(((TextView) test.findViewById(R.id.text)).getText().length() > 0);
    }

    @Test
    public void theOlderDrawerOpensItsFragmentsAndLogsOut() throws Exception {
        MainScreenTest.signedIn("old@pool.test");
        Activity main = AppRunner.start(MainActivity.class, new Intent());
        // Drawer position 4 here shows the affiliation fragment, and position 7 logs out and
        // clears the stored login.
        AppRunner.openDrawerItem(main, 4);
        assertEquals(AffiliationFragment.class, MainScreenTest.shown(main).getClass());
        AppRunner.openDrawerItem(main, 7);
        assertEquals(WelcomeActivity.class, AppRunner.follow().getClass());
        assertEquals("", DBHelper.getUserSettings(false).getLogin());
    }
}
