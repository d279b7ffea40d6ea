package com.valvomex.miner;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvomex.miner.fragments.MiningFragment;
import com.valvomex.miner.fragments.WalletFragment;
import com.valvomex.stubs.AffiliateApi;
import com.valvomex.stubs.PoolServer;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older screens: root Welcome, Login, Main (pager) and Settings. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MinerService", 0);
    }

    static Activity login(int button, String email, String password) throws Exception {
        AppRunner.start(WelcomeActivity.class, new Intent()).findViewById(button).performClick();
        Activity login = AppRunner.follow();
        ((EditText) login.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
        login.findViewById(R.id.btnGo).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        return login;
    }

    @Test
    public void welcomeLogsInOrSignsUpAndOpensTheMain() throws Exception {
        StandInServer server = AppRunner.server();
        StandInServer.Account account = server.addAccount("old" + System.nanoTime() + "@example.com", "right");
        LoginActivity login = (LoginActivity) login(R.id.btnLogin, account.email, "wrong");
        assertEquals("LOG IN", ((TextView) login.findViewById(R.id.tvLogIn)).getText().toString());
        assertTrue(AppRunner.await(() -> login.thread == null));
        assertEquals("Email and password didn't match", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.progressBar).isShown());
        assertEquals("", prefs().getString("token", ""));

        // After a wrong password the stand-in asks for a proof-of-work task, which the log-in solves.
        server.wallet.of(account).balances.put("bcn", 120.25);
        login(R.id.btnLogin, account.email, "right");
        Activity main = AppRunner.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(account.email, prefs().getString("login", ""));
        assertEquals(account.token, prefs().getString("token", ""));
        assertTrue(AppRunner.await(() -> OldWalletTest.rows(main).contains("BCN 120.25 -\n")));

        prefs().edit().clear().apply();
        String email = "new" + System.nanoTime() + "@example.com";
        Activity signUp = login(R.id.tvSignUp, email, "secret");
        assertEquals("SIGN UP & START MINING", ((TextView) signUp.findViewById(R.id.btnGo)).getText().toString());
        assertEquals(MainActivity.class, AppRunner.follow().getClass());
        assertEquals(server.accounts.get(email).token, prefs().getString("token", ""));
        // Signed in, Welcome goes straight on to the main screen.
        AppRunner.start(WelcomeActivity.class, new Intent());
        assertEquals(MainActivity.class, AppRunner.follow().getClass());
    }

    @Test
    public void mainPagerTabsCaretAndBanner() throws Exception {
        AppRunner.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        AppRunner.idle(0);
        MainActivity main = controller.get();
        assertEquals(2, main.pagerAdapter.getCount());
        assertTrue(main.pagerAdapter.getItem(0) instanceof MiningFragment);
        assertTrue(main.pagerAdapter.getItem(1) instanceof WalletFragment);
        main.findViewById(R.id.btnWallet).performClick();
        AppRunner.idle(1000);
        // A drawn frame lets the pager finish its scroll.
        AppRunner.screenshot(main, "old-main-wallet");
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals(main.caret.getWidth(), main.caret.getTranslationX(), 0.5f);
        assertTrue(main.caret.getWidth() > 0);
        assertEquals(1f, main.findViewById(R.id.btnWallet).getAlpha(), 0f);
        assertTrue(main.findViewById(R.id.btnMiner).getAlpha() < 1f);
        main.findViewById(R.id.btnMiner).performClick();
        AppRunner.idle(1000);
        AppRunner.screenshot(main, "old-main-miner");
        assertEquals(0, main.pager.getCurrentItem());
        assertEquals(0f, main.caret.getTranslationX(), 0.5f);

        main.findViewById(R.id.ivClose).performClick();
        assertEquals(View.GONE, main.bannerLayout.getVisibility());
        main.bannerLayout.setVisibility(View.VISIBLE);
        main.findViewById(R.id.ivBanner).performClick();
        assertEquals(View.GONE, main.bannerLayout.getVisibility());
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void affiliateButtonsShareAndCopyTheReferralLink() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("friend@pool.test", "pw");
        prefs().edit().putString("login", account.email).putString("token", account.token).commit();
        MainActivity main = AppRunner.start(MainActivity.class, new Intent());
        String link = "https://affiliates.example/a/" + AffiliateApi.linkCode(account);
        main.findViewById(R.id.btnAffil).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue(AppRunner.await(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(link, ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.btnAffil2).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(AppRunner.await(() -> clipboard.hasPrimaryClip() && link.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString())));
    }

    @Test
    public void settingsChangeTheRunningServiceAndLogOut() throws Exception {
        MiningTest mining = new MiningTest();
        mining.setUp();
        PoolServer pool = mining.pool;
        prefs().edit().putString("login", mining.account.email).putString("token", mining.account.token)
                .putInt("threadCount", 2).apply();
        MinerService service = mining.bind();
        service.startMining(mining.account.email, 2, mining.account.token, "secret", 20, true, false, false);
        assertTrue(AppRunner.await(() -> pool.connectionCount() == 1));

        SettingsActivity settings = AppRunner.start(SettingsActivity.class, new Intent());
        assertEquals(mining.account.email, ((TextView) settings.findViewById(R.id.emailText)).getText().toString());
        EditText threads = settings.threadCountEdit;
        assertEquals("2", threads.getText().toString());
        int cores = settings.getCoreCount();
        threads.setText(String.valueOf(cores + 1));
        assertEquals(2, service.threadCount);
        assertEquals(2, prefs().getInt("threadCount", 0));
        int logins = pool.logins.size();
        threads.setText("1");
        assertTrue(AppRunner.await(() -> pool.logins.size() > logins && service.miner != null));
        assertEquals(1, service.threadCount);
        assertEquals(1, prefs().getInt("threadCount", 0));

        for (int id : new int[]{R.id.batteryToggle, R.id.levelToggle, R.id.mobileToggle})
            ((ToggleButton) settings.findViewById(id)).performClick();
        assertFalse(service.mineOnBattery || prefs().getBoolean("mineOnBattery", true));
        assertTrue(service.mineOnLowBattery && prefs().getBoolean("mineOnLowBattery", false));
        assertTrue(service.mineOnMobile && prefs().getBoolean("mineOnMobile", false));

        Thread miner = service.minerThread;
        settings.findViewById(R.id.tvLogout).performClick();
        miner.join(10000);
        assertTrue(AppRunner.await(() -> !service.isMining() && pool.connectionCount() == 0));
        assertEquals("", prefs().getString("login", null));
        assertEquals(WelcomeActivity.class, AppRunner.follow().getClass());
        assertTrue(settings.isFinishing());
    }
}
