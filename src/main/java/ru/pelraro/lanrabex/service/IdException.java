package ru.pelraro.lanrabex.service;

/**
 * A push platform failed to handle the app's id or token.
 */
public class IdException extends Exception {

    public IdException(String message, Throwable cause) {
        super(message, cause);
    }
}
