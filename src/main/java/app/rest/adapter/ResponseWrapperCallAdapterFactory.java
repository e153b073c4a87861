/*
 * For Observable methods marked @NonRestful, asks the following adapters for
 * Observable<Wrapper<T>> so Gson parses the whole envelope. Each envelope is then mapped to its
 * payload, or the stream fails with ApiException. Unannotated or non-Observable methods are
 * declined and handled by later factories. Example: Observable<String> with the default annotation
 * is fetched as Observable<ApiResponse<String>> and emits the String data.
 */
package app.rest.adapter;

import app.rest.ApiException;
import app.rest.ApiResponse;
import app.rest.ResponseWrapper;
import app.rest.TypeUtils;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import rx.Observable;
import rx.functions.Func1;

public class ResponseWrapperCallAdapterFactory extends CallAdapter.Factory {

    private Class wrapperClass = ApiResponse.class;

    @Override
    public CallAdapter<?, ?> get(Type returnType, final Annotation[] annotations, final Retrofit retrofit) {
        // Only Observable return types are handled; null declines the method.
        if (getRawType(returnType) != Observable.class) {
            return null;
        }
        final Class wrapClass = TypeUtils.getWrapperClass(annotations);
        if (wrapClass == null) {
            return null;
        }
        // Checked while Retrofit sets up the method, before any request is made; only directly
        // declared interfaces count.
        if (!TypeUtils.implementsInterface(wrapClass, ResponseWrapper.class)) {
            throw new IllegalArgumentException("@NonRESTful makeup class should implemented ResponseWrapper.class");
        }
        // Uses the annotation's class; ApiResponse, including the annotation default, resolves to
        // the field's ApiResponse.
        Class resolvedWrapper = wrapperClass;
        if (!ApiResponse.class.equals(wrapClass)) {
            resolvedWrapper = wrapClass;
        }
        ParameterizedType parameterized = TypeUtils.wrapParameterized(returnType, resolvedWrapper);
        final CallAdapter delegate = retrofit.nextCallAdapter(this, parameterized, annotations);
        return new CallAdapter<Object, Object>() {
            @Override
            public Object adapt(Call<Object> call) {
                Observable observable = (Observable) delegate.adapt(call);
                return observable.map(new Func1<ResponseWrapper<?>, Object>() {
                    @Override
                    public Object call(ResponseWrapper<?> wrapper) {
                        return unwrap(wrapper);
                    }
                });
            }

            @Override
            public Type responseType() {
                return delegate.responseType();
            }
        };
    }

    private Object unwrap(ResponseWrapper<?> wrapper) {
        // An ApiException thrown inside map reaches subscribers as onError; on success the payload
        // is returned, which may be null.
        if (!wrapper.isSuccess()) {
            int code = wrapper.getCode();
            String message = wrapper.getMessage();
            throw new ApiException(code, message);
        }
        return wrapper.getData();
    }

}
