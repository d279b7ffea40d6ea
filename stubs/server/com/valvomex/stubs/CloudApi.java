/*
 * Stand-in for the pool's cloud-mining REST API (/api/2.4/cm/... and the pay-in addresses): the
 * coins on offer with their limits and prices, and each account's contracts, held in memory. A
 * purchase creates an unpaid contract, a delete removes it, and pay() plays the user's transfer.
 */
package com.valvomex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudApi {

    private static final long DAY = 86400000L;

    /** The coins on offer by code: {cost (USD a unit a day), price (coin a unit), min, max, defaultUnits, unit, coin earned a unit a day, USD a coin}. */
    private final Map<String, double[]> offers = new LinkedHashMap<>();
    /** Each account's contracts by e-mail, newest first (the app takes the first unpaid one as the one just bought). */
    private final Map<String, List<JSONObject>> contracts = new ConcurrentHashMap<>();
    /** Each account's pay-in address by e-mail and coin. */
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final StandInServer server;

    CloudApi(StandInServer server) {
        this.server = server;
        offers.put("btc", new double[]{0.02, 0.0001, 10, 1000, 100, 9, 0.000001, 60000});
        offers.put("xmr", new double[]{0.001, 0.25, 100, 4000, 500, 0, 0.00001, 150});
        server.endpoints.put("GET /api/2.4/cm/enabled", (m, p, q, b, t) -> signedIn(t) == null
                ? new StandInServer.Reply(401, "{}") : new StandInServer.Reply(200, new JSONArray(offers.keySet())));
        server.endpoints.put("GET /api/2.4/cm/settings/", (m, p, q, b, t) -> settings(signedIn(t), last(p)));
        server.endpoints.put("GET /api/2.4/cm/contracts", (m, p, q, b, t) -> list(signedIn(t)));
        server.endpoints.put("POST /api/2.4/cm/contract", (m, p, q, b, t) -> buy(signedIn(t), new JSONObject(b)));
        server.endpoints.put("POST /api/2.4/cm/delete/", (m, p, q, b, t) -> delete(signedIn(t), last(p)));
        server.endpoints.put("GET /api/2.4/user/payin_addr/", (m, p, q, b, t) -> signedIn(t) == null
                ? new StandInServer.Reply(401, "{}")
                : new StandInServer.Reply(200, new JSONObject().put("address", address(signedIn(t), last(p)))));
    }

    private StandInServer.Account signedIn(String token) {
        return server.byToken(token);
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The account's contracts of one coin, or of all coins when cc is null. */
    public synchronized List<JSONObject> of(StandInServer.Account account, String cc) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : contracts.getOrDefault(account.email, new ArrayList<>()))
            if (cc == null || cc.equals(c.optString("cc")))
                list.add(c);
        return list;
    }

    private String address(StandInServer.Account account, String cc) {
        return addresses.computeIfAbsent(account.email + "/" + cc,
                k -> cc + UUID.nameUUIDFromBytes(k.getBytes()).toString().replace("-", ""));
    }

    private StandInServer.Reply settings(StandInServer.Account account, String cc) throws Exception {
        double[] o = offers.get(cc);
        if (account == null || o == null)
            return new StandInServer.Reply(account == null ? 401 : 404, "{}");
        return new StandInServer.Reply(200, new JSONObject().put("cost", o[0]).put("price", String.valueOf(o[1]))
                .put("min", (long) o[2]).put("max", (long) o[3]).put("defaultUnits", o[4]).put("unit", (int) o[5])
                .put("atom", 1));
    }

    /** Creates an unpaid contract, payable within a day, when the coin is on offer and hr within its limits. */
    private synchronized StandInServer.Reply buy(StandInServer.Account account, JSONObject request) throws Exception {
        if (account == null)
            return new StandInServer.Reply(401, "{}");
        String cc = request.getString("cc");
        double hr = request.getDouble("hr");
        double[] o = offers.get(cc);
        if (o == null)
            return new StandInServer.Reply(400, new JSONObject().put("message", "Cloud mining is not offered for " + cc));
        if (hr < o[2] || hr > o[3])
            return new StandInServer.Reply(400, new JSONObject().put("message",
                    "Hash rate must be between " + (long) o[2] + " and " + (long) o[3]));
        JSONObject contract = new JSONObject().put("gId", UUID.randomUUID().toString()).put("cc", cc).put("hr", hr)
                .put("price", hr * o[1]).put("priceUsd", 0).put("dayCost", hr * o[0]).put("status", "inactive_new")
                .put("start", "").put("error", "").put("tillTs", System.currentTimeMillis() + DAY)
                .put("totalEarned", 0).put("totalEarnedUsd", 0);
        contracts.computeIfAbsent(account.email, e -> new ArrayList<>()).add(0, contract);
        return new StandInServer.Reply(200, "{}");
    }

    /** Removes a contract that is not paid yet. */
    private synchronized StandInServer.Reply delete(StandInServer.Account account, String gId) {
        if (account == null)
            return new StandInServer.Reply(401, "{}");
        for (JSONObject c : of(account, null))
            if (c.optString("gId").equals(gId) && c.optString("status").startsWith("inactive_new")) {
                contracts.get(account.email).remove(c);
                return new StandInServer.Reply(200, "{}");
            }
        return new StandInServer.Reply(400, "{\"message\":\"No such unpaid contract\"}");
    }

    private synchronized StandInServer.Reply list(StandInServer.Account account) throws Exception {
        if (account == null)
            return new StandInServer.Reply(401, "{}");
        JSONArray array = new JSONArray();
        for (JSONObject c : of(account, null)) {
            double[] o = offers.get(c.getString("cc"));
            if (c.getString("status").equals("active")) {
                long days = (System.currentTimeMillis() - c.getLong("startTs")) / DAY;
                c.put("totalEarned", days * c.getDouble("hr") * o[6]).put("totalEarnedUsd", days * c.getDouble("hr") * o[6] * o[7]);
            }
            array.put(c);
        }
        return new StandInServer.Reply(200, array);
    }

    /** Plays the user's transfer for a contract: it became active daysAgo days ago and has earned since. */
    public synchronized void pay(JSONObject contract, int daysAgo) throws Exception {
        long start = System.currentTimeMillis() - daysAgo * DAY;
        contract.put("status", "active").put("startTs", start)
                .put("start", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(start));
    }
}
