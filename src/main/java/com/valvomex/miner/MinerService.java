/*
 * Foreground service that holds the mining settings and reports progress from a Miner. startMining
 * stores the settings and shows the foreground notification, but only when password and miner are
 * both null. stopMining clears password and then either interrupts the miner thread or tears the
 * service down at once. A non-null password marks a requested session, and restarting marks a
 * settings change carried out by interrupting the thread. The static helpers read battery and
 * Wi-Fi state from sticky broadcasts and system services.
 */
package com.valvomex.miner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class MinerService extends Service {

    static {
        System.loadLibrary("miner");
    }

    Handler handler;
    public final int startMode = 0;
    Thread minerThread;
    MiningListener listener;
    Miner miner;
    String
        login,
        password,
        token;
    int threadCount;
    Notification.Builder notificationBuilder;

    final short reconnectDelay=2000;
    boolean restarting=false;

    /**
     * lastHashCount keeps the count from the last stopped miner; resetHashCount and restartMiner
     * set it back to 0.
     */
    int lastHashCount=0,lowBatteryLevel;
    boolean mineOnBattery,mineOnLowBattery, mineOnMobile;

    final Runnable
            startTask = new StartMiningTask(this),
            stopTask = new StopMiningTask(this);

    Handler statusHandler = null;
    final Runnable updateTask = new StatusUpdateTask(this);

    static boolean isPluggedIn(Context context)
    {
        // Registering a null receiver registers nothing and just returns the current sticky
        // battery intent.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int plugged = intent.getIntExtra("plugged", -1);
        // Only AC and USB count as plugged. Any other value, including the -1 default, does not.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static int getProcessorCoreCount() {
        return getProcessorCoreCountNative();
    }

    static native int getProcessorCoreCountNative();

    static int getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        // Converts to a percentage with integer division: level 45 at scale 50 gives 90.
        return level * 100 / scale;
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts, so a connection over mobile data alone reports false.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    public MinerService() {
    }

    public void resetHashCount() {
        lastHashCount = 0;
    }
    public void setHandler(Handler handler) {
        statusHandler = handler;
    }
    public void setListener(MiningListener miningListener) {
        listener = miningListener;
    }

    // restart mining if settings has been changed
    public void restartMiner(String newLogin, int newThreadCount, String newToken){
        // Needs an active session, a miner and its thread; otherwise the call does nothing and the
        // new settings are dropped.
        if (password != null && miner!= null && minerThread!= null){
            restarting = true;

            login = newLogin;
            threadCount = newThreadCount;
            token = newToken;
            lastHashCount = 0;

            // Interrupting ends the miner thread's loop. restarting stays true so this stop can be
            // told apart from stopMining, which sets the flag to false.
            minerThread.interrupt();
        }
    }

    // store settings, start the foreground notification and the update task
    public void startMining(String newLogin, int newThreadCount, String newToken,
                            String newPassword, int newLowBatteryLevel,boolean newMineOnBattery,boolean newMineOnLowBattery,boolean newMineOnMobile) {

        // if not mining
        if (password == null && miner == null) {
            login = newLogin;
            threadCount = newThreadCount;
            token = newToken;
            password = newPassword;
            lowBatteryLevel = newLowBatteryLevel;
            mineOnBattery = newMineOnBattery;
            mineOnLowBattery = newMineOnLowBattery;
            mineOnMobile = newMineOnMobile;

            notificationBuilder = new Notification.Builder(this);
            // From Android 8 on, a foreground notification without a channel is rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("miner", getString(R.string.notificationTitle), NotificationManager.IMPORTANCE_LOW));
                notificationBuilder.setChannelId("miner");
            }
            Intent intent = new Intent(this, MainActivity.class);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            notificationBuilder.setContentText("Waiting");
            notificationBuilder.setContentTitle(getString(R.string.notificationTitle));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_group_2);
            // Starting itself keeps the service alive after clients unbind, and startForeground
            // then shows the notification with id 1.
            startService(new Intent(this, MinerService.class));
            startForeground(1, notificationBuilder.getNotification());
            // Runs the first status update at once on the calling thread.
            updateTask.run();

        }
    }

    public void setMineOnBattery(boolean value) {
        mineOnBattery = value;
    }
    public void setMineOnLowBattery(boolean value) {
        mineOnLowBattery = value;
    }
    public void setMineOnMobile(boolean value) {
        mineOnMobile = value;
    }

    public boolean isMining() {
        // Still true after stopMining for as long as the miner object remains set.
        return password != null || miner != null;
    }

    // kill all tasks
    public void stopMining() {
        Intent intent = new Intent();
        intent.setAction("stopped");
        String data= "stopped pressed";

        restarting=false;

        // if still mining
        if (password != null)
        {
            data+="; login !=null";

            // kill tasks
            password = null;
            // Removes status updates already posted to handler, so none of them run after the
            // stop.
            handler.removeCallbacks(updateTask);
            if (miner != null) {
                data+="; miner != null";
                // The count is kept before the interrupt so getHashCount-style reporting can
                // continue from lastHashCount.
                lastHashCount = miner.getHashCount();
                minerThread.interrupt();
            } else {
                data+="; mine == null";
                // With no miner to wait for, the notification and the service are removed
                // immediately.
                notificationBuilder = null;
                stopForeground(true);
                stopSelf();
            }
        }

        // data lists which branches ran, for example "stopped pressed; login !=null; miner !=
        // null".
        intent.putExtra("data", data);

        sendBroadcast(intent);
    }

    public String getToken() {
        return token;
    }

    public long getElapsedTime() {
        // Each of these getters returns 0 while no miner exists.
        return miner != null ? miner.elapsed() : 0;
    }
    public int getHashCount() {
        return miner != null ? miner.getHashCount() : 0;
    }
    public float getHashRate() {
        return miner != null ? miner.getHashRate() : 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MinerBinder that wraps this service.
        return new MinerBinder(this);
    }

    @Override
    public void onCreate() {
        this.handler = new Handler();
        this.password = null;
        this.miner = null;
    }

    @Override
    public void onDestroy() {
        // Applies the same teardown as an explicit stop when the system destroys the service.
        this.stopMining();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

}
