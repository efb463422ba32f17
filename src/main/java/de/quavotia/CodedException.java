/*
 * Unchecked exception that pairs its message with a fixed numeric code.
 */
package de.quavotia;

public class CodedException extends AppException {

    public final int code;

    @SuppressWarnings("WeakerAccess")
    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
