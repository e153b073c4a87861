/*
 * Hand-built ParameterizedType that names rawType with the given type arguments. A wrapper class
 * such as ApiResponse can then be parameterized at runtime and passed to Retrofit and Gson as the
 * type to parse.
 */
package app.rest;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ParameterizedTypeImpl implements ParameterizedType {
    private Type[] typeArguments;
    private Class rawType;

    public ParameterizedTypeImpl(Type[] typeArguments, Class rawType) {
        this.typeArguments = typeArguments;
        this.rawType = rawType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public String toString() {
        Type[] typeArguments = getActualTypeArguments();
        Type rawType = getRawType();
        // With no arguments only the raw name is returned. Otherwise, for rawType ApiResponse and
        // arguments [String], this yields app.rest.ApiResponse<java.lang.String>.
        if (typeArguments.length == 0) return $Gson$Types.typeToString(rawType);
        StringBuilder stringBuilder = new StringBuilder((typeArguments.length + 1) * 30);
        stringBuilder.append($Gson$Types.typeToString(rawType));
        stringBuilder.append("<").append($Gson$Types.typeToString(typeArguments[0]));
        for (int i = 1; i < typeArguments.length; i++) {
            stringBuilder.append(", ").append($Gson$Types.typeToString(typeArguments[i]));
        }
        return stringBuilder.append(">").toString();
    }

    @Override
    public Type getOwnerType() {
        // Null marks a top-level type with no enclosing class.
        return null;
    }
}
