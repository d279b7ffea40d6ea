package com.valvomex.miner;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One hashing worker. It hashes its own copy of the current job blob with its own nonces and
 * submits every share whose hash meets the job's target.
 */
class MinerThread implements Runnable {

    /**
     * Where the 4-byte nonce sits in a CryptoNote hashing blob, after the two version bytes, the
     * 5-byte varint timestamp and the 32-byte previous block hash.
     */
    static final int NONCE_OFFSET = 39;
    /**
     * The miner's hash rate is taken from at most this many recent timestamps.
     */
    static final int MAX_HASH_TIMES = 100;

    private final Miner miner;
    private final int startNonce;

    MinerThread(Miner miner, int startNonce) {
        this.miner = miner;
        this.startNonce = startNonce;
    }

    @Override
    public void run() {
        byte[] jobBlob = null;
        byte[] work = null;
        byte[] hash = new byte[32];
        String jobId = null;
        String sessionId;
        int target;
        int nonce = startNonce;

        while (!Thread.currentThread().isInterrupted()) {
            // The miner replaces jobId, blob and target together under its lock, and each job
            // gets a new blob array, so a changed reference means a new job.
            synchronized (miner) {
                if (miner.blob != jobBlob) {
                    jobBlob = miner.blob;
                    work = jobBlob.clone();
                    jobId = miner.jobId;
                    nonce = startNonce;
                }
                target = miner.target;
                sessionId = miner.sessionId;
            }

            // The nonce goes little-endian into the private copy only, never into the shared blob.
            work[NONCE_OFFSET] = (byte) nonce;
            work[NONCE_OFFSET + 1] = (byte) (nonce >> 8);
            work[NONCE_OFFSET + 2] = (byte) (nonce >> 16);
            work[NONCE_OFFSET + 3] = (byte) (nonce >> 24);

            Miner.longHash(work, hash);

            synchronized (miner) {
                miner.hashCount++;
                miner.hashTimes.addLast(Long.valueOf(SystemClock.elapsedRealtime()));
                if (miner.hashTimes.size() > MAX_HASH_TIMES)
                    miner.hashTimes.removeFirst();
            }

            // The last four hash bytes, read little-endian, are compared unsigned with the target.
            // For example, target 0xffffff00 accepts a hash ending in 00 00 00 ff.
            long value = (hash[28] & 0xFFL) | (hash[29] & 0xFFL) << 8 | (hash[30] & 0xFFL) << 16 | (hash[31] & 0xFFL) << 24;
            if (value < (target & 0xFFFFFFFFL))
                submit(sessionId, jobId, HexUtil.toHex(new byte[]{work[NONCE_OFFSET], work[NONCE_OFFSET + 1], work[NONCE_OFFSET + 2], work[NONCE_OFFSET + 3]}), HexUtil.toHex(hash));

            nonce++;
        }
    }

    /**
     * The pool's reply is read and ignored by the miner thread. A failed write is only logged,
     * because the miner thread sees the lost connection itself.
     */
    private void submit(String sessionId, String jobId, String nonce, String result) {
        try {
            miner.client.write(("{\"method\":\"submit\",\"params\":{\"id\":" + JSONObject.quote(sessionId) + ",\"job_id\":" + JSONObject.quote(jobId) + ",\"nonce\":\"" + nonce + "\",\"result\":\"" + result + "\"},\"id\":1,\"jsonrpc\":\"2.0\"}\n").getBytes());
        } catch (IOException e) {
            Log.e("MinerThread", "submit failed: " + e);
        }
    }
}
