/*
 * Stand-in for the websocket feed (miner.feed) that the calculator and the pool statistics read.
 * Messages both ways are JSON arrays [channel, payload]: [0,"index"] asks for the coin
 * definitions, [1,"sub"] for the prices, [2,"sub"] for the pool's hash rates and workers. Every
 * answer is computed from the pool's coins.
 */
package com.valvomex.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

public class FeedServer extends WebSocketServer {

    private final PoolStatusServer pool;
    private final CountDownLatch started = new CountDownLatch(1);

    public FeedServer(PoolStatusServer pool) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.pool = pool;
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONArray request = new JSONArray(message);
            int channel = request.getInt(0);
            JSONObject payload = new JSONObject();
            if (channel == 0 && request.getString(1).equals("index")) {
                JSONArray defs = new JSONArray();
                for (PoolStatusServer.Coin coin : pool.coins.values())
                    // The definitions name the coins by ticker (xmr, xdn), the other channels by server code.
                    defs.put(new JSONObject().put("name", coin.code.replace("mro", "xmr").replace("duck", "xdn"))
                            .put("precision", coin.precision).put("pplnsFee", coin.fee));
                payload.put("ccsDefinitions", defs);
            } else if (channel == 1 && request.getString(1).equals("sub")) {
                for (PoolStatusServer.Coin coin : pool.coins.values())
                    payload.put(coin.code, new JSONArray().put(String.valueOf(coin.btc)).put(String.valueOf(coin.eur)).put(String.valueOf(coin.usd)));
            } else if (channel == 2 && request.getString(1).equals("sub")) {
                for (PoolStatusServer.Coin coin : pool.coins.values())
                    payload.put(coin.code, new JSONArray().put(coin.poolRates.get(coin.poolRates.size() - 1))
                            .put(coin.workers).put(new JSONArray(coin.poolRates)));
            } else {
                return;
            }
            conn.send(new JSONArray().put(channel).put(payload).toString());
        } catch (Exception e) {
            conn.close(1003, String.valueOf(e));
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    /** Starts the server and waits until it listens. */
    public void begin() throws InterruptedException {
        start();
        started.await();
    }

    public String base() {
        return "ws://127.0.0.1:" + getPort();
    }
}
