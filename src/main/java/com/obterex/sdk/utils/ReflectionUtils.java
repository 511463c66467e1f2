package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

    /**
     * Calls a public static method; null types means a method without parameters.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object... params)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        return clazz.getMethod(methodName, types == null ? new Class[0] : types).invoke(null, params);
    }

    /**
     * Calls a public method of an object; null types means a method without parameters.
     */
    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] types, Object... params)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return instance.getClass().getMethod(methodName, types == null ? new Class[0] : types).invoke(instance, params);
    }
}
