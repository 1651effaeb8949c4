/*
 * Looks up one public method by name and parameter types and calls it reflectively, turning call
 * failures into logged null or default results. A null class yields an empty wrapper whose every
 * call returns null or the given default.
 */
package com.meldelix.sdk.zap.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper for a reflection-invokable method.
 */
public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private final Method mMethod;

    public ReflectionMethod(Class<?> classObject, String name, Class<?>... parameterTypes) {
        if (null == classObject) {
            mMethod = null;
            return;
        }
        try {
            // getMethod finds public methods, inherited ones included; a missing method becomes an
            // IllegalArgumentException.
            mMethod = classObject.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object invokeObject(Object object, Object... arguments) {
        Object result = null;
        if (null != mMethod) {
            try {
                result = mMethod.invoke(object, arguments);
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the target method are logged, and the result stays
                // null.
                Log.e(LOG_TAG, "error calling method " + this, e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
            }
        }
        return result;
    }

    public <Type> Type invokeObjectOfType(Object object, Class<Type> resultType, Type defaultValue, Object... arguments) {
        Type value;
        if (null == mMethod) {
            value = defaultValue;
        } else {
            Object result = invokeObject(object, arguments);
            // A result of the wrong type falls back to defaultValue, but a null result stays null,
            // so invokeString can return null despite having a default.
            value = (null != result && !resultType.isInstance(result)) ? defaultValue : resultType.cast(result);
        }
        return value;
    }

    public String invokeString(Object object, String defaultValue, Object... arguments) {
        return invokeObjectOfType(object, String.class, defaultValue, arguments);
    }

    public boolean invokeBoolean(Object object, boolean defaultValue, Object... arguments) {
        Boolean result = invokeObjectOfType(object, Boolean.class, null, arguments);
        // Failures and null results both give defaultValue here, because null is passed as the
        // inner default; a returned Boolean.TRUE gives true.
        return (null == result) ? defaultValue : result;
    }

    @Override
    public String toString() {
        return (null == mMethod) ? "<null>" : mMethod.getName();
    }
}
