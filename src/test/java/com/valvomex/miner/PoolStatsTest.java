package com.valvomex.miner;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvomex.miner.activities.PoolStatDetailActivity;
import com.valvomex.miner.activities.PoolStatsActivity;
import com.valvomex.miner.models.PoolStatItem;
import com.valvomex.miner.utils.Utils;
import com.valvomex.stubs.FeedServer;
import com.valvomex.stubs.PoolStatusServer;

import io.socket.client.Socket;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pool statistics: the pools' figures, a pool's blocks, and a block's page. */
@RunWith(RobolectricTestRunner.class)
public class PoolStatsTest {

    private static String text(Activity activity, int row, int id) {
        View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
        // A row beyond those the RecyclerView has laid out is null here, so "" stands for not yet
        // shown rather than throwing.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void poolFiguresOpenThePoolsBlocksAndABlockPage() throws Exception {
        PoolStatusServer pool = AppRunner.server().status;
        PoolStatsActivity stats = AppRunner.start(PoolStatsActivity.class, new Intent());
        PoolStatusServer.Coin xmr = pool.coins.get("mro");
        String world = Utils.formatLongNumber((long) xmr.networkRate()) + "H/s";
        // Monero is row 6; both sources may land in either order.
        assertTrue(AppRunner.await(() -> text(stats, 6, R.id.tvName).equals("Monero (XMR)")
                && text(stats, 6, R.id.tvWPool).equals(world)));
        assertEquals(String.valueOf(xmr.workers), text(stats, 6, R.id.tv5));
        String shown = text(stats, 6, R.id.tvMPool);
        // The pool rate on screen may come from any of the server's samples, depending on what has
        // arrived. The test accepts a match with any of them, each rounded first; for example, a
        // 1234.6 sample is formatted from 1235.
        boolean sample = false;
        for (double rate : xmr.poolRates)
            sample |= shown.equals(Utils.formatLongNumber(Math.round(rate)) + "H/s");
        assertTrue(shown, sample);

        ((RecyclerView) stats.findViewById(R.id.recycler)).getChildAt(6).performClick();
        // follow() returns the activity started by the row click.
        Activity detail = AppRunner.follow();
        assertEquals(PoolStatDetailActivity.class, detail.getClass());
        // A bound row 3 means the four blocks are listed, and the loading overlay must also be
        // gone before details are read.
        assertTrue(AppRunner.await(() -> text(detail, 3, R.id.tvId).length() > 0
                && detail.findViewById(R.id.rlLoading).getVisibility() == View.GONE));
        // The detail header repeats the pool and world rates that the list row showed.
        assertEquals(shown, ((TextView) detail.findViewById(R.id.tvMarry)).getText().toString());
        assertEquals(world, ((TextView) detail.findViewById(R.id.tvWorld)).getText().toString());
        assertEquals("1 hrs ago", ((TextView) detail.findViewById(R.id.tvLastBLock)).getText().toString());
        // Server index 3 appears as row 0 and index 2 as row 1, so the list shows the newest block
        // first.
        PoolStatusServer.Block newest = xmr.blocks.get(3), last = xmr.blocks.get(2);
        assertEquals("#" + newest.height, text(detail, 0, R.id.tvId));
        assertEquals("Pending", text(detail, 0, R.id.tv1));
        // A pending block has no time section to show.
        assertEquals(View.GONE, ((RecyclerView) detail.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.llTime).getVisibility());
        assertEquals("Unlocked", text(detail, 1, R.id.tv1));
        assertTrue(text(detail, 1, R.id.tv3).endsWith("(1 hrs ago)"));
        assertEquals(last.hash, text(detail, 1, R.id.tvTrans2));

        ((RecyclerView) detail.findViewById(R.id.recycler)).getChildAt(1).findViewById(R.id.rlHash).performClick();
        // The hash click starts its activity from the application, so the started intent is read
        // there and not from the detail screen.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pool.example/blockchain/xmr/block/" + last.hash, browser.getDataString());
    }

    private static Socket socket(PoolStatDetailActivity detail) throws Exception {
        // Reflection reads the private socket field, so renaming that field breaks these tests.
        Field socket = PoolStatDetailActivity.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (Socket) socket.get(detail);
    }

    @Test
    public void poolBlocksComeBackAfterLeavingAndTheirSocketEndsWithTheScreen() throws Exception {
        AppRunner.server();
        // The detail screen takes its pool from the "data" extra as a PoolStatItem, here with the
        // coin key mro.
        Intent intent = new Intent().putExtra("data", new PoolStatItem("Monero", "mro"));
        ActivityController<PoolStatDetailActivity> screen = Robolectric.buildActivity(PoolStatDetailActivity.class, intent).setup();
        PoolStatDetailActivity detail = screen.get();
        View loading = detail.findViewById(R.id.rlLoading);
        assertTrue(AppRunner.await(() -> text(detail, 3, R.id.tvId).length() > 0 && loading.getVisibility() == View.GONE));

        // back to the screen, and the network fails: the socket's thread leaves the views to the main thread
        screen.pause().stop().restart();
        // The error is emitted from the test thread, not the main thread, as a socket's own thread
        // would emit it.
        socket(detail).emit(Socket.EVENT_ERROR, "network unreachable");
        // The pause lets any work the error triggers run. The overlay raised by restart must still
        // show, and must clear later once blocks load.
        Thread.sleep(300);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(AppRunner.await(() -> loading.getVisibility() == View.GONE));

        // back again, and paused and resumed (a dialog over it) before the blocks came
        screen.stop().restart().resume().pause().resume();
        assertTrue(AppRunner.await(() -> loading.getVisibility() == View.GONE));

        // left while its socket still connects: that socket connects no more
        screen.pause().stop().restart();
        // The socket made by this restart is captured before stop, so that same object can be
        // checked afterwards.
        Socket connecting = socket(detail);
        screen.stop();
        // One second gives that socket time to connect if stop had not ended it.
        Thread.sleep(1000);
        assertFalse(connecting.connected());
        screen.destroy();
    }

    @Test
    public void leavingThePoolFiguresClosesTheirFeed() throws Exception {
        FeedServer feed = AppRunner.server().feed;
        // A snapshot of the existing connections lets the check below look only at ones opened by
        // this screen.
        Set<WebSocket> before = new HashSet<>(feed.getConnections());
        Robolectric.buildActivity(PoolStatsActivity.class, new Intent()).create().start().resume().pause().stop().destroy();
        Thread.sleep(1000);
        // A feed closed while the server answers its handshake may stay listed there, with its channel closed.
        assertTrue(AppRunner.await(() -> {
            for (WebSocket connection : feed.getConnections())
                if (!before.contains(connection) && ((WebSocketImpl) connection).getChannel().isOpen())
                    return false;
            return true;
        }));
    }
}
