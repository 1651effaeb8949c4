/*
 * Loads a class by name, or gives null when it is absent.
 */
package com.meldelix.sdk.zap.reflection;

/**
 * Looks up an optional class by name.
 */
public class ReflectionClass {
    /**
     * Returns null when the class is not on the class path.
     */
    public static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
