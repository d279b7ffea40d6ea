package com.valvomex.miner;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.valvomex.miner.services.ChatService;

/**
 * Holds the application context for code without one, and keeps ChatService started and bound
 * for the chat screens. The binder is null until the service is connected.
 */
public class MinerApplication extends Application {

    private static final String CHAT_CHANNEL_ID = "2";

    private static Context context;
    private static ChatService.ChatBinder chatBinder;

    private final ServiceConnection chatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatBinder = (ChatService.ChatBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatBinder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // ChatService posts its foreground notification on channel "2" from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHAT_CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, ChatService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, chatConnection, BIND_AUTO_CREATE);
    }

    public static Context getAppContext() {
        return context;
    }

    public static ChatService.ChatBinder getChatBinder() {
        return chatBinder;
    }
}
