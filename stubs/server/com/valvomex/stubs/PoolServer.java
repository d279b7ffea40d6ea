/*
 * Stand-in for the pool's stratum server that the app's local miner joins (the "server" entry of
 * each coin in the mobile config): plain TCP on 127.0.0.1, one JSON message per line. A login of an
 * account of the REST stand-in gets a session and the current job; new jobs are pushed to every
 * session; a share counts only for the current job, with a nonce new for that job and a result
 * whose last four bytes, read little-endian, are below the target.
 */
package com.valvomex.stubs;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PoolServer {

    /** An accepted share: its job's blob, the nonce as sent (8 hex digits) and the result. */
    public static final class Share {
        public final String jobId, blob, nonce, result;

        Share(String jobId, String blob, String nonce, String result) {
            this.jobId = jobId;
            this.blob = blob;
            this.nonce = nonce;
            this.result = result;
        }
    }

    /** The target that the jobs carry: one hash in four meets it. */
    public static final long TARGET = 0x40000000L;

    private final StandInServer server;
    private final ServerSocket socket;
    private final Random random = new Random();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    /** The login of every session opened, in order. */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    public final List<Share> accepted = new CopyOnWriteArrayList<>();
    private int jobCount;
    private String jobId, blob;
    private final Set<String> nonces = new HashSet<>();

    /** Listens on a free port of 127.0.0.1 and names it in the server's mobile config. */
    public PoolServer(StandInServer server) {
        this.server = server;
        try {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.poolPort = socket.getLocalPort();
        newJob();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    connections.add(s);
                    Thread session = new Thread(() -> serve(s), "pool session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "pool accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The sessions connected now. */
    public int connectionCount() {
        return connections.size();
    }

    /** Makes a new job current and pushes it to every session. */
    public void pushJob() {
        String message;
        synchronized (this) {
            newJob();
            message = "{\"jsonrpc\":\"2.0\",\"method\":\"job\",\"params\":" + job() + "}\n";
        }
        for (Socket s : connections)
            send(s, message);
    }

    /** Closes every session, as a lost network does. */
    public void dropConnections() throws IOException {
        for (Socket s : connections)
            s.close();
    }

    /** A CryptoNote hashing blob: versions 1.0, a 5-byte varint time, the nonce (zero) at 39. */
    private void newJob() {
        byte[] b = new byte[76];
        random.nextBytes(b);
        b[0] = 1;
        b[1] = 0;
        long time = System.currentTimeMillis() / 1000;
        for (int i = 2; i < 7; i++, time >>= 7)
            b[i] = (byte) (time & 0x7f | (i < 6 ? 0x80 : 0));
        b[39] = b[40] = b[41] = b[42] = 0;
        b[75] = 1;
        blob = hex(b);
        jobId = String.valueOf(++jobCount);
        nonces.clear();
    }

    private JSONObject job() {
        byte[] t = {(byte) TARGET, (byte) (TARGET >> 8), (byte) (TARGET >> 16), (byte) (TARGET >> 24)};
        try {
            return new JSONObject().put("job_id", jobId).put("blob", blob).put("target", hex(t));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(Socket s) {
        String session = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject request = new JSONObject(line);
                JSONObject params = request.getJSONObject("params");
                JSONObject reply = new JSONObject().put("id", request.opt("id")).put("jsonrpc", "2.0");
                String error = null;
                if ("login".equals(request.optString("method"))) {
                    if (server.accounts.containsKey(params.optString("login"))) {
                        session = UUID.randomUUID().toString();
                        logins.add(params.getString("login"));
                        synchronized (this) {
                            reply.put("result", new JSONObject().put("id", session).put("job", job()).put("status", "OK"));
                        }
                    } else
                        error = "Invalid login";
                } else if ("submit".equals(request.optString("method")))
                    error = submit(session, params);
                else
                    error = "Unknown method";
                if (error == null)
                    reply.put("error", JSONObject.NULL);
                else
                    reply.put("error", new JSONObject().put("code", -1).put("message", error)).put("result", JSONObject.NULL);
                if (!reply.has("result"))
                    reply.put("result", new JSONObject().put("status", "OK"));
                send(s, reply + "\n");
            }
        } catch (Exception e) {
            // the session ends
        } finally {
            connections.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Null when the share is accepted, otherwise why not. */
    private synchronized String submit(String session, JSONObject params) throws Exception {
        if (session == null || !session.equals(params.optString("id")))
            return "Unauthenticated";
        if (!jobId.equals(params.optString("job_id")))
            return "Block expired";
        String nonce = params.getString("nonce").toLowerCase();
        String result = params.getString("result").toLowerCase();
        if (!nonce.matches("[0-9a-f]{8}") || !result.matches("[0-9a-f]{64}"))
            return "Malformed share";
        if (!nonces.add(nonce))
            return "Duplicate share";
        long value = Long.parseLong(result.substring(62, 64) + result.substring(60, 62) + result.substring(58, 60) + result.substring(56, 58), 16);
        if (value >= TARGET)
            return "Low difficulty share";
        accepted.add(new Share(jobId, blob, nonce, result));
        return null;
    }

    private static void send(Socket s, String message) {
        try {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the session's reader sees the closed socket
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
