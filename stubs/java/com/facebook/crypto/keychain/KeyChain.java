// Stand-in for Facebook Conceal (com.facebook.crypto): the source of the keys Crypto works with.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {

    /**
     * The key of the MAC streams; the same key on every call.
     */
    byte[] getMacKey() throws KeyChainException;
}
