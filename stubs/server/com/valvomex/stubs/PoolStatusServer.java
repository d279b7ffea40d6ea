/*
 * Stand-in for the pool's status server (miner.pool): the coin status REST call
 * GET /ccapi/1.0/status (network difficulty and block reward per coin), the socket.io namespace
 * /ccsio (path /ccsio) that pushes the networks' hash rates, and the namespace /sioweb (path
 * /sioweb) that answers a coin's recent blocks. One netty-socketio server on one port serves all
 * three, as the app reaches them under one address.
 */
package com.valvomex.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONObject;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class PoolStatusServer {

    /** A coin as the networks and the pool know it. */
    public static final class Coin {
        public final String code;
        public long difficulty;
        /** Block reward in atomic units, or in whole coins as a decimal for eth and etc. */
        public String reward;
        public int precision;
        /** Pool fee in percent. */
        public double fee;
        public double btc, eur, usd;
        /** Target seconds between blocks. */
        public final int blockTime;
        /** Workers on the pool and the pool's recent hash-rate samples. */
        public long workers;
        public final List<Double> poolRates = new ArrayList<>();
        /** Blocks the pool found, oldest first. */
        public final List<Block> blocks = new ArrayList<>();

        Coin(String code, long difficulty, String reward, int precision, double fee, double btc, double usd, int blockTime, long workers, double rate) {
            this.code = code;
            this.difficulty = difficulty;
            this.reward = reward;
            this.precision = precision;
            this.fee = fee;
            this.btc = btc;
            this.usd = usd;
            this.eur = usd * 0.9;
            this.blockTime = blockTime;
            this.workers = workers;
            for (int i = 0; i < 4; i++)
                poolRates.add(rate * (1 + i / 20.0));
        }

        /** The network's hash rate from its difficulty: bitcoin-like coins count 2^32 hashes a unit. */
        public double networkRate() {
            boolean fork = code.equals("btc") || code.equals("ltc");
            return difficulty * (fork ? Math.pow(2, 32) : 1) / blockTime;
        }
    }

    /** A block found by the pool; solid once unlocked. */
    public static final class Block {
        public final long height;
        public final String hash;
        public boolean solid;
        public long unlockTime;

        public Block(long height, String hash, boolean solid, long unlockTime) {
            this.height = height;
            this.hash = hash;
            this.solid = solid;
            this.unlockTime = unlockTime;
        }
    }

    /** Coins by server code (mro for xmr, duck for xdn). */
    public final Map<String, Coin> coins = new LinkedHashMap<>();
    private SocketIOServer io;
    private int port;

    public PoolStatusServer() {
        add(new Coin("mro", 60000000000L, "4500000000000", 12, 1.0, 0.02, 280, 120, 120, 3500000));
        add(new Coin("xmo", 1000000000L, "4600000000000", 12, 1.0, 0.001, 14, 120, 4, 20000));
        add(new Coin("bcn", 150000000000L, "660000000000", 8, 1.0, 0.0000003, 0.001, 120, 40, 1100000));
        add(new Coin("fcn", 100000000L, "1000000000000", 12, 1.0, 0.00001, 0.12, 60, 5, 30000));
        add(new Coin("duck", 3000000000L, "40000000000", 8, 1.0, 0.0000001, 0.0012, 240, 10, 200000));
        add(new Coin("aeon", 2000000000L, "5000000000000", 12, 1.0, 0.00005, 0.45, 240, 8, 500000));
        add(new Coin("eth", 3000000000000000L, "2.0", 18, 1.0, 0.03, 300, 13, 200, 50000000000.0));
        add(new Coin("etc", 100000000000000L, "3.2", 18, 1.0, 0.0006, 6, 13, 50, 3000000000.0));
        add(new Coin("ltc", 15000000L, "1250000000", 8, 1.0, 0.007, 65, 150, 30, 2000000000.0));
        add(new Coin("zec", 50000000L, "1000000000", 8, 1.0, 0.005, 150, 150, 20, 3000));
        add(new Coin("btc", 10000000000000L, "1250000000", 8, 1.0, 1, 10000, 600, 60, 100000000000000.0));
    }

    private void add(Coin coin) {
        coins.put(coin.code, coin);
        long now = System.currentTimeMillis();
        // Three unlocked blocks an hour apart, then the newest one still pending.
        for (int i = 0; i < 4; i++)
            coin.blocks.add(new Block(1000000 + i * 10, String.format("%064x", (coin.code + i).hashCode() & 0xffffffffL),
                    i < 3, i < 3 ? now - (3 - i) * 3600000L : 0));
    }

    /** GET /ccapi/1.0/status: { code: { difficulty, reward } }. */
    JSONObject status() throws Exception {
        JSONObject status = new JSONObject();
        for (Coin coin : coins.values())
            status.put(coin.code, new JSONObject().put("difficulty", coin.difficulty)
                    .put("reward", coin.code.startsWith("et") ? coin.reward : (Object) Long.valueOf(coin.reward)));
        return status;
    }

    /** The "blockchainStatus" push: { code: { instantHashrate } }. */
    Map<String, Object> networkStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        for (Coin coin : coins.values())
            status.put(coin.code, java.util.Collections.singletonMap("instantHashrate", coin.networkRate()));
        return status;
    }

    /** The answer to a block-list request: the newest count blocks of the coin, newest first. */
    Map<String, Object> blocks(String request) throws Exception {
        JSONObject query = new JSONObject(request);
        Coin coin = coins.get(query.getString("cc"));
        List<Object> items = new ArrayList<>();
        for (int i = coin == null ? -1 : coin.blocks.size() - 1; i >= 0 && items.size() < query.optInt("count", 30); i--) {
            Block block = coin.blocks.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", block.hash);
            item.put("height", block.height);
            item.put("solid", block.solid);
            if (block.solid)
                item.put("unlockTimestamp", block.unlockTime);
            items.add(item);
        }
        return java.util.Collections.singletonMap("items", items);
    }

    public void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext("/ccsio");
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "status", new Router());
            }
        });
        io.addNamespace("/ccsio").addEventListener("subscribe", String.class, (client, data, ack) -> {
            if (data.equals("_all.status"))
                client.sendEvent("blockchainStatus", networkStatus());
        });
        io.addNamespace("/sioweb").addEventListener("channel:block.changes", String.class,
                (client, data, ack) -> ack.sendAckData(blocks(data)));
        io.start();
    }

    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (io != null)
            io.stop();
    }

    /** Answers the status call and sends the /sioweb path to the socket.io handlers. */
    private final class Router extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest request = (FullHttpRequest) msg;
                if (request.uri().startsWith("/ccapi/1.0/status")) {
                    request.release();
                    byte[] body = status().toString().getBytes(StandardCharsets.UTF_8);
                    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
                    response.headers().set("Content-Type", "application/json").set("Content-Length", body.length);
                    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                    return;
                }
                if (request.uri().startsWith("/sioweb/"))
                    request.setUri("/ccsio/" + request.uri().substring("/sioweb/".length()));
            }
            ctx.fireChannelRead(msg);
        }
    }
}
