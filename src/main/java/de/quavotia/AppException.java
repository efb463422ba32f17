/*
 * Unchecked base exception for the app that carries only a message.
 */
package de.quavotia;

public abstract class AppException extends RuntimeException {

    @SuppressWarnings({"WeakerAccess"})
    public AppException(String message) {
        super(message);
    }

}
