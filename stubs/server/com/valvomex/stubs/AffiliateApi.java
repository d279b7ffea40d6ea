/*
 * Stand-in for the pool's REST calls of the affiliate and support screens: the user's referral
 * link (GET /api/2.4/userlinks), the profit from the accounts the user referred
 * (GET /api/2.4/affiliate/profit) and support requests (POST /api/2.4/support/request), which are
 * kept; an e-mail address with an open request is refused another one.
 */
package com.valvomex.stubs;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AffiliateApi {

    /** The share of a referred account's earnings that its referrer gets. */
    public static final double REFERRAL_SHARE = 0.05;

    /** The support requests received, as sent. */
    public final List<JSONObject> supportRequests = new CopyOnWriteArrayList<>();

    AffiliateApi(StandInServer server) {
        server.endpoints.put("GET /api/2.4/userlinks", (m, p, q, b, t) -> {
            StandInServer.Account account = server.byToken(t);
            if (account == null)
                return new StandInServer.Reply(401, new JSONObject().put("message", "unauthorized"));
            return new StandInServer.Reply(200, new JSONObject().put(linkCode(account), new JSONObject().put("referrals", referrals(server, account))));
        });
        server.endpoints.put("GET /api/2.4/affiliate/profit", (m, p, q, b, t) -> {
            StandInServer.Account account = server.byToken(t);
            if (account == null)
                return new StandInServer.Reply(401, new JSONObject().put("message", "unauthorized"));
            JSONObject profit = new JSONObject();
            for (StandInServer.Account referred : server.accounts.values())
                if (referred.referrer == account)
                    for (Map.Entry<String, Double> e : server.wallet.of(referred).balances.entrySet())
                        if (e.getValue() > 0)
                            profit.put(e.getKey(), profit.optDouble(e.getKey(), 0) + e.getValue() * REFERRAL_SHARE);
            return new StandInServer.Reply(200, profit);
        });
        server.endpoints.put("POST /api/2.4/support/request", (m, p, q, b, t) -> {
            JSONObject request = new JSONObject(b);
            for (JSONObject open : supportRequests)
                if (open.getString("email").equalsIgnoreCase(request.getString("email")))
                    return new StandInServer.Reply(400, new JSONObject().put("message", "a request from this address is open"));
            supportRequests.add(request);
            return new StandInServer.Reply(200, new JSONObject().put("status", "ok"));
        });
    }

    /** The account's referral code, the part of its link after the affiliate address. */
    public static String linkCode(StandInServer.Account account) {
        return Integer.toHexString(account.email.hashCode());
    }

    private static int referrals(StandInServer server, StandInServer.Account account) {
        int n = 0;
        for (StandInServer.Account referred : server.accounts.values())
            if (referred.referrer == account)
                n++;
        return n;
    }
}
