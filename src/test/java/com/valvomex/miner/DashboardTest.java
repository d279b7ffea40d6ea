/*
 * Checks the dashboard screen end to end: balances and mining figures from the server's wallet,
 * the currency switch, and the coin rows' hide, show and drag order. That order is saved through
 * DBHelper and restored on the next launch. Further tests cover an active cloud contract, the
 * socket's reconnect and shutdown, logout on a refused token, and CircleView drawing. Tests seed
 * the wallet or contracts, sign in, launch and then poll the screen with AppRunner.await. The
 * static helpers text, rows, row and color read the screen for every test.
 */
package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.valvomex.miner.activities.MainActivityNew;
import com.valvomex.miner.activities.WelcomeActivity;
import com.valvomex.miner.adapters.DragnDropAdapter;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.views.CircleView;
import com.valvomex.stubs.StandInServer;
import com.valvomex.stubs.WalletApi;

import io.socket.client.Manager;
import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard (drawer item 0) against the dashboard socket.io and wallet stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each row's name, + shown or - hidden, scrolling the list through. */
    static String rows(Activity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and the looper run so its holder is bound;
            // findViewHolderForAdapterPosition returns null for rows not laid out.
            list.scrollToPosition(i);
            AppRunner.idle(0);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Entries read like "xmr+" and are space-separated; the trailing space is trimmed on
            // return.
            rows.append(text(row, R.id.tvName)).append(row.findViewById(R.id.llShown).isShown() ? "+ " : "- ");
        }
        return rows.toString().trim();
    }

    /**
     * Returns the bound view of the first entry in rows' order that begins with name, scrolled
     * into view. If no entry matches, it throws ArrayIndexOutOfBoundsException.
     */
    static View row(Activity a, String name) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        String[] rows = rows(a).split(" ");
        int i = 0;
        while (!rows[i].startsWith(name))
            i++;
        list.scrollToPosition(i);
        AppRunner.idle(0);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static int color(View v) {
        // Only views whose background is a ColorDrawable can be read this way.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void showsTheAccountLiveAndKeepsTheUsersChoicesForTheNextStart() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("board@example.com", "secret");
        WalletApi.Wallet wallet = AppRunner.server().wallet.of(account);
        // The wallet keys Monero as "mro", while the board's row reads xmr.
        wallet.balances.put("mro", 1.5);
        // Six mining figures for the coin; the xmr row is then expected to read 1500.00, 2 and
        // 0.0025, with its progress bar at 50.
        wallet.mining.put("mro", new double[]{1500, 2, 0.0025, 10, 1, 3});
        AppRunner.signIn(account);
        Activity main = AppRunner.launch();
        // 1.5 XMR at 0.0025 BTC, once the prices have come
        TextView total = main.findViewById(R.id.tvCurBalance), fraction = main.findViewById(R.id.tvCurBalance1);
        // 1.5 × 0.0025 = 0.00375 BTC; the fraction view holds the part after the point to eight
        // places.
        assertTrue(AppRunner.await(() -> fraction.getText().toString().equals(".00375000")));
        // All seven coins start shown, in this order.
        assertEquals("bcn+ btc+ xdn+ etc+ fcn+ xmr+ xmo+", rows(main));
        View xmr = row(main, "xmr");
        assertEquals("1.500000000000 1500.00 2 0.0025", text(xmr, R.id.tvCurBalance) + text(xmr, R.id.tvCurBalance1) + " "
                + text(xmr, R.id.tvHash) + " " + text(xmr, R.id.tvWCount) + " " + text(xmr, R.id.tvUnBalance));
        assertEquals(50, ((ProgressBar) xmr.findViewById(R.id.progressBar)).getProgress());
        View indicator = main.findViewById(R.id.icMiningActive);
        // 0xff43a047 is the indicator's colour while mining. The loop then watches it through
        // about three seconds (30 × 100 ms) of balance pushes.
        assertTrue(AppRunner.await(() -> color(indicator) == 0xff43a047));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            AppRunner.idle(0);
            assertEquals("still mining through the balance updates", 0xff43a047, color(indicator));
        }

        // The currency name opens a popup list. Item 1 switches the total to USD, so 1.5 XMR reads
        // 225 with fraction .00000000.
        main.findViewById(R.id.tvCuName).performClick();
        ListView currencies = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvList);
        currencies.performItemClick(null, 1, 1);
        assertEquals("225.00000000 USD", total.getText() + "" + fraction.getText() + " " + text(main.getWindow().getDecorView(), R.id.tvCuName));

        row(main, "xmr").findViewById(R.id.ivHelp).performClick();
        AppRunner.idle(0);
        // The help dialog's text begins with the coin's minimum payout.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvText).startsWith("Minimum payout: 0.005 XMR\n"));
        ShadowDialog.getLatestDialog().dismiss();

        // Hiding moves a row to the end. Showing bcn again places it after the shown rows and
        // before the hidden xmo, as the next assertion reads.
        for (String[] tap : new String[][]{{"bcn", "h"}, {"xmo", "h"}, {"bcn", "s"}}) {
            row(main, tap[0]).findViewById(tap[1].equals("h") ? R.id.ivHideIt : R.id.llShowIt).performClick();
            AppRunner.idle(0);
        }
        assertEquals("btc+ xdn+ etc+ fcn+ xmr+ bcn+ xmo-", rows(main));
        // a drag of xmr to the top, as the drag manager reports it; only the shown rows take part
        DragnDropAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter(), DragnDropAdapter.class);
        // Only the six shown rows, positions 0 to 5, can be dragged; the hidden xmo at 6 lies
        // outside the range.
        assertEquals(5, adapter.onGetItemDraggableRange(null, 4).getEnd());
        // Moves xmr from position 4 to 0, as the drag manager would report on a drop.
        adapter.onMoveItem(4, 0);

        // All-zero mining figures turn the indicator to 0xff9e9e9e and blank the worker count.
        wallet.mining.put("mro", new double[6]);
        assertTrue(AppRunner.await(() -> color(indicator) == 0xff9e9e9e && text(row(main, "xmr"), R.id.tvWCount).isEmpty()));

        main.finish();
        // A fresh launch reads back the saved order, visibility and chosen currency, with xmr now
        // first.
        Activity again = AppRunner.launch();
        assertEquals("xmr+ btc+ xdn+ etc+ fcn+ bcn+ xmo-", rows(again));
        assertTrue(AppRunner.await(() -> text(again.getWindow().getDecorView(), R.id.tvCuName).equals("USD")));
    }

    @Test
    public void anActiveCloudContractAddsItsHashRateAndMines() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("cloud@example.com", "secret");
        // Buys 300 then 700. Index 0 of cloud.of is the later 700 contract, paid one day back,
        // while the 300 stays unpaid.
        ServerApi.buyContract(account.token, "300", "xmr");
        ServerApi.buyContract(account.token, "700", "xmr");
        AppRunner.server().cloud.pay(AppRunner.server().cloud.of(account, "xmr").get(0), 1);
        AppRunner.signIn(account);
        Activity main = AppRunner.launch();
        // Only the paid contract counts: hash 700.00 and one worker, and the indicator shows
        // mining although the wallet was given no mining figures.
        assertTrue(AppRunner.await(() -> rows(main).contains("xmr") && text(row(main, "xmr"), R.id.tvHash).equals("700.00")));
        assertEquals("1", text(row(main, "xmr"), R.id.tvWCount));
        assertEquals(0xff43a047, color(main.findViewById(R.id.icMiningActive)));
    }

    /**
     * True only when the stored dashboard has the coin and its shown flag equals shown; a missing
     * coin gives false.
     */
    static boolean saved(String name, boolean shown) {
        for (BoardCurrencyItem item : DBHelper.getDashboard())
            if (item.getName().equals(name))
                return item.isShown() == shown;
        return false;
    }

    @Test
    public void aDroppedConnectionIsTakenUpOnceAndEndsWithTheScreensStop() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("drop@example.com", "secret");
        AppRunner.signIn(account);
        // Built through an ActivityController so the test can pause, stop and destroy the activity
        // itself.
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class, new Intent()).setup();
        MainActivityNew main = controller.get();
        assertTrue(AppRunner.await(() -> rows(main).startsWith("bcn+")));
        Fragment board = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's socket field is read by reflection to watch its listeners and connection
        // state.
        Socket socket = ReflectionHelpers.getField(board, "socket");
        Manager connection = socket.io();
        // the network drops and comes back: the board goes on, on the channels it had
        ReflectionHelpers.<io.socket.engineio.client.Socket>getField(connection, "engine").close();
        AppRunner.server().wallet.of(account).balances.put("bcn", 3.0);
        assertTrue(AppRunner.await(() -> text(row(main, "bcn"), R.id.tvCurBalance).equals("3")));
        // One listener after reconnecting shows the channel was not subscribed twice.
        assertEquals(1, socket.listeners("channel:user.profile").size());

        // it drops again; a row hidden, and the screen left while the socket waits to reconnect
        ReflectionHelpers.<io.socket.engineio.client.Socket>getField(connection, "engine").close();
        View bcn = row(main, "bcn");
        // The hide is tapped while the socket is down and a reconnect may be pending.
        assertTrue(AppRunner.await(() -> !socket.connected()));
        bcn.findViewById(R.id.ivHideIt).performClick();
        controller.pause().stop();
        // The hide reaches DBHelper even though the screen has stopped.
        assertTrue(AppRunner.await(() -> saved("bcn", false)));
        // The three-second wait gives any pending reconnect attempt time to fire; stopping the
        // screen must have ended both the connection and the reconnecting.
        Thread.sleep(3000);
        assertFalse(socket.connected() || connection.isReconnecting());
        controller.destroy();
    }

    @Test
    public void aTokenTheServerRefusesLogsOutToWelcome() throws Exception {
        StandInServer.Account account = AppRunner.server().addAccount("gone@example.com", "secret");
        AppRunner.signIn(account);
        // Removing the account makes the server refuse the signed-in token on launch.
        AppRunner.server().accounts.remove(account.email);
        AppRunner.launch();
        assertEquals(WelcomeActivity.class, AppRunner.follow().getClass());
        // The stored token is cleared along with the move to WelcomeActivity.
        assertEquals("", DBHelper.getTokenEnc());
    }

    @Test
    public void circleViewDrawsItsArcInALayout() {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        layout.addView(new CircleView(RuntimeEnvironment.getApplication(), null));
        // The view is measured and laid out at 1080 × 1000 before drawing, so it has a size to
        // draw in.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1000, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // the top of the arc, centred on (540, 640) with radius 256
        assertEquals(Color.RED, bitmap.getPixel(540, 384));
    }
}
