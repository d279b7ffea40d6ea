package com.valvomex.miner;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.miner.activities.CalculatorActivity;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.miner.utils.Utils;
import com.valvomex.stubs.PoolStatusServer;
import com.valvomex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The calculator (drawer item 3) and CalculatorActivity. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Returns "" while the row is not laid out yet, so await lambdas can poll it without a
     * NullPointerException; child i matches adapter position i only while the list sits at its
     * top.
     */
    private static String row(MainActivityNew main, int i, int id) {
        View row = ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(i);
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void calculatorShowsEarningsForTypedRateUnitAndCurrencyAndRemembersThem() throws Exception {
        StandInServer server = AppRunner.server();
        AppRunner.signIn(server.addAccount("calc@example.com", "secret1"));
        MainActivityNew main = (MainActivityNew) AppRunner.launch();
        AppRunner.openDrawerItem(main, 3);
        assertTrue(AppRunner.await(() -> main.findViewById(R.id.rlLoading).getVisibility() == View.GONE
                && row(main, 0, R.id.tvName).equals("Monero (XMR)")));
        assertTrue(main.findViewById(R.id.star).isShown());

        ((EditText) main.findViewById(R.id.etHash)).setText("2.5");
        // One popup list serves both menus: llMenu1 fills it with rate units and llMenu2 with
        // currencies, so item 1 then picks kH/s and item 2 picks USD.
        ListView popup = main.findViewById(R.id.lvList);
        main.findViewById(R.id.llMenu1).performClick();
        popup.performItemClick(null, 1, 1);
        main.findViewById(R.id.llMenu2).performClick();
        popup.performItemClick(null, 2, 2);
        assertEquals("kH/s", ((TextView) main.findViewById(R.id.tvCurRate)).getText().toString());
        assertEquals("USD", ((TextView) main.findViewById(R.id.tvCuName)).getText().toString());

        // 2.5 kH/s for an hour, over the network's difficulty, times the reward less the pool fee, in USD.
        PoolStatusServer.Coin xmr = server.status.coins.get("mro");
        // 2.5 kH/s is 2.5e3 hashes a second, times 3600 for an hour; the reward string is scaled
        // down by 1e12, divided by the difficulty, cut by the pool fee taken as a percentage, and
        // priced in USD.
        double hour = 2.5e3 * 3600 * Long.parseLong(xmr.reward) / 1e12 / xmr.difficulty * (1 - xmr.fee / 100) * xmr.usd;
        // The rates arrive after the rows are shown, so the hourly value is awaited; the day and
        // week columns are then that value times 24 and times 168.
        assertTrue(AppRunner.await(() -> row(main, 0, R.id.tv1).equals(Utils.doubleToString(hour))));
        assertEquals(Utils.doubleToString(hour * 24), row(main, 0, R.id.tv2));
        assertEquals(Utils.doubleToString(hour * 24 * 7), row(main, 0, R.id.tv3));
        assertEquals("DigitalNote (XDN)", row(main, 4, R.id.tvName));
        assertFalse(row(main, 4, R.id.tv1).equals("0.0"));

        // A second launch within the same test reads the same stored settings, so the typed rate,
        // unit and currency must be there without reopening drawer item 3.
        MainActivityNew again = (MainActivityNew) AppRunner.launch();
        assertEquals("2.5", ((EditText) again.findViewById(R.id.etHash)).getText().toString());
        assertEquals("kH/s", ((TextView) again.findViewById(R.id.tvCurRate)).getText().toString());
        assertEquals("USD", ((TextView) again.findViewById(R.id.tvCuName)).getText().toString());
    }

    @Test
    public void calculatorLoadsWhenLeftBeforeItsRewardsAndClosesItsFeedWhileLeft() throws Exception {
        StandInServer server = AppRunner.server();
        AppRunner.signIn(server.addAccount("calc2@example.com", "secret1"));
        // Built directly rather than through AppRunner.start, so this test drives the lifecycle
        // itself and ends the activity with stop and destroy.
        ActivityController<MainActivityNew> app = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        MainActivityNew main = app.get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Attaches the calculator fragment at once, so the pause below comes before any looper
        // idle and therefore before the rewards arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        // left and back before the rewards came
        app.pause().resume();
        assertTrue(AppRunner.await(() -> main.findViewById(R.id.rlLoading).getVisibility() == View.GONE
                && row(main, 0, R.id.tvName).equals("Monero (XMR)")));

        int open = server.feed.getConnections().size();
        app.pause();
        assertTrue(AppRunner.await(() -> server.feed.getConnections().size() < open));
        app.stop().destroy();
    }

    @Test
    public void calculatorActivityOpens() throws Exception {
        // AppRunner.start runs the activity through setup and idles the looper, so a finish called
        // during creation would already show here.
        CalculatorActivity activity = AppRunner.start(CalculatorActivity.class, new Intent());
        assertFalse(activity.isFinishing());
    }
}
