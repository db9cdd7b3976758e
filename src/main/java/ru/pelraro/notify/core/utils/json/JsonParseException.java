package ru.pelraro.notify.core.utils.json;

/**
 * JSON text that could not be read into the expected type.
 */
public class JsonParseException extends Exception {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
