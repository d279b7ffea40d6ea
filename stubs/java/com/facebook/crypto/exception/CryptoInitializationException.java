// Stand-in for Facebook Conceal (com.facebook.crypto): thrown when the crypto primitives cannot be
// set up.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
