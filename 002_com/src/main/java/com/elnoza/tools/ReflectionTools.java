/*
 * Works on objects by class name and reflection rather than by static type. isObjectInstanceOf
 * compares names up the superclass chain, and executeMethod picks a public method by name,
 * argument count and argument fit, then invokes it.
 */
package com.elnoza.tools;

import java.lang.reflect.Method;

/**
 * Reaches members of objects whose classes may come from another class loader.
 */
public final class ReflectionTools {

    private ReflectionTools() {}

    /**
     * @return whether the object's class or one of its superclasses or interfaces has the name of
     *         the given class
     */
    public static boolean isObjectInstanceOf(Object object, Class<?> type) {
        if (object == null) {
            return false;
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(type.getName())) {
                return true;
            }
            // Only interfaces declared directly by each class in the chain are compared, not the
            // interfaces those interfaces extend.
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals(type.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls the public method of that name whose parameters take the arguments.
     *
     * @return what the method returns
     */
    public static Object executeMethod(Object object, String methodName, Object... arguments) throws Exception {
        // getMethods lists public methods including inherited ones; the first that fits is called,
        // and the order of that array is not defined where several overloads fit.
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length && accepts(method, arguments)) {
                return method.invoke(object, arguments);
            }
        }
        // Reached only when no public method of that name and argument count accepts the
        // arguments.
        throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Method method, Object[] arguments) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Null arguments and primitive parameters are not checked, so a null fits any
            // parameter and e.g. an Integer passes for an int parameter.
            if (arguments[i] != null && !types[i].isPrimitive() && !types[i].isInstance(arguments[i])) {
                return false;
            }
        }
        return true;
    }
}
