/*
 * Stand-in for the pool's account API and the mobile site: sign-up, log-in with its challenges
 * (TOTP, the proof-of-work task, reCAPTCHA), push tokens and the site's withdraw page. Each answer
 * follows from the accounts' state.
 */
package com.valvomex.stubs;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AccountApi {

    /** The site key of the reCAPTCHA that the log-in asks for after too many failures. */
    static final String RECAPTCHA_SITE_KEY = "stand-in-site-key";
    /** Failed log-ins after which a proof-of-work task, and then a reCAPTCHA, are asked for. */
    static final int FAILURES_FOR_TASK = 1, FAILURES_FOR_RECAPTCHA = 3;
    /** Leading zero bits that a task's hash must have. */
    static final int TASK_DIFF = 10;

    private final StandInServer server;
    /** Tasks handed out and not yet used, with their difficulty. */
    private final Map<String, Integer> tasks = new ConcurrentHashMap<>();

    AccountApi(StandInServer server) {
        this.server = server;
        server.endpoints.put("POST /api/2.5/auth/register", (m, p, q, b, t) -> register(new JSONObject(b)));
        server.endpoints.put("POST /api/2.5/auth/login", (m, p, q, b, t) -> login(new JSONObject(b)));
        server.endpoints.put("POST /api/2.4/push_token", (m, p, q, b, t) -> pushToken(server.byToken(t), new JSONObject(b)));
        server.endpoints.put("GET /withdraw", (m, p, q, b, t) -> withdrawPage(server.byToken(t)));
    }

    private static StandInServer.Reply error(int code, String error, String message) throws Exception {
        return new StandInServer.Reply(code, new JSONObject().put("error", error).put("message", message));
    }

    private StandInServer.Reply register(JSONObject request) throws Exception {
        String email = request.getString("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error(400, "InvalidEmail", "User email is invalid");
        if (server.accounts.containsKey(email))
            return error(400, "UserExists", "User with this email already exists");
        StandInServer.Account account = new StandInServer.Account(email, request.getString("password"));
        server.accounts.put(email, account);
        return new StandInServer.Reply(200, new JSONObject().put("token", account.token));
    }

    /**
     * The rules, in order: after FAILURES_FOR_RECAPTCHA wrong passwords a log-in needs a reCAPTCHA
     * token, after FAILURES_FOR_TASK a solved task; an unknown e-mail or a wrong password is
     * refused with a message, and a wrong password counted; a right one clears the count; an
     * account with TOTP then needs its current code.
     */
    private StandInServer.Reply login(JSONObject request) throws Exception {
        StandInServer.Account account = server.accounts.get(request.getString("email"));
        if (account == null)
            return error(400, "WrongCredentials", "Email and password didn't match");
        JSONObject challenge = new JSONObject();
        if (account.failures >= FAILURES_FOR_RECAPTCHA && !recaptchaToken(RECAPTCHA_SITE_KEY).equals(request.optString("recaptcha")))
            challenge.put("needRecaptcha", new JSONObject().put("gen", 1).put("id", RECAPTCHA_SITE_KEY));
        if (account.failures >= FAILURES_FOR_TASK && !solved(request)) {
            String task = UUID.randomUUID().toString();
            tasks.put(task, TASK_DIFF);
            challenge.put("needSign", new JSONObject().put("task", task).put("diff", TASK_DIFF));
        }
        if (challenge.length() > 0)
            return new StandInServer.Reply(401, challenge);
        if (!account.passwordHash.equals(request.getString("password"))) {
            account.failures++;
            return error(400, "WrongCredentials", "Email and password didn't match");
        }
        account.failures = 0;
        if (!account.totp.isEmpty() && !request.has("totp"))
            return new StandInServer.Reply(401, new JSONObject().put("needTotp", true));
        if (!account.totp.isEmpty() && !account.totp.equals(request.getString("totp")))
            return error(400, "WrongTotp", "Wrong verification code");
        return new StandInServer.Reply(200, new JSONObject().put("token", account.token));
    }

    /** A task counts once: handed out here, and the nonce gives its diff leading zero bits. */
    private boolean solved(JSONObject request) {
        Integer diff = tasks.remove(request.optString("task"));
        if (diff == null || request.optInt("diff") != diff)
            return false;
        byte[] data = (request.optString("task") + request.optInt("nonce", -1)).getBytes(StandardCharsets.UTF_8);
        KeccakDigest keccak = new KeccakDigest(256);
        keccak.update(data, 0, data.length);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        for (int bit = 0; bit < diff; bit++)
            if ((hash[bit / 8] & (0x80 >> (bit % 8))) != 0)
                return false;
        return true;
    }

    /** The token that the reCAPTCHA service gives for a site key once the user passes it. */
    static String recaptchaToken(String siteKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(siteKey.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /** The mobile site's withdraw page for the account whose token the cookie holds. */
    private StandInServer.Reply withdrawPage(StandInServer.Account account) {
        if (account == null)
            return new StandInServer.Reply(401, "<html><body>Please log in</body></html>");
        return new StandInServer.Reply(200, "<html><body><h1>Withdraw</h1><p>" + account.email + "</p></body></html>");
    }

    private StandInServer.Reply pushToken(StandInServer.Account account, JSONObject request) throws Exception {
        if (account == null)
            return error(401, "NoAuth", "Unauthorized");
        account.pushTokens.add(request.getString("token"));
        return new StandInServer.Reply(200, new JSONObject());
    }
}
