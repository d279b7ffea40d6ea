// Stand-in for Facebook Conceal (com.facebook.crypto): thrown when a key chain cannot give a key.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }
}
