/*
 * Unchecked exception carrying a server error code and message; getMessage returns the message it
 * was given.
 */
package app.rest;

public class ApiException extends RuntimeException {
    private int code;
    private String message;

    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
