package com.valvomex.miner;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Locale;

/**
 * Runs every second while a session is requested. It pauses the miner when the battery or network
 * settings forbid mining and resumes it when they allow it again, refreshes the notification text
 * and tells the status handler to re-read the figures.
 */
class StatusUpdateTask implements Runnable {
    static final int UPDATE_INTERVAL = 1000;

    private final MinerService service;

    StatusUpdateTask(MinerService service) {
        this.service = service;
    }

    /**
     * On charger anything goes. On battery mining needs mineOnBattery, and at or below
     * lowBatteryLevel also mineOnLowBattery. Without Wi-Fi it needs mineOnMobile.
     */
    private boolean isMiningAllowed() {
        boolean pluggedIn = MinerService.isPluggedIn(service);
        boolean batteryAllowed = pluggedIn || service.mineOnBattery
                && (service.mineOnLowBattery || MinerService.getBatteryLevel(service) > service.lowBatteryLevel);
        return batteryAllowed && (service.mineOnMobile || MinerService.isNetworkConnected(service));
    }

    @Override
    public void run() {
        if (isMiningAllowed()) {
            if (service.miner == null && !service.restarting)
                service.startTask.run();
        } else if (service.miner != null && service.minerThread != null) {
            // Pause: the count is kept for the next start, and stopTask finishes up.
            service.lastHashCount = service.miner.getHashCount();
            service.minerThread.interrupt();
        }

        if (service.notificationBuilder != null) {
            service.notificationBuilder.setContentText(service.miner != null
                    ? String.format(Locale.US, "%.2f H/s", service.getHashRate()) : "Waiting");
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(1, service.notificationBuilder.getNotification());
        }

        if (service.statusHandler != null)
            service.statusHandler.sendEmptyMessage(0);

        service.handler.removeCallbacks(this);
        service.handler.postDelayed(this, UPDATE_INTERVAL);
    }
}
