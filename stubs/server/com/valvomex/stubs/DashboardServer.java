/*
 * Stand-in for the pool's dashboard socket.io server (namespace and path /sioweb). A client sends
 * "auth" with its token; from then on it gets its account's balances, mining stats and profile
 * every second, and its workers once it has sent "workers.statuses" "subscribe", all from the
 * account's wallet (WalletApi). An unknown token gets an error; an empty one (mining-only mode)
 * is let in and gets nothing.
 */
package com.valvomex.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DashboardServer {

    private final StandInServer server;
    private SocketIOServer io;
    private SocketIONamespace namespace;
    private ScheduledExecutorService timer;
    /** The port it listens on, 127.0.0.1. */
    int port;

    DashboardServer(StandInServer server) {
        this.server = server;
    }

    void start() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext("/sioweb");
        io = new SocketIOServer(config);
        namespace = io.addNamespace("/sioweb");
        namespace.addEventListener("auth", String.class, (client, token, ack) -> {
            StandInServer.Account account = server.byToken(token);
            if (account == null && !token.isEmpty()) {
                ack.sendAckData(new JSONObject().put("error", "Unauthorized").toString());
                return;
            }
            if (account != null)
                client.set("email", account.email);
            ack.sendAckData(new JSONObject().put("email", account == null ? "" : account.email).toString());
            push(client);
        });
        namespace.addEventListener("workers.statuses", String.class, (client, what, ack) -> client.set("workers", what));
        io.start();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            for (SocketIOClient client : namespace.getAllClients())
                push(client);
        }, 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        if (timer != null)
            timer.shutdownNow();
        if (io != null)
            io.stop();
    }

    /** Sends the signed-in client its account's state. */
    private void push(SocketIOClient client) {
        StandInServer.Account account = client.has("email") ? server.accounts.get((String) client.get("email")) : null;
        if (account == null)
            return;
        try {
            WalletApi.Wallet w = server.wallet.of(account);
            client.sendEvent("channel:user.balance", server.wallet.balances(w).toString());
            client.sendEvent("channel:mining.stats.changes", server.wallet.stats(w, System.currentTimeMillis() / 1000).toString());
            client.sendEvent("channel:user.profile", new JSONObject()
                    .put("totp", new JSONObject().put("state", account.totp.isEmpty() ? "disabled" : "enabled"))
                    .put("verified", w.verified).put("verifyEmailSent", w.emailVerif).toString());
            if ("subscribe".equals(client.get("workers"))) {
                JSONObject workers = new JSONObject();
                for (Map.Entry<String, double[]> e : w.mining.entrySet())
                    workers.put(e.getKey(), new JSONObject().put("hashrate", e.getValue()[0]).put("minersCount", (int) e.getValue()[1]));
                client.sendEvent("workers.statuses", workers.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
