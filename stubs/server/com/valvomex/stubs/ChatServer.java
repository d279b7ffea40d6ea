/*
 * Stand-in for the pool's chat server: a socket.io 2 server (netty-socketio) that knows the
 * accounts by their session token, keeps the rooms and their messages in memory, answers each
 * event with (status, data) from that state, pushes new messages to the room's other sockets on
 * "s19", and applies moderation (delete, flush, mute, ban) through its own methods.
 */
package com.valvomex.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {

    /** How many messages one feed page holds. */
    public static final int PAGE = 20;
    public static final int MESSAGE_LIMIT = 200;

    /** Room code to name, in the order the rooms are listed. */
    public final Map<String, String> rooms = new LinkedHashMap<>();
    /** Each room's messages, oldest first: [id, sender, userType, text]. */
    public final Map<String, List<List<Object>>> messages = new ConcurrentHashMap<>();
    /** Mute and ban expiry (epoch ms) by account token. */
    public final Map<String, long[]> sanctions = new ConcurrentHashMap<>();
    /** The account and the joined room of each signed-in socket. */
    final Map<SocketIOClient, StandInServer.Account> users = new ConcurrentHashMap<>();
    public final Map<SocketIOClient, String> joined = new ConcurrentHashMap<>();
    private final StandInServer accounts;
    private SocketIOServer io;
    private int port;
    private int lastId = 1000;

    ChatServer(StandInServer accounts) {
        this.accounts = accounts;
        for (String[] room : new String[][]{{"en", "English"}, {"ru", "Russian"}, {"de", "Deutsch"}}) {
            rooms.put(room[0], room[1]);
            messages.put(room[0], Collections.synchronizedList(new ArrayList<>()));
        }
    }

    /** The chat name of an account: its e-mail before the '@'. */
    public static String name(StandInServer.Account account) {
        return account.email.split("@")[0];
    }

    void start() throws java.io.IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        io = new SocketIOServer(config);
        io.addDisconnectListener(client -> {
            users.remove(client);
            joined.remove(client);
        });
        io.addEventListener("s24", String.class, (client, token, ack) -> {
            StandInServer.Account account = accounts.byToken(token);
            if (account == null) {
                ack.sendAckData("unauthorized");
                return;
            }
            users.put(client, account);
            long[] s = sanction(account);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("messageLimit", MESSAGE_LIMIT);
            info.put("userName", name(account));
            info.put("muteExpiresOn", s[0]);
            info.put("banExpiresOn", s[1]);
            ack.sendAckData(null, info);
        });
        io.addEventListener("s35", Object.class, (client, none, ack) -> {
            if (!users.containsKey(client)) {
                ack.sendAckData("unauthorized");
                return;
            }
            List<List<String>> list = new ArrayList<>();
            for (Map.Entry<String, String> room : rooms.entrySet())
                list.add(Arrays.asList(room.getKey(), room.getValue()));
            ack.sendAckData(null, list);
        });
        io.addEventListener("s32", String.class, (client, room, ack) -> {
            String old = joined.put(client, room);
            if (old != null)
                client.leaveRoom(old);
            client.joinRoom(room);
            ack.sendAckData(0);
        });
        io.addEventListener("s30", String.class, (client, room, ack) -> ack.sendAckData(null, page(room, Long.MAX_VALUE)));
        io.addMultiTypeEventListener("s15", (client, args, ack) ->
                ack.sendAckData(null, page(args.get(0), ((Number) args.get(1)).longValue())), String.class, Long.class);
        io.addMultiTypeEventListener("s47", (client, args, ack) -> {
            StandInServer.Account account = users.get(client);
            String text = args.get(1);
            if (account == null || !canWrite(account) || text.length() > MESSAGE_LIMIT) {
                ack.sendAckData("refused");
                return;
            }
            ack.sendAckData(null, post(account, args.get(0), text, client));
        }, String.class, String.class);
        io.start();
    }

    void stop() {
        if (io != null)
            io.stop();
    }

    /** The address that the app's chat socket connects to. */
    String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Up to PAGE messages of the room older than beforeId, oldest first. */
    List<List<Object>> page(String room, long beforeId) {
        List<List<Object>> older = new ArrayList<>();
        synchronized (messages.get(room)) {
            for (List<Object> m : messages.get(room))
                if (((Number) m.get(0)).longValue() < beforeId)
                    older.add(m);
        }
        return new ArrayList<>(older.subList(Math.max(0, older.size() - PAGE), older.size()));
    }

    /** Stores a message from the account and pushes it to the room's sockets except the sender's. */
    public synchronized List<Object> post(StandInServer.Account account, String room, String text, SocketIOClient sender) {
        List<Object> message = Arrays.asList(++lastId, name(account), 0, text);
        messages.get(room).add(message);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("type", "s49");
        push.put("payload", message);
        for (SocketIOClient client : io.getRoomOperations(room).getClients())
            if (client != sender)
                client.sendEvent("s19", push);
        return message;
    }

    /** Deletes a message and tells its room. */
    public void delete(String room, long id) {
        messages.get(room).removeIf(m -> ((Number) m.get(0)).longValue() == id);
        io.getRoomOperations(room).sendEvent("s19", event("s45", "messageId", id));
    }

    /** Empties a room and tells its sockets. */
    public void flush(String room) {
        messages.get(room).clear();
        io.getRoomOperations(room).sendEvent("s19", event("s29", "payload", Collections.singletonMap("channelId", room)));
    }

    /** Mutes the account until the time given (epoch ms), or unmutes it with 0. */
    public void mute(StandInServer.Account account, long until) {
        sanction(account)[0] = until;
        toUser(account, until > 0 ? event("s8", "timestamp", until) : event("s10", null, null));
    }

    /** Bans the account until the time given (epoch ms), or lifts the ban with 0. */
    public void ban(StandInServer.Account account, long until) {
        sanction(account)[1] = until;
        Map<String, Object> ban = event("s12", "timestamp", until);
        toUser(account, until > 0 ? Arrays.asList(ban, ban) : event("s14", null, null));
    }

    private boolean canWrite(StandInServer.Account account) {
        long[] s = sanction(account);
        return s[0] <= System.currentTimeMillis() && s[1] <= System.currentTimeMillis();
    }

    private long[] sanction(StandInServer.Account account) {
        return sanctions.computeIfAbsent(account.token, t -> new long[2]);
    }

    private void toUser(StandInServer.Account account, Object push) {
        for (Map.Entry<SocketIOClient, StandInServer.Account> user : users.entrySet())
            if (user.getValue() == account)
                user.getKey().sendEvent("s19", push);
    }

    private static Map<String, Object> event(String type, String key, Object value) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        if (key != null)
            event.put(key, value);
        return event;
    }
}
