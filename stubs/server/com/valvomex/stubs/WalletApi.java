/*
 * Stand-in for the pool's wallet REST API: balances, mining stats, withdrawal limits and fees,
 * coin prices, withdrawals with their history, cancel and e-mail resend. Each account's wallet is
 * held in memory; a withdrawal takes its amount from the balance, a cancel gives it back.
 */
package com.valvomex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WalletApi {

    /** One account's wallet; coins by server code (mro, duck, btc...), in their alphabetical order. */
    public static final class Wallet {
        public final Map<String, Double> balances = new ConcurrentSkipListMap<>();
        /** Mining by coin: hash rate, workers, unconfirmed balance, good shares, bad shares, total mined. */
        public final Map<String, double[]> mining = new ConcurrentSkipListMap<>();
        /** Withdrawals, newest first. */
        public final List<JSONObject> withdrawals = new CopyOnWriteArrayList<>();
        public boolean verified;
        /** Withdrawals wait for a confirmation by e-mail. */
        public boolean emailVerif;
        public int emailsSent;
    }

    /** Prices by ticker: BTC, USD and EUR. */
    public final Map<String, double[]> prices = new ConcurrentHashMap<>();
    private final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    private final StandInServer server;

    WalletApi(StandInServer server) {
        this.server = server;
        prices.put("btc", new double[]{1, 60000, 55000});
        prices.put("xmr", new double[]{0.0025, 150, 137.5});
        prices.put("bcn", new double[]{0.00000002, 0.0012, 0.0011});
        prices.put("xdn", new double[]{0.0000001, 0.006, 0.0055});
        prices.put("etc", new double[]{0.0004, 24, 22});
        server.endpoints.put("GET /api/2.3/user/balance", (m, p, q, b, t) -> balance(wallet(t)));
        server.endpoints.put("GET /api/2.2/user/mining/stats", (m, p, q, b, t) -> stats(wallet(t)));
        server.endpoints.put("GET /api/2.2/pool/config", (m, p, q, b, t) -> config(wallet(t)));
        server.endpoints.put("GET /api/2.4/cc_prices", (m, p, q, b, t) -> new StandInServer.Reply(200, prices()));
        server.endpoints.put("POST /api/2.2/user/withdraw", (m, p, q, b, t) -> withdraw(server.byToken(t), new JSONObject(b)));
        server.endpoints.put("GET /api/2.2/user/withdrawals/", (m, p, q, b, t) -> history(wallet(t), p.substring(p.lastIndexOf('/') + 1)));
        server.endpoints.put("GET /api/2.4/user/withdraw/cancelWithdraw", (m, p, q, b, t) -> cancel(wallet(t), q.get("hash")));
        server.endpoints.put("GET /api/2.4/user/withdraw/repeatWithdrawConfirmationEmail", (m, p, q, b, t) -> resend(wallet(t), q.get("hash")));
    }

    /** The account's wallet; a new one holds every coin of the pool and btc at 0. */
    public Wallet of(StandInServer.Account account) {
        return wallets.computeIfAbsent(account.email, e -> {
            Wallet w = new Wallet();
            for (Object[] coin : StandInServer.COINS)
                w.balances.put((String) coin[0], 0.0);
            w.balances.put("btc", 0.0);
            return w;
        });
    }

    /** The wallet of the token's account, or null. */
    Wallet wallet(String token) {
        StandInServer.Account account = server.byToken(token);
        return account == null ? null : of(account);
    }

    private static StandInServer.Reply refused(String message) throws Exception {
        return new StandInServer.Reply(400, new JSONObject().put("message", message));
    }

    JSONObject balances(Wallet w) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Double> e : w.balances.entrySet())
            json.put(e.getKey(), e.getValue());
        return json;
    }

    private StandInServer.Reply balance(Wallet w) throws Exception {
        return w == null ? new StandInServer.Reply(401, "{}") : new StandInServer.Reply(200, balances(w));
    }

    /** Mining stats by coin, as the REST call and the dashboard's socket give them. */
    JSONObject stats(Wallet w, long ts) throws Exception {
        JSONObject json = new JSONObject().put("ts", ts);
        for (String cc : w.balances.keySet()) {
            double[] s = w.mining.getOrDefault(cc, new double[6]);
            json.put(cc, new JSONObject().put("minerOnline", s[1] > 0).put("totalMined", s[5]).put("unconfBalance", s[2])
                    .put("shares", new JSONObject().put("good", (long) s[3]).put("bad", (long) s[4])));
        }
        return json;
    }

    private StandInServer.Reply stats(Wallet w) throws Exception {
        return w == null ? new StandInServer.Reply(401, "{}") : new StandInServer.Reply(200, stats(w, System.currentTimeMillis() / 1000));
    }

    private StandInServer.Reply config(Wallet w) throws Exception {
        if (w == null)
            return new StandInServer.Reply(401, "{}");
        JSONObject json = new JSONObject();
        for (Object[] coin : StandInServer.COINS)
            json.put((String) coin[0], new JSONObject().put("withdrawalFee", coin[5]).put("withdrawalMin", coin[6]));
        return new StandInServer.Reply(200, json);
    }

    JSONObject prices() throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, double[]> e : prices.entrySet())
            json.put(e.getKey(), new JSONObject().put("btc", e.getValue()[0]).put("usd", e.getValue()[1]).put("eur", e.getValue()[2]));
        return json;
    }

    /** The fee and minimum of a coin of the pool, or null. */
    private static Object[] coin(String cc) {
        for (Object[] coin : StandInServer.COINS)
            if (coin[0].equals(cc))
                return coin;
        return null;
    }

    /**
     * Takes amount (the fee included) from the balance when the request carries the account's
     * password hash or TOTP code as needed; the withdrawal waits for the e-mail confirmation when
     * the account asks for one.
     */
    private synchronized StandInServer.Reply withdraw(StandInServer.Account account, JSONObject request) throws Exception {
        if (account == null)
            return new StandInServer.Reply(401, "{}");
        Wallet w = of(account);
        String cc = request.optString("currency");
        Object[] coin = coin(cc);
        double amount = Double.parseDouble(request.optString("amount", "0"));
        double fee = request.optDouble("fee", 0);
        if (!account.totp.isEmpty() && !account.totp.equals(request.optString("totp")))
            return refused("Wrong verification code");
        if (request.has("password") && !account.passwordHash.equals(request.getString("password")))
            return refused("Wrong password");
        if (coin == null || request.optString("address").isEmpty())
            return refused("Unknown currency or address");
        if (amount < (Double) coin[6] || fee < (Double) coin[5] || amount > w.balances.getOrDefault(cc, 0.0))
            return refused("Amount out of range");
        w.balances.put(cc, sum(w.balances.get(cc), -amount));
        w.withdrawals.add(0, new JSONObject().put("cc", cc).put("address", request.getString("address"))
                .put("amount", String.valueOf(sum(amount, -fee))).put("fee", String.valueOf(fee))
                .put("paymentId", request.optString("paymentId")).put("transactionHash", w.emailVerif ? "" : UUID.randomUUID().toString().replace("-", ""))
                .put("status", w.emailVerif ? "unconfirmed" : "pending")
                .put("created", System.currentTimeMillis() / 1000).put("opHash", UUID.randomUUID().toString()));
        return new StandInServer.Reply(200, "{}");
    }

    /** The sum in decimal, so that 1.5 - 1.01 gives 0.49. */
    private static double sum(double... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (double v : values)
            sum = sum.add(BigDecimal.valueOf(v));
        return sum.doubleValue();
    }

    /** The withdrawals of one coin, or of all when cc is "". */
    private StandInServer.Reply history(Wallet w, String cc) {
        if (w == null)
            return new StandInServer.Reply(401, "{}");
        JSONArray list = new JSONArray();
        for (JSONObject item : w.withdrawals)
            if (cc.isEmpty() || cc.equals(item.optString("cc")))
                list.put(item);
        return new StandInServer.Reply(200, list);
    }

    private JSONObject unconfirmed(Wallet w, String hash) {
        for (JSONObject item : w.withdrawals)
            if (item.optString("opHash").equals(hash) && item.optString("status").equals("unconfirmed"))
                return item;
        return null;
    }

    /** Cancels an unconfirmed withdrawal and gives its amount and fee back. */
    private synchronized StandInServer.Reply cancel(Wallet w, String hash) throws Exception {
        JSONObject item = w == null ? null : unconfirmed(w, hash);
        if (item == null)
            return refused("No such unconfirmed withdrawal");
        item.put("status", "failed");
        String cc = item.getString("cc");
        w.balances.put(cc, sum(w.balances.get(cc), Double.parseDouble(item.getString("amount")), Double.parseDouble(item.getString("fee"))));
        return new StandInServer.Reply(200, "{}");
    }

    private synchronized StandInServer.Reply resend(Wallet w, String hash) throws Exception {
        if (w == null || unconfirmed(w, hash) == null)
            return refused("No such unconfirmed withdrawal");
        w.emailsSent++;
        return new StandInServer.Reply(200, "{}");
    }
}
