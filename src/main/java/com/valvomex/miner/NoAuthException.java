package com.valvomex.miner;

/**
 * Thrown by the ServerApi requests when the server does not accept the session token. It is
 * kept apart from IOException so callers can tell it from a network failure.
 */
public class NoAuthException extends Exception {
}
