package com.cyvonex.app_school.network.subscriber;

import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.net.ApiClient;

import retrofit2.HttpException;
import rx.Subscriber;

/**
 * Subscriber for the app's API calls. A result goes to onSuccess, unless the caller takes onNext
 * itself. An HTTP error goes to onApiError with the server's error body, any other failure to
 * onOtherError; when the handler returns false and showError is set, ApiClient shows its default
 * toast.
 */
public class ApiSubscriber<T> extends Subscriber<T> {

    private final boolean showError;

    public ApiSubscriber(boolean showError) {
        this.showError = showError;
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    public void onSuccess(T t) {
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            ErrorMessage errorMessage = ApiClient.parseError((HttpException) e);
            if (!onApiError(code, errorMessage) && showError) {
                ApiClient.showError(code, errorMessage);
            }
        } else if (!onOtherError(e) && showError) {
            ApiClient.showNetError(e);
        }
    }

    /**
     * @return true when the error is handled here
     */
    public boolean onApiError(int code, ErrorMessage errorMessage) {
        return false;
    }

    /**
     * @return true when the error is handled here
     */
    public boolean onOtherError(Throwable e) {
        return false;
    }
}
