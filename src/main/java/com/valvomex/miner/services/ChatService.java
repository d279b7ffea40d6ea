/*
 * Runs a bound, sticky Android service that owns one Socket.IO connection to the chat server and
 * passes its traffic to the app through RxJava subjects. Each connect starts session
 * authentication with the stored token. A successful reply stores the user info, publishes it and
 * then fetches the room list. Server pushes arrive on one remote event and are routed by their
 * type field. They are republished as messages or SocketEvent objects, and some of them also
 * update the stored user info. Request methods send only while connected and otherwise do nothing.
 */
package com.valvomex.miner.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.SocketActions;
import com.valvomex.miner.models.MessageItem;
import com.valvomex.miner.models.RoomItem;
import com.valvomex.miner.models.SocketEvent;
import com.valvomex.miner.models.UserSettings;
import com.valvomex.miner.utils.ChatUtils;
import com.valvomex.miner.views.ChatUserInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatService extends Service implements SocketActions {

    /**
     * Returned from onBind, so bound clients reach this instance through getService.
     */
    private final IBinder binder = new ChatBinder();
    /**
     * Null until createSocket succeeds; it stays null if the server URL fails to parse.
     */
    private Socket socket;
    /**
     * PublishSubjects deliver only items emitted after a subscriber joins, so earlier messages,
     * auth results and room lists are not replayed.
     */
    private PublishSubject<MessageItem> onNewMessage;
    private PublishSubject<SocketEvent> onOthersEvents;
    private PublishSubject<ChatUserInfo> onUserAuth;
    private PublishSubject<List<RoomItem>> onGotRooms;
    /**
     * Null until the first authentication reply. Before then, the mute and ban handlers throw
     * inside their try block and do not publish.
     */
    private ChatUserInfo userInfo;
    /**
     * Starts as "en" and changes when a join is acknowledged or when setSelectedChannelId is
     * called. It filters flush events and decides whether channel subscriptions are granted.
     */
    private String selectedChannelId = "en";

    @Override
    public void onCreate() {
        // On API 26 and later the service calls startForeground with a blank notification on
        // channel "2" under id 2; onStartCommand repeats this on each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "2")
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(2, notification);
        }
        // The subjects are created before createSocket because the socket listeners publish into
        // them.
        onNewMessage = PublishSubject.create();
        onUserAuth = PublishSubject.create();
        onGotRooms = PublishSubject.create();
        onOthersEvents = PublishSubject.create();
        createSocket();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "2")
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(2, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // builds a new socket.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnectSocket();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ChatBinder extends Binder {
        public ChatService getService() {
            // здесь можете предоставить интерфейс для взаимодействия с классом Service
            return ChatService.this;
        }
    }

    /**
     * Creates the socket lazily if an earlier attempt left it null. If it is already connected,
     * authentication runs at once. Otherwise connect() is called, and authentication runs from the
     * connect listener once the connection opens.
     */
    public void startSocket() {
        if (socket == null) {
            Log.d("MIINE", "create socket");
            createSocket();
        }
        if (socket.connected()) {
            authUser();
        } else {
            socket.connect();
        }
    }

    private void disconnectSocket() {
        // A socket still connecting or reconnecting is closed too, so it does not connect later.
        if (socket != null) {
            Log.d("MIINE", "disc socket");
            socket.off(Socket.EVENT_CONNECT);
            socket.off(REMOTE);
            socket.disconnect();
        }
    }

    /**
     * Builds the socket with port 4250 and the TRANSPORT setting from SocketActions, reading the
     * server URL from the miner.chat system property with a built-in default. Listeners are
     * attached here, but nothing connects until startSocket.
     */
    private void createSocket() {
        try {
            IO.Options opt = new IO.Options();
            opt.port = 4250;
            opt.transports = TRANSPORT;

            socket = IO.socket(System.getProperty("miner.chat", "https://chat.pool.example"), opt);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // Each connect event authenticates again, which refreshes userInfo and the
                    // room list.
                    authUser();
                }
            }).on(REMOTE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.d("MIINE", "event has came service");
                        JSONArray resp = new JSONArray();
                        // The payload may be a single object or an array; a lone object is wrapped
                        // so that both shapes are read the same way.
                        if (args[0] instanceof JSONObject) {
                            resp.put(args[0]);
                        } else {
                            resp = (JSONArray) args[0];
                        }

                        String type;
                        // A one-element array carries its type in that element; a longer one, such
                        // as [data, meta], carries it at index 1. Most handlers below read their
                        // data from index 0, while the ban handler reads index 1.
                        if (resp.length() == 1) {
                            type = resp.getJSONObject(0).getString("type");
                        } else {
                            type = resp.getJSONObject(1).getString("type");
                        }
                        // Types not listed here are ignored; any parse error is printed and the
                        // event is dropped.
                        switch (type) {
                            case PUBLISH_MESSAGE:
                                // Parses the raw first argument again as an object and passes the
                                // stored user name, so userInfo must be set before messages
                                // arrive.
                                onNewMessage.onNext(ChatUtils.parseMessage(new JSONObject(args[0].toString()), userInfo.getName()));
                                break;
                            case FLUSH_MESSAGES_OK:
                                processFlushMessages(resp.getJSONObject(0));
                                break;
                            case DELETE_MESSAGE_OK:
                                processDeleteMessage(resp.getJSONObject(0));
                                break;
                            case MUTE_USER_APPLIED:
                                processMuteUser(resp.getJSONObject(0));
                                break;
                            case UNMUTE_USER_APPLIED:
                                processUnMuteUser();
                                break;
                            case BAN_USER_APPLIED:
                                processBanUser(resp.getJSONObject(1));
                                break;
                            case UNBAN_USER_APPLIED:
                                processUnBanUser();
                                break;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (URISyntaxException ex) {
            Log.d("MIINE", "conn err");
            ex.printStackTrace();
        }
    }

    /**
     * Publishes a flush only when its payload names the selected channel; an object without a
     * payload publishes nothing.
     */
    private void processFlushMessages(JSONObject obj) {
        SocketEvent event = new SocketEvent();

        if (obj.has("payload")) {
            try {
                JSONObject pl = obj.getJSONObject("payload");
                event.setArg(pl.getString("channelId"));
                event.setName(FLUSH_MESSAGES_OK);

                if (selectedChannelId.equals(pl.getString("channelId")))
                    onOthersEvents.onNext(event);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike flush, a delete is published whatever channel is selected, with the message id as its
     * argument.
     */
    private void processDeleteMessage(JSONObject obj) {
        SocketEvent event = new SocketEvent();

        try {
            event.setArg(obj.getString("messageId"));
            event.setName(DELETE_MESSAGE_OK);
            Log.d("MIINE", "processDeleteMessage service");
            onOthersEvents.onNext(event);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processMuteUser(JSONObject obj) {
        SocketEvent event = new SocketEvent();

        try {
            event.setArg(obj.getLong("timestamp"));
            event.setName(MUTE_USER_APPLIED);
            // The mute expiry is stored on userInfo as well as published, so getUserInfo()
            // reflects it. Unmute resets it to 0. Ban stores its expiry the same way; unban only
            // publishes, and the re-auth it triggers refreshes userInfo.
            userInfo.setMute(obj.getLong("timestamp"));
            onOthersEvents.onNext(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processUnMuteUser() {
        SocketEvent event = new SocketEvent();

        try {
            event.setName(UNMUTE_USER_APPLIED);
            userInfo.setMute(0L);
            onOthersEvents.onNext(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the ban expiry on userInfo and publishes it as a Long argument.
     */
    private void processBanUser(JSONObject obj) {
        SocketEvent event = new SocketEvent();

        try {
            event.setArg(obj.getLong("timestamp"));
            event.setName(BAN_USER_APPLIED);
            userInfo.setBan(obj.getLong("timestamp"));
            onOthersEvents.onNext(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processUnBanUser() {
        SocketEvent event = new SocketEvent();

        try {
            event.setName(UNBAN_USER_APPLIED);
            onOthersEvents.onNext(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the channel list. The ack's second argument is an array of pairs, and each pair
     * becomes a RoomItem with its second element passed first, so ["en","English"] becomes
     * RoomItem("English","en"). On a parse error the rooms read so far are still published. When
     * disconnected, no request is sent and subscribers hear nothing.
     */
    public void getChatRooms() {
        if (socket.connected()) {
            socket.emit(FETCH_CHANNELS, (Ack) args -> {
                List<RoomItem> chats = new ArrayList<>();
                JSONArray resp;
                try {
                    resp = new JSONArray(args[1].toString());
                    for (int i = 0; i < resp.length(); i++) {
                        JSONArray obj = resp.getJSONArray(i);
                        chats.add(new RoomItem(obj.get(1).toString(), obj.get(0).toString()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                onGotRooms.onNext(chats);

            });
        }

    }

    private void authUser() {
        Log.d("MIINE", "user auth");
        if (socket.connected()) {
            // Reads the saved token on each call, so a changed token is used at the next connect.
            UserSettings settings = DBHelper.getUserSettings(false);
            String token = settings.getToken();
            socket.emit(AUTH_SESSION, token, (Ack) args -> {
                JSONObject resp;
                try {
                    // The reply object in the second ack argument must hold messageLimit,
                    // userName, muteExpiresOn and banExpiresOn; a missing key lands in the catch
                    // below.
                    resp = new JSONObject(args[1].toString());
                    ChatUserInfo info = new ChatUserInfo();
                    info.setLimit(resp.getInt("messageLimit"));
                    info.setName(resp.getString("userName"));
                    info.setMute(resp.getLong("muteExpiresOn"));
                    info.setBan(resp.getLong("banExpiresOn"));
                    userInfo = info;
                    onUserAuth.onNext(info);
                    Log.d("MIINE", "get rooms");
                    // Rooms are fetched only after a successful authentication.
                    getChatRooms();
                } catch (Exception ex) {
                    // On failure, subscribers still receive an empty ChatUserInfo, so they get a
                    // reply either way; rooms are not fetched.
                    userInfo = new ChatUserInfo();
                    onUserAuth.onNext(userInfo);
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * When disconnected, nothing is sent and the callback is never invoked; the same holds for the
     * feed requests below.
     */
    public void sendMessage(String channelId, String text, Ack callback) {
        //params: channelId, msg
        if (socket.connected()) {
            socket.emit(POST_MESSAGE, channelId, text, callback);
        }
    }

    public void joinChannel(String channelId) {
        //params: channelId
        if (socket.connected()) {
            socket.emit(JOIN_CHANNEL, channelId, (Ack) args -> {
                try {
                    // The selected channel changes only when the server acknowledges the join;
                    // flush filtering and new subscriptions follow it from then on.
                    selectedChannelId = channelId;
                    Integer.valueOf(args[0].toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    public void getMessages(String channelId, Ack callback) {
        //params: channelId
        if (socket.connected()) {
            socket.emit(LOAD_FEED, channelId, callback);
        }
    }

    /**
     * Sends LOAD_PREV_FEED with lastMessageId as the point to load from.
     */
    public void getMessages(String channelId, long lastMessageId, Ack callback) {
        //params: channelId, lastMessageId
        if (socket.connected()) {
            socket.emit(LOAD_PREV_FEED, channelId, lastMessageId, callback);
        }
    }

    //events
    public Disposable subscribeNewMessage(Consumer<MessageItem> obs, String channelId) {
        // Returns null instead of a Disposable when channelId is not the selected channel, so
        // callers must check for null. Delivery is moved to the Android main thread.
        return selectedChannelId.equals(channelId) ? onNewMessage.observeOn(AndroidSchedulers.mainThread()).subscribe(obs) : null;
    }

    public Disposable subscribeOthersEvents(Consumer<SocketEvent> obs, String channelId) {
        return selectedChannelId.equals(channelId) ? onOthersEvents.observeOn(AndroidSchedulers.mainThread()).subscribe(obs) : null;
    }

    /**
     * Unlike the two channel subscriptions, this sets no scheduler, so consumers run on the socket
     * callback thread that publishes.
     */
    public Disposable subscribeUserAuth(Consumer<ChatUserInfo> obs) {
        return onUserAuth.subscribe(obs);
    }

    public Disposable subscribeGetRooms(Consumer<List<RoomItem>> obs) {
        return onGotRooms.subscribe(obs);
    }

    public ChatUserInfo getUserInfo() {
        return userInfo;
    }

    public String getSelectedChannelId() {
        return selectedChannelId;
    }

    /**
     * Changes the local filter only; the server is not told.
     */
    public void setSelectedChannelId(String id) {
        selectedChannelId = id;
    }
}
