/*
 * Envelope contract: success flag, code, message and the payload the call adapter extracts.
 */
package app.rest;

public interface ResponseWrapper<T> {

    boolean isSuccess();

    int getCode();

    String getMessage();

    T getData();

}
