/*
 * Default Gson envelope for @NonRestful responses. isSuccess is true only for code 0, and the
 * message and payload are read from whichever of their listed JSON keys is present.
 */
package app.rest;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> implements ResponseWrapper<T> {

    private int code;

    @SerializedName(value = "msg", alternate = {"message", "errmsg"})
    private String message;

    @SerializedName(value = "data", alternate = {"result", "detail"})
    private T data;

    @Override
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public T getData() {
        return data;
    }
}
