package app.rest.adapter;

import c.b_2;
import c.c_2;
import c.n;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import rx.e_2;

public class ObservableCallAdapterFactory extends c_2.a_2 {

    @Override
    public c_2<?, ?> a(Type returnType, final Annotation[] annotations, final n retrofit) {
        // Only e_2 return types; null declines the rest.
        if (a(returnType) != e_2.class) {
            return null;
        }
        // Unlike the wrapper factory, the return type is passed on unchanged.
        final c_2 delegate = retrofit.a(this, returnType, annotations);
        return new c_2<Object, Object>() {
            @Override
            public Object a(b_2<Object> call) {
                e_2 observable = (e_2) delegate.a(call);
                // Applied to every e_2 this factory returns.
                return observable.a(rx.a.b.a_2.a());
            }

            @Override
            public Type a() {
                return delegate.a();
            }
        };
    }

}
