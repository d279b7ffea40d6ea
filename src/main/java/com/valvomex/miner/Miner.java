/*
 * Runs a pool client loop on its own thread. It connects, sends a JSON-RPC login with the account
 * string and parses the first job. It then starts the worker threads and keeps reading
 * newline-terminated messages that swap in new jobs. jobId, blob and target are shared with the
 * workers and replaced together under this object's lock, while the hash count and rate are read
 * through synchronized getters. Status text reaches the UI only through the Handler; an interrupt
 * ends the loop, and a network error stops the workers and reconnects.
 */
package com.valvomex.miner;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Miner implements Runnable {

    static {
        System.loadLibrary("miner");
    }

    /**
     * Cap on consecutive connect or login-parse failures. Each failure is followed by a 3 second
     * wait, so about 45 seconds of failures ends the loop with a network-problem status.
     */
    private final int maxRetries = 15;
    String error=null;
    MiningListener
            listener;
    private final Handler
            handler;
    private final int
            port;
    private final String
            host,
            login;
    private long
            startTime;
    int
            hashCount;
    final Context
            context;
    private final int
            threadCount;
    int
            target;
    String
            sessionId,
            jobId;
    byte []
            blob;
    PoolClient
            client;
    /**
     * Millisecond timestamps read by getHashRate, which treats the head as the oldest entry.
     */
    ArrayDeque
            hashTimes;

    public Miner(Context context, Handler handler, String host, int port, String login, int threadCount, MiningListener listener, int hashCount) {
        this.context = context;
        this.handler = handler;
        this.host = host;
        this.port = port;
        this.login = login;
        this.threadCount = threadCount;
        startTime = SystemClock.elapsedRealtime();
        this.hashCount = hashCount;
        hashTimes = new ArrayDeque();
        this.listener = listener;
    }

    // post status through the handler
    private void postStatus(String status) {
        // Clearing error after posting means each error is reported once, and the next status
        // starts without it.
        handler.post(new StatusPostTask(this, status));
        error=null;
    }

    // native hasher
    static native void longHash(byte [] in, byte [] out);

    public synchronized long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }
    public synchronized void setError(String error) {
        this.error = error;
    }

    public synchronized int getHashCount() {
        return hashCount;
    }

    /**
     * Averages over the entries in hashTimes. With 20 entries and the head 4000 ms old, the rate
     * is 20 / 4.0 = 5 hashes per second. Fewer than 10 entries, or a span under 10 ms, gives 0
     * instead of a noisy reading or a division by a near-zero span.
     */
    public synchronized float getHashRate() {
        float hashRate;
        if (hashTimes.size() < 10)
            hashRate = 0;
        else {
            long span = SystemClock.elapsedRealtime() - ((Long) hashTimes.element()).longValue();

            if (span < 10)
                hashRate = 0;
            else
                hashRate = (float) ((double) hashTimes.size() / ((double)span * 0.001));
        }

        return hashRate;
    }

    @Override
    // main miner thread. Connects to the pool, reads jobs and runs the worker threads
    public void run() {
        int exit = 0;
        int retryCount = 0;
        error=null;
        // Resetting the clock here makes elapsed count from the start of this run rather than from
        // construction.
        startTime = SystemClock.elapsedRealtime();

        while (true) {
            if (Thread.interrupted())
                break;

            // connect and login to the mining pool
            try {
                error = null;
                client = new PoolClient(host, port);
                // Disabling Nagle's algorithm sends each short JSON line at once instead of
                // holding it for batching.
                client.getChannel().socket().setTcpNoDelay(true);
                client.write(("{\"method\":\"login\",\"params\":{\"login\":" + JSONObject.quote(login) + ",\"agent\":\"android/0.03\"},\"id\":1,\"jsonrpc\":\"2.0\"}\n").getBytes());
            } catch (Exception e) {
                if (++retryCount >= maxRetries) {
                    postStatus(context.getString(R.string.networkProblem));
                    break;
                } else try {
                    Thread.sleep(3000);// 3 sec. delay
                } catch (InterruptedException iE) {
                    break;
                }
                continue;
            }

            // read login response
            ByteArrayOutputStream line = new ByteArrayOutputStream();

            try {
                // Collects bytes up to the newline that ends the login reply; the newline itself
                // is not stored.
                for (byte c = client.readByte(); c !=
                        '\n'; c = client.readByte())
                    line.write(c);
            }
            catch (IOException e) {
                client.close();
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException iE) {
                    break;
                }

                // A failed read sets retryCount to 1 instead of incrementing it, so failures at
                // this step keep reconnecting every 3 seconds without reaching maxRetries.
                retryCount = 1;
                continue;
            }

            // parse login response, extract the first job and target
            try {
                JSONObject j = new JSONObject(line.toString());
                sessionId = j.getJSONObject("result").getString("id");
                jobId = j.getJSONObject("result").getJSONObject("job").getString("job_id");
                blob = HexUtil.toBytes(j.getJSONObject("result").getJSONObject("job").getString("blob"));
                byte [] t = HexUtil.toBytes(j.getJSONObject("result").getJSONObject("job").getString("target"));
                // The first four target bytes form a little-endian int: bytes 12 34 56 78 give
                // 0x78563412. The lower three bytes are masked with 0xFF so sign extension cannot
                // spill into the higher bits. t[3] is not masked, so it alone supplies the sign.
                int tt = t[3] << 24 | (t[2] & 0xFF) << 16 | (t[1] & 0xFF) << 8;
                tt |= t[0] & 0xFF;
                target = tt;
            }
            catch (JSONException e) {
                // A reply without a job (for example a rejected login) counts as a failed connect.
                e.printStackTrace();
                client.close();
                if (++retryCount >= maxRetries) {
                    postStatus(context.getString(R.string.networkProblem));
                    break;
                } else try {
                    Thread.sleep(3000);
                } catch (InterruptedException iE) {
                    break;
                }
                continue;
            }

            ArrayList threadList = new ArrayList();

            // start worker threads
            for (int i = 0; i < threadCount; ++i) {
                // Each worker gets a distinct starting value that is a multiple of 1000000, so
                // thread 2 gets 2000000. Workers also run at minimum priority so the UI keeps
                // precedence.
                Thread thread = new Thread(new MinerThread(this, 1000000 * i));
                threadList.add(thread);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            postStatus(context.getString(R.string.miningStarted));

            // main loop, read job data
            while (true) {
                line = new ByteArrayOutputStream();

                try {
                    for (byte c = client.readByte(); c !=
                            '\n'; c = client.readByte())
                        line.write(c);
                }
                catch (ClosedByInterruptException e1) {
                    // Clears the interrupt flag so the join calls below wait for the workers
                    // instead of throwing at once. exit = 1 then ends the outer loop after
                    // cleanup.
                    Thread.interrupted();
                    exit = 1;
                    break;
                }
                catch (IOException e1) {
                    // A network error stops the workers and posts the stop status with this text.
                    // The outer loop then reconnects with retryCount reset to 0.
                    error = context.getString(R.string.networkProblem);
                    exit = 0;
                    break;
                }
                try {
                    // parse job data, set shared variables with locks
                    JSONObject j = new JSONObject(line.toString());

                    // Only "job" notifications change state; any other message is read and
                    // ignored.
                    if (j.has("method")) {
                        if (j.getString("method").equals("job")) {
                            // The lock makes jobId, blob and target change together, so any reader
                            // synchronized on this miner sees all three from the same job.
                            synchronized (this) {
                                jobId = j.getJSONObject("params").getString("job_id");
                                blob = HexUtil.toBytes(j.getJSONObject("params").getString("blob"));
                                byte [] t = HexUtil.toBytes(j.getJSONObject("params").getString("target"));
                                int tt = t[3] << 24 | (t[2] & 0xFF) << 16 | (t[1] & 0xFF) << 8;
                                tt |= t[0] & 0xFF;
                                target = tt;
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    Log.e("Miner", "invalid JSON");
                    // A malformed line is skipped, and reading continues on the same connection.
                    continue;
                }

            }

            // simply stop threads
            for (int i = 0; i < threadList.size(); ++i) {
                ((Thread)threadList.get(i)).interrupt();

                // Waiting for each worker ensures none is still running when the client closes and
                // a new set may start. If this thread is interrupted while waiting, exit = 1 stops
                // the outer loop once cleanup finishes.
                try {
                    ((Thread)threadList.get(i)).join();
                }
                catch (InterruptedException e) {
                    exit = 1;
                }

            }
            client.close();

            // report the stop status
            String msg = context.getString(R.string.miningStopped);

            if (error != null)
                msg = msg + " " + error;

            postStatus(msg);

            if (exit == 1)
                break;

            // A connection that reached mining resets the failure count, so a later outage gets
            // the full maxRetries attempts again.
            retryCount = 0;
        }
    }
}
