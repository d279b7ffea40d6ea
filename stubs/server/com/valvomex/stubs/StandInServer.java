/*
 * Stand-in for the pool's servers that the app talks to (REST API, mobile site, pool status), for
 * runs and tests on this machine. It keeps its state in memory and computes every answer from it.
 * Start it alone with `main` (it prints the system properties that point the app at it), or from a
 * test with start().
 */
package com.valvomex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    /** One REST answer: status code and JSON body. */
    public static final class Reply {
        final int code;
        final String body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = String.valueOf(body);
        }
    }

    /** One REST endpoint; token is the bearer token of the request or "". */
    public interface Endpoint {
        Reply handle(String method, String path, Map<String, String> query, String body, String token) throws Exception;
    }

    /** A user of the pool, as the servers know it. */
    public static final class Account {
        public final String email;
        /** The bcrypt hash that the app sends in place of the password. */
        public final String passwordHash;
        public final String token = UUID.randomUUID().toString();
        /** The code that the account's authenticator shows now; "" when TOTP is off. */
        public String totp = "";
        /** Failed log-ins since the last good one. */
        public int failures;
        public final List<String> pushTokens = new CopyOnWriteArrayList<>();
        /** The account that referred this one. */
        public volatile Account referrer;

        Account(String email, String passwordHash) {
            this.email = email;
            this.passwordHash = passwordHash;
        }
    }

    /** The salt that the app hashes passwords with before sending them. */
    public static final String SALT = "$2a$10$OOv2wLxbNjUxVcc1sjysau";

    /** Accounts by e-mail. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private HttpServer http;
    /** The port that the pool's mobile config names for every coin's stratum server. */
    public int poolPort = 0;
    /** The mining pool that the mobile config names (after poolPort, which it sets). */
    public final PoolServer pool = new PoolServer(this);
    public final CloudApi cloud = new CloudApi(this);
    /** The pool's status server and the websocket feed, and the affiliate and support calls. */
    public final PoolStatusServer status = new PoolStatusServer();
    public final FeedServer feed = new FeedServer(status);
    public final AffiliateApi affiliate;
    /** The chat's socket.io server. */
    public final ChatServer chat = new ChatServer(this);
    /** The wallet REST API and the dashboard socket.io server. */
    public final WalletApi wallet;
    public final DashboardServer dashboard;

    public StandInServer() {
        endpoints.put("GET /api/2.5/pool/mobile-config", (m, p, q, b, t) -> new Reply(200, mobileConfig()));
        new AccountApi(this);
        affiliate = new AffiliateApi(this);
        wallet = new WalletApi(this);
        dashboard = new DashboardServer(this);
    }

    /** Creates an account as a sign-up would, from the plain password. */
    public Account addAccount(String email, String password) {
        Account account = new Account(email, org.mindrot.jbcrypt.BCrypt.hashpw(password, SALT));
        accounts.put(email, account);
        return account;
    }

    /** The account that the bearer token names, or null. */
    public Account byToken(String token) {
        for (Account account : accounts.values())
            if (account.token.equals(token))
                return account;
        return null;
    }

    /** The coins of the pool: server code, name, ticker, family, precision, fee and minimum. */
    static final Object[][] COINS = {
            {"mro", "Monero", "xmr", "cryptonight", 12, 0.01, 0.1},
            {"bcn", "Bytecoin", "bcn", "cryptonight", 8, 1.0, 10.0},
            {"fcn", "FantomCoin", "fcn", "cryptonight", 12, 0.01, 0.1},
            {"duck", "DigitalNote", "xdn", "cryptonight", 8, 0.1, 1.0},
            {"xmo", "Monero Original", "xmo", "cryptonight", 12, 0.01, 0.1},
            {"etc", "Ethereum Classic", "etc", "ethereum", 12, 0.01, 0.1},
    };

    public JSONObject mobileConfig() throws Exception {
        JSONObject config = new JSONObject();
        for (Object[] coin : COINS) {
            JSONObject js = new JSONObject();
            js.put("name", coin[1]);
            js.put("ticker", coin[2]);
            js.put("family", coin[3]);
            js.put("precision", coin[4]);
            js.put("withdrawalFee", coin[5]);
            js.put("withdrawalMin", coin[6]);
            js.put("showByDefault", true);
            js.put("server", new JSONObject().put("ip", "127.0.0.1").put("stratumPort", poolPort));
            config.put((String) coin[0], js);
        }
        return config;
    }

    /** Starts the HTTP server, the pool status server, the feed and the chat on free ports of 127.0.0.1; returns the HTTP port. */
    public int start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
        status.start();
        feed.begin();
        chat.start();
        dashboard.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        status.stop();
        chat.stop();
        dashboard.stop();
    }

    /** The system properties that point the app at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        settings.put("miner.api", base);
        settings.put("miner.pool", status.base());
        settings.put("miner.feed", feed.base());
        settings.put("miner.site", base);
        settings.put("miner.chat", chat.url());
        settings.put("miner.dashboard", "http://127.0.0.1:" + dashboard.port);
        return settings;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        // The API takes the token from its header, the mobile site from its cookie.
        String token = exchange.getRequestHeaders().getFirst("token");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (token == null && cookie != null && cookie.matches(".*\\btoken=[^;]+.*"))
            token = cookie.replaceFirst(".*\\btoken=([^;]+).*", "$1");
        token = token == null ? "" : token.replaceFirst("(?i)^bearer ", "");
        Reply reply;
        try {
            Endpoint endpoint = find(exchange.getRequestMethod() + " " + path);
            reply = endpoint == null ? new Reply(404, new JSONObject().put("message", "not found"))
                    : endpoint.handle(exchange.getRequestMethod(), path, query, read(exchange.getRequestBody()), token);
        } catch (Exception e) {
            reply = new Reply(500, JSONObject.quote(String.valueOf(e)));
        }
        byte[] data = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.code == 401)
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        exchange.sendResponseHeaders(reply.code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }

    /** An exact route, or the longest route that ends with '/' and starts the request. */
    private Endpoint find(String route) {
        Endpoint exact = endpoints.get(route);
        if (exact != null)
            return exact;
        String best = null;
        for (String key : endpoints.keySet())
            if (key.endsWith("/") && route.startsWith(key) && (best == null || key.length() > best.length()))
                best = key;
        return best == null ? null : endpoints.get(best);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        for (Map.Entry<String, String> e : server.settings().entrySet())
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
    }
}
