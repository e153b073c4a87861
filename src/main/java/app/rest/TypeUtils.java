/*
 * Reflection helpers for the envelope call adapter. They find the wrapper class named by
 * @NonRestful and check that it implements the required interface. They also rebuild an
 * Observable<T> return type as Observable<Wrapper<T>>, so Retrofit and Gson parse the whole
 * envelope.
 */
package app.rest;

import app.rest.annotation.NonRestful;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import rx.Observable;

public class TypeUtils {

    // Wrapper class declared by @NonRestful, or null when the method has no such annotation
    public static Class getWrapperClass(Annotation[] annotations) {
        // The first @NonRestful found wins.
        for (Annotation annotation : annotations) {
            if (NonRestful.class.isInstance(annotation)) {
                return ((NonRestful) annotation).value();
            }
        }
        return null;
    }

    /**
     * Looks only at interfaces declared directly on obj, so a class that gets the interface
     * through a superclass or a superinterface yields false. An interf that is not an interface is
     * rejected with an exception.
     */
    public static boolean implementsInterface(Class obj, Class interf) {
        if (!interf.isInterface()) {
            throw new IllegalArgumentException("Reference must be a interface");
        }
        boolean implement = false;
        Class[] interfaces = obj.getInterfaces();
        for (Class i : interfaces) {
            if (interf.equals(i)) {
                implement = true;
                break;
            }
        }
        return implement;
    }

    // Turns the declared Observable<T> into Observable<Wrapper<T>>
    public static ParameterizedType wrapParameterized(final Type type, final Class wrapper) {
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                // The cast requires a parameterized Observable; for Observable<String> and
                // ApiResponse the result is [ApiResponse<String>].
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Type[] oldArgs = parameterizedType.getActualTypeArguments();
                return new Type[]{new ParameterizedTypeImpl(oldArgs, wrapper)};
            }

            @Override
            public Type getRawType() {
                // Raw type stays Observable, so only the argument gets wrapped.
                return Observable.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

}
