/*
 * Call adapter factory that moves delivery of every Observable service result onto the Android
 * main thread. The actual adapting is delegated to the next factory Retrofit finds after it.
 */
package app.rest.adapter;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ObservableCallAdapterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<?, ?> get(Type returnType, final Annotation[] annotations, final Retrofit retrofit) {
        // Only Observable return types; null declines the rest.
        if (getRawType(returnType) != Observable.class) {
            return null;
        }
        // nextCallAdapter starts after this factory, so the delegate is the envelope adapter or
        // the RxJava adapter.
        final CallAdapter delegate = retrofit.nextCallAdapter(this, returnType, annotations);
        return new CallAdapter<Object, Object>() {
            @Override
            public Object adapt(Call<Object> call) {
                Observable observable = (Observable) delegate.adapt(call);
                // Applied to every Observable this factory returns.
                return observable.observeOn(AndroidSchedulers.mainThread());
            }

            @Override
            public Type responseType() {
                // Reports the delegate's type, so the body is parsed as the downstream adapter
                // expects.
                return delegate.responseType();
            }
        };
    }

}
