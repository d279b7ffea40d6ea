// Stand-in for Facebook Conceal (com.facebook.crypto): the key strength given to a key chain.
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_256(32);

    /** Key length in bytes. */
    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
