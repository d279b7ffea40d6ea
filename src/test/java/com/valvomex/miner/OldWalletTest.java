package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvomex.stubs.StandInServer;
import com.valvomex.stubs.WalletApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older wallet page (WalletFragment) in the root MainActivity's pager and in activities.MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OldWalletTest {

    /** Each coin row as "TICKER balance pc-icon", dividers left out. */
    static String rows(Activity activity) {
        StringBuilder rows = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.balancesLayout);
        // The list alternates rows and dividers, so stepping by 2 visits rows only. A null list,
        // such as one not yet inflated, yields an empty string, and await can poll on that.
        for (int i = 0; list != null && i < list.getChildCount(); i += 2) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // The fourth child's drawable is compared by the resource id it was made from. Only
            // pc_active counts as " pc"; any other drawable gives " -".
            int pc = shadowOf(((ImageView) row.getChildAt(3)).getDrawable()).getCreatedFromResId();
            rows.append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText())
                    .append(pc == R.drawable.pc_active ? " pc" : " -").append('\n');
        }
        return rows.toString();
    }

    @Test
    public void balancesAndMinerStatusShowSortedAndRefreshed() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("wallet@example.com", "secret1");
        WalletApi.Wallet wallet = AppRunner.server().wallet.of(account);
        wallet.balances.put("mro", 0.5);
        wallet.balances.put("bcn", 120.25);
        wallet.balances.put("duck", 0.5);
        wallet.balances.put("btc", 1.0);
        // Only duck gets a mining entry, and the expected rows mark XDN, and no other row, with
        // the pc icon.
        wallet.mining.put("duck", new double[]{100, 1, 0, 0, 0, 0});
        AppRunner.signIn(account);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        // The rows arrive asynchronously, so the test waits for any row before comparing the full
        // text.
        assertTrue(AppRunner.await(() -> rows(main).length() > 0));
        // Expected order: the mined coin first, then BCN 120.25 ahead of XMR 0.5, then zero
        // balances. The btc key has no row among the six.
        assertEquals("XDN 0.5 pc\nBCN 120.25 -\nXMR 0.5 -\nETC 0 -\nFCN 0 -\nXMO 0 -\n", rows(main));
        // Once balances show, the window must accept touches again.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Raising the server-side balance without touching the UI checks that the page refreshes
        // by itself. At 300, XMR must move ahead of BCN, just behind the mined coin.
        wallet.balances.put("mro", 300.0);
        assertTrue(AppRunner.await(() -> rows(main).startsWith("XDN 0.5 pc\nXMR 300 -\n")));
        controller.pause().stop().destroy();
    }

    @Test
    public void drawerMainActivityShowsTheWalletAtItsWalletItem() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("wallet2@example.com", "secret1");
        AppRunner.server().wallet.of(account).balances.put("fcn", 2.0);
        AppRunner.signIn(account);
        com.valvomex.miner.activities.MainActivity main = AppRunner.start(com.valvomex.miner.activities.MainActivity.class, new Intent());
        // Drawer position 3 opens the wallet page in this activity.
        AppRunner.openDrawerItem(main, 3);
        assertTrue(AppRunner.await(() -> rows(main).contains("FCN 2 -\n")));
        // The wake lock must be held while the activity is up and must be released by the
        // pause/stop/destroy chain below.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppRunner.controller(main).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
