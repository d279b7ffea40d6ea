package com.valvomex.miner;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valvomex.miner.models.CurrencyModel;
import com.valvomex.stubs.PoolServer;
import com.valvomex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local miner: MinerService bound by a caller and mining against the pool stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiningTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> statuses = new CopyOnWriteArrayList<>();
    int updates;
    StandInServer server;
    PoolServer pool;
    StandInServer.Account account;
    MinerService service;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        pool = server.pool;
        account = server.addAccount("miner" + System.nanoTime() + "@example.com", "secret");
        battery(true, 80);
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        if (service == null)
            return;
        Thread thread = service.minerThread;
        service.stopMining();
        if (thread != null)
            thread.join(10000);
        AppRunner.idle(0);
    }

    void battery(boolean plugged, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged ? 1 : 0)
                .putExtra("level", level).putExtra("scale", 100));
    }

    void wifi(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Opens the root Welcome, which reloads the pool configuration, then binds the service. */
    MinerService bind() throws Exception {
        AppRunner.start(WelcomeActivity.class, new Intent());
        assertTrue(AppRunner.await(() -> CurrencyModel.instance.byCode("mro") != null
                && CurrencyModel.instance.byCode("mro").port == server.poolPort));
        IBinder binder = Robolectric.buildService(MinerService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MinerService.class), binder);
        final MinerService[] bound = new MinerService[1];
        app.bindService(new Intent(app, MinerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                bound[0] = ((MinerBinder) b).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppRunner.idle(0);
        bound[0].setListener(statuses::add);
        bound[0].setHandler(new Handler(Looper.getMainLooper(), message -> ++updates > 0));
        return bound[0];
    }

    MinerService mine(boolean onBattery, boolean onLowBattery, boolean onMobile) throws Exception {
        service = bind();
        service.startMining(account.email, 1, account.token, "secret", 20, onBattery, onLowBattery, onMobile);
        int shares = pool.accepted.size();
        assertTrue(AppRunner.await(() -> pool.accepted.size() > shares));
        return service;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    static byte[] longHash(byte[] in) {
        byte[] out = new byte[32];
        Miner.longHash(in, out);
        return out;
    }

    @Test
    public void boundServiceMinesSharesOfTheTrueHashAndTakesPushedJobs() throws Exception {
        mine(true, false, false);
        assertTrue(AppRunner.await(() -> pool.accepted.size() >= 3 && service.getHashRate() > 0));
        assertTrue(service.isMining() && service.getHashCount() > 0 && service.getElapsedTime() > 0);
        assertEquals(account.email, pool.logins.get(pool.logins.size() - 1));
        assertEquals(app.getString(R.string.miningStarted), statuses.get(0));
        assertTrue(updates > 0);

        PoolServer.Share share = pool.accepted.get(pool.accepted.size() - 1);
        byte[] blob = NativeTest.hex(share.blob);
        System.arraycopy(NativeTest.hex(share.nonce), 0, blob, 39, 4);
        assertEquals(share.result, hex(longHash(blob)));

        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notificationTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" H/s"));

        pool.pushJob();
        int shares = pool.accepted.size();
        assertTrue(AppRunner.await(() -> pool.accepted.size() > shares));
        assertNotEquals(share.jobId, pool.accepted.get(pool.accepted.size() - 1).jobId);
    }

    @Test
    public void lostConnectionReconnectsRestartTakesNewSettingsAndStopEndsTheService() throws Exception {
        mine(true, false, false);
        int logins = pool.logins.size();
        pool.dropConnections();
        String lost = app.getString(R.string.miningStopped) + " " + app.getString(R.string.networkProblem);
        assertTrue(AppRunner.await(() -> pool.logins.size() > logins && pool.connectionCount() == 1 && statuses.contains(lost)));

        StandInServer.Account other = server.addAccount("other" + System.nanoTime() + "@example.com", "secret");
        service.restartMiner(other.email, 2, other.token);
        int shares = pool.accepted.size();
        // The second worker starts its nonces at 1000000.
        assertTrue(AppRunner.await(() -> {
            for (PoolServer.Share s : pool.accepted.subList(shares, pool.accepted.size()))
                if (Integer.reverseBytes((int) Long.parseLong(s.nonce, 16)) >= 1000000)
                    return true;
            return false;
        }));
        assertEquals(other.email, pool.logins.get(pool.logins.size() - 1));
        assertEquals(other.token, service.getToken());

        service.stopMining();
        assertTrue(AppRunner.await(() -> shadowOf(service).isStoppedBySelf() && pool.connectionCount() == 0));
        assertFalse(service.isMining());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.miningStopped), statuses.get(statuses.size() - 1));
    }

    @Test
    public void fifteenFailedConnectsEndWithNetworkProblem() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        Thread thread = new Thread(new Miner(app, new Handler(Looper.getMainLooper()), "127.0.0.1", closed.getLocalPort(),
                account.email, 1, statuses::add, 0));
        thread.start();
        // 14 waits of 3 s between the 15 connects
        thread.join(60000);
        assertFalse(thread.isAlive());
        AppRunner.idle(0);
        assertEquals(Collections.singletonList(app.getString(R.string.networkProblem)), statuses);
    }

    @Test
    public void aRefusedLoginIsRetriedAndNotReportedAsMining() throws Exception {
        Thread thread = new Thread(new Miner(app, new Handler(Looper.getMainLooper()), "127.0.0.1", server.poolPort,
                "nobody@example.com", 1, statuses::add, 0));
        thread.start();
        Thread.sleep(1000);
        thread.interrupt();
        thread.join(10000);
        AppRunner.idle(0);
        assertEquals(Collections.emptyList(), statuses);
    }

    @Test
    public void batteryAndWifiPauseAndResumeMining() throws Exception {
        mine(false, false, false);
        Object[][] steps = {{false, 80, true, "battery"}, {false, 10, true, "lowBattery"}, {true, 80, false, "mobile"}};
        for (Object[] step : steps) {
            battery((Boolean) step[0], (Integer) step[1]);
            wifi((Boolean) step[2]);
            assertTrue(AppRunner.await(() -> service.miner == null && pool.connectionCount() == 0));
            assertTrue(service.isMining());
            int count = service.lastHashCount;
            int logins = pool.logins.size();
            if (step[3].equals("battery"))
                service.setMineOnBattery(true);
            else if (step[3].equals("lowBattery"))
                service.setMineOnLowBattery(true);
            else
                service.setMineOnMobile(true);
            assertTrue(AppRunner.await(() -> pool.logins.size() > logins && service.miner != null));
            // The count goes on from where the pause left it.
            assertTrue(service.getHashCount() >= count);
        }
    }

    @Test
    public void longHashIsTheCryptoNightSlowHash() {
        assertEquals("2f8e3df40bd11f9ac90c743ca8e32bb391da4fb98612aa3b6cdc639ee00b31f5",
                hex(longHash("de omnibus dubitandum".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("722fa8ccd594d40e4a41f3822734304c8d5eff7e1b528408e2229da38ba553c4",
                hex(longHash("abundans cautela non nocet".getBytes(StandardCharsets.US_ASCII))));
    }
}
