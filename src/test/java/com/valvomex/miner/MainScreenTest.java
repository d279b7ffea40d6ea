package com.valvomex.miner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valvomex.miner.activities.AuthenticationActivity;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.miner.activities.WelcomeActivity;
import com.valvomex.miner.fragments.ChatFragment;
import com.valvomex.miner.fragments.DashboardFragment;
import com.valvomex.miner.fragments.HashRateFragment;
import com.valvomex.miner.fragments.SupportFragment;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's routing and the main screen: drawer, last screen, push, language, banner, PIN prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static StandInServer.Account signedIn(String email) throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount(email, "pw");
        AppRunner.signIn(account);
        return account;
    }

    static Fragment shown(Activity main) throws Exception {
        AppRunner.idle(0);
        return ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static AlertDialog prompt() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void welcomeRefreshesThePoolConfigAndSendsASignedInUserToTheLastScreen() throws Exception {
        signedIn("main@pool.test");
        Activity main = AppRunner.launch();
        assertEquals(MainActivityNew.class, main.getClass());
        assertTrue(AppRunner.await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("poolConfig", "").equals(AppRunner.server().mobileConfig().toString())));
        assertEquals(DashboardFragment.class, shown(main).getClass());
        AppRunner.openDrawerItem(main, 3);
        assertEquals(HashRateFragment.class, shown(main).getClass());
        AppRunner.openDrawerItem(main, 6);
        assertEquals(SupportFragment.class, shown(main).getClass());
        // Recreated, as on a rotation, it keeps the screen it showed.
        assertEquals(SupportFragment.class, shown(AppRunner.controller(main).recreate().get()).getClass());
        assertEquals(HashRateFragment.class, shown(AppRunner.launch()).getClass());
    }

    @Test
    public void theScreenStaysOnOnlyWhenSetTo() throws Exception {
        signedIn("screen@pool.test");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, AppRunner.launch().getWindow().getAttributes().flags & keepOn);
        RuntimeEnvironment.getApplication().getSharedPreferences("MinerService", 0).edit().putBoolean("keepScreen", true).apply();
        Activity main = AppRunner.launch();
        assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppRunner.controller(main).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theSplashAppliesTheSavedLanguage() throws Exception {
        DBHelper.saveLang("pt");
        assertEquals(new Locale("pt"), AppRunner.launch().getResources().getConfiguration().locale);
    }

    @Test
    public void loginWithoutTokenOpensMiningOnlyMode() throws Exception {
        DBHelper.saveUserCredentials("", "miner@pool.test");
        Activity main = AppRunner.launch();
        assertTrue(main.getIntent().getBooleanExtra("mining", false));
        assertEquals(DashboardFragment.class, shown(main).getClass());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
        main.findViewById(R.id.logout).performClick();
        assertEquals(WelcomeActivity.class, AppRunner.follow().getClass());
        assertEquals("", DBHelper.getUserSettings(false).getLogin());
    }

    @Test
    public void aPushOpensChat() throws Exception {
        signedIn("push@pool.test");
        AppRunner.start(WelcomeActivity.class, new Intent().putExtra("click_action", "OPEN_DASH"));
        assertEquals(ChatFragment.class, shown(AppRunner.follow()).getClass());
    }

    @Test
    public void theLanguageRowSwitchesTheLanguage() throws Exception {
        signedIn("lang@pool.test");
        Activity main = AppRunner.launch();
        main.findViewById(R.id.lLang).performClick();
        Field popup = MainActivityNew.class.getDeclaredField("popup");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(main)).getMenu().performIdentifierAction(R.id.pop_zh_t, 0);
        AppRunner.idle(0);
        assertEquals("zh-rtw", DBHelper.getUserSettings(false).getLangCode());
        assertEquals(Locale.TRADITIONAL_CHINESE, main.getResources().getConfiguration().locale);
        Activity again = AppRunner.launch();
        assertEquals(main.getString(R.string.langZhT).replaceAll(" (.+)", ""), ((TextView) again.findViewById(R.id.tvLang)).getText().toString());
    }

    @Test
    public void theBannerOpensItsLinkOrClosesAndStaysClosed() throws Exception {
        signedIn("banner@pool.test");
        Activity main = AppRunner.launch();
        assertTrue(main.findViewById(R.id.rlBannerLayout).isShown());
        main.findViewById(R.id.ivBanner).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(main.findViewById(R.id.rlBannerLayout).isShown());
        // With the banner closed the content reaches the bottom.
        AppRunner.idle(0);
        View content = main.findViewById(R.id.content_frame);
        assertEquals(((View) content.getParent()).getHeight(), content.getBottom());
        assertEquals(View.GONE, AppRunner.launch().findViewById(R.id.rlBannerLayout).getVisibility());
    }

    @Test
    public void theFirstStartAsksForAPinUntilCancelled() throws Exception {
        signedIn("pin@pool.test");
        AppRunner.launch();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity pin = AppRunner.follow();
        assertEquals(AuthenticationActivity.class, pin.getClass());
        assertEquals(AuthenticationActivity.MODE_FIRST_PASS, pin.getIntent().getIntExtra("data", 0));
        ShadowDialog.reset();
        AppRunner.launch();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowDialog.reset();
        AppRunner.launch();
        assertNull(prompt());
    }
}
