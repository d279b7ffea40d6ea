// Stand-in for Facebook Conceal (com.facebook.crypto.Crypto), built on javax.crypto: MAC streams
// with HMAC-SHA256 over the entity name and the data, the MAC written after the data.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String MAC_ALGORITHM = "HmacSHA256";

    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    /**
     * True when the MAC algorithm is present on this platform.
     */
    public boolean isAvailable() {
        try {
            Mac.getInstance(MAC_ALGORITHM);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Data written passes through unchanged; close() appends the MAC of the entity and the data.
     */
    public OutputStream getMacOutputStream(OutputStream out, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        return new MacOutputStream(out, createMac(entity));
    }

    /**
     * Reads data written by getMacOutputStream without its MAC; reaching the end checks the MAC
     * and throws IOException when it does not match.
     */
    public InputStream getMacInputStream(InputStream in, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        return new MacInputStream(in, createMac(entity));
    }

    private Mac createMac(Entity entity) throws KeyChainException, CryptoInitializationException {
        byte[] key = keyChain.getMacKey();
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
            mac.update(entity.getBytes());
            return mac;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    private static class MacOutputStream extends FilterOutputStream {
        private final Mac mac;
        private boolean closed;

        MacOutputStream(OutputStream out, Mac mac) {
            super(out);
            this.mac = mac;
        }

        @Override
        public void write(int b) throws IOException {
            mac.update((byte) b);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mac.update(b, off, len);
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            out.write(mac.doFinal());
            super.close();
        }
    }

    /**
     * Holds back the last MAC-length bytes read, which are the MAC once the end is reached.
     */
    private static class MacInputStream extends FilterInputStream {
        private final Mac mac;
        private byte[] tail;
        private boolean verified;

        MacInputStream(InputStream in, Mac mac) throws IOException {
            super(in);
            this.mac = mac;
            tail = new byte[mac.getMacLength()];
            int filled = 0;
            while (filled < tail.length) {
                int read = in.read(tail, filled, tail.length - filled);
                if (read == -1) {
                    throw new IOException("Stream too short to hold a MAC");
                }
                filled += read;
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int read;
            do {
                read = read(one, 0, 1);
            } while (read == 0);
            return read == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            byte[] chunk = new byte[len];
            int read = in.read(chunk, 0, len);
            if (read == -1) {
                if (!verified) {
                    if (!MessageDigest.isEqual(mac.doFinal(), tail)) {
                        throw new IOException("Mac not verified");
                    }
                    verified = true;
                }
                return -1;
            }
            byte[] joined = new byte[tail.length + read];
            System.arraycopy(tail, 0, joined, 0, tail.length);
            System.arraycopy(chunk, 0, joined, tail.length, read);
            System.arraycopy(joined, 0, b, off, read);
            mac.update(joined, 0, read);
            tail = Arrays.copyOfRange(joined, read, joined.length);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            byte[] buffer = new byte[(int) Math.min(n, 1024)];
            long skipped = 0;
            while (skipped < n) {
                int read = read(buffer, 0, (int) Math.min(n - skipped, buffer.length));
                if (read == -1) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
