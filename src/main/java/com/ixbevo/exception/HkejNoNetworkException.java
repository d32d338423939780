package com.ixbevo.exception;

/**
 * Thrown when a request is attempted while the device has no network connection.
 */
public class HkejNoNetworkException extends Exception {

    /**
     * Carries only a fixed message and no cause, so the exception's type is what marks the missing
     * connection.
     */
    public HkejNoNetworkException() {
        super("No network connection");
    }
}
