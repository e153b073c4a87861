package app.rest.adapter;

import app.rest.ApiException;
import app.rest.ApiResponse;
import app.rest.ResponseWrapper;
import app.rest.TypeUtils;

import c.b_2;
import c.c_2;
import c.n;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import rx.c.e;
import rx.e_2;

public class ResponseWrapperCallAdapterFactory extends c_2.a_2 {

    private Class wrapperClass = ApiResponse.class;

    @Override
    public c_2<?, ?> a(Type returnType, final Annotation[] annotations, final n retrofit) {
        // Only e_2 return types are handled; null declines the method.
        if (a(returnType) != e_2.class) {
            return null;
        }
        final Class wrapClass = TypeUtils.getWrapperClass(annotations);
        // Methods without @NonRestful are declined.
        if (wrapClass == null) {
            return null;
        }
        // Uses the direct-interface check, so the wrapper must declare ResponseWrapper itself.
        if (!TypeUtils.implementsInterface(wrapClass, ResponseWrapper.class)) {
            throw new IllegalArgumentException("@NonRESTful makeup class should implemented ResponseWrapper.class");
        }
        // ApiResponse in the annotation (its default) keeps the field value; any other class
        // replaces it.
        Class resolvedWrapper = wrapperClass;
        if (!ApiResponse.class.equals(wrapClass)) {
            resolvedWrapper = wrapClass;
        }
        ParameterizedType parameterized = TypeUtils.wrapParameterized(returnType, resolvedWrapper);
        // The wrapped type is passed on, so the body is parsed as the wrapper, not as the bare
        // data.
        final c_2 delegate = retrofit.a(this, parameterized, annotations);
        return new c_2<Object, Object>() {
            @Override
            public Object a(b_2<Object> call) {
                e_2 observable = (e_2) delegate.a(call);
                // Each wrapper is replaced by its data, or the stream fails with ApiException.
                return observable.a(new e<ResponseWrapper<?>, Object>() {
                    @Override
                    public Object a(ResponseWrapper<?> wrapper) {
                        return unwrap(wrapper);
                    }
                });
            }

            @Override
            public Type a() {
                return delegate.a();
            }
        };
    }

    private Object unwrap(ResponseWrapper<?> wrapper) {
        // A non-success code becomes ApiException with the wrapper's code and message; data is not
        // read.
        if (!wrapper.isSuccess()) {
            int code = wrapper.getCode();
            String message = wrapper.getMessage();
            throw new ApiException(code, message);
        }
        // May be null on success when the payload field is absent.
        return wrapper.getData();
    }

}
