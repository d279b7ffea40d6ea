// Stand-in for Facebook Conceal (com.facebook.android.crypto.keychain.AndroidConceal): the entry
// point that makes Crypto objects.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.keychain.KeyChain;

public class AndroidConceal {
    private static final AndroidConceal INSTANCE = new AndroidConceal();

    public static AndroidConceal get() {
        return INSTANCE;
    }

    /**
     * A Crypto that takes its keys from the given key chain.
     */
    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
