/*
 * Null-tolerant reflection helpers: lookups start at the object's own class, climb through its
 * superclasses, force access, and return null or a caller-given fallback instead of throwing.
 * Passing a Class object to `field`, `call` or `method` targets static members of that class.
 */
package joker.darkbot;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Reflect {
    private Reflect() {}

    /**
     * The nearest class that declares the name wins. Any failure, including a failed read of a
     * field that was found, moves the search to the superclass. A null result cannot tell "not
     * found" from a null value.
     */
    public static Object field(Object object, String name) {
        if (object == null) return null;
        Class<?> cls = object instanceof Class ? (Class<?>) object : object.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object instanceof Class ? null : object);
            } catch (Throwable ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The same search as `field`, for a static field of a given class; a null class gives null.
     */
    public static Object staticField(Class<?> cls, String name) {
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (Throwable ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Matches by name and argument count only, ignoring parameter types. Among same-count
     * overloads in one class, the pick follows `getDeclaredMethods` order, which is unspecified. A
     * missing method or a failed invocation both return null.
     */
    public static Object call(Object object, String name, Object... args) {
        if (object == null) return null;
        Class<?> cls = object instanceof Class ? (Class<?>) object : object.getClass();
        Method found = null;
        while (cls != null && found == null) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    found = method;
                    break;
                }
            }
            cls = cls.getSuperclass();
        }
        if (found == null) return null;
        try {
            found.setAccessible(true);
            return found.invoke(object instanceof Class ? null : object, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The same matching rule as `call`, but it returns the accessible Method without invoking it.
     */
    public static Method method(Object object, String name, int parameters) {
        if (object == null) return null;
        Class<?> cls = object instanceof Class ? (Class<?>) object : object.getClass();
        while (cls != null) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * A Number truncates (3.9 gives 3) and a Boolean gives 1 or 0. Text is parsed, so "12" gives
     * 12, while null and non-numeric text give the fallback.
     */
    public static int intVal(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A Number converts directly; otherwise the text is parsed, and null or unparsable input gives
     * the fallback.
     */
    public static double doubleVal(Object value, double fallback) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The fallback applies only to null. Any other non-Boolean is true only when its text equals
     * "true", ignoring case.
     */
    public static boolean boolVal(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return fallback;
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Maps null to "" so callers can test `length()` without a null check.
     */
    public static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Arrays of any component type are copied into a new list, with primitives boxed. Anything
     * else that is not Iterable gives an empty list.
     */
    public static Iterable<?> iterable(Object value) {
        if (value instanceof Iterable) return (Iterable<?>) value;
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<Object>();
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) out.add(Array.get(value, i));
            return out;
        }
        return Collections.emptyList();
    }
}
