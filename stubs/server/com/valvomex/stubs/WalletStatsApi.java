/*
 * Stand-in for the pool's REST balance and miner status calls that the older wallet page reads:
 * GET /api/2.3/user/balance ({ code: balance }) and GET /api/2.2/user/mining/stats
 * ({ code: { minerOnline } } for every coin of the pool and of the balance).
 */
package com.valvomex.stubs;

import org.json.JSONObject;

public class WalletStatsApi {

    WalletStatsApi(StandInServer server) {
        server.endpoints.put("GET /api/2.3/user/balance", (m, p, q, b, t) -> {
            StandInServer.Account account = server.byToken(t);
            if (account == null)
                return new StandInServer.Reply(401, new JSONObject().put("message", "unauthorized"));
            return new StandInServer.Reply(200, new JSONObject(account.balances));
        });
        server.endpoints.put("GET /api/2.2/user/mining/stats", (m, p, q, b, t) -> {
            StandInServer.Account account = server.byToken(t);
            if (account == null)
                return new StandInServer.Reply(401, new JSONObject().put("message", "unauthorized"));
            JSONObject stats = new JSONObject();
            for (Object[] coin : StandInServer.COINS)
                stats.put((String) coin[0], new JSONObject().put("minerOnline", account.workersOnline.contains(coin[0])));
            for (String code : account.balances.keySet())
                stats.put(code, new JSONObject().put("minerOnline", account.workersOnline.contains(code)));
            return new StandInServer.Reply(200, stats);
        });
    }
}
