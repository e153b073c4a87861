package com.cyvonex.app_school.network.subscriber;

import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.net.ApiClient;

import retrofit2.HttpException;
import rx.Subscriber;

/**
 * Subscriber for the app's API calls. A result goes to onSuccess, unless the caller takes onNext
 * itself. An HTTP error goes to onApiError with the server's error body, any other failure to
 * onOtherError; when the handler returns false, ApiClient shows its default toast. For a request
 * made with the user's token (authorized), a 401 is answered by the token-expired dialog
 * (TokenAuthenticator), so no toast is shown for it.
 */
public class ApiSubscriber<T> extends Subscriber<T> {

    private final boolean authorized;

    public ApiSubscriber(boolean authorized) {
        this.authorized = authorized;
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
            if (!onApiError(code, errorMessage) && !(authorized && code == 401)) {
                ApiClient.showError(code, errorMessage);
            }
        } else if (!onOtherError(e)) {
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
