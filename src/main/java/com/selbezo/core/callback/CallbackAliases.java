package com.selbezo.core.callback;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callback interfaces of this package name each of their three hooks (result, failure,
 * cancel check) under several names, because callers and implementors use different ones. An
 * implementor overrides one name of each hook; the interface's default methods hand a call made
 * under any other name of that hook to the one the implementor wrote.
 */
final class CallbackAliases {

    private static final Method NONE;
    static {
        try {
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /** (implementor class, interface, hook) -> the implementor's method, or NONE */
    private static final Map<String, Method> cache = new ConcurrentHashMap<String, Method>();

    private CallbackAliases() {}

    /**
     * Calls the implementor's own method for a hook: the first name of names, with argCount
     * parameters, that target's class declares (not the interface's default). Returns null when
     * it wrote none of them.
     */
    static Object call(Object target, Class<?> iface, String[] names, int argCount, Object... args) {
        Method m = find(target.getClass(), iface, names, argCount);
        if (m == null) {
            return null;
        }
        // An implementor's hook that calls another name of the same hook unqualified (e.g.
        // isCanceled() { return isFinishing(); } in a screen's anonymous callback, meaning the
        // screen's isFinishing) lands here again: that inner call answers null instead of looping.
        String running = System.identityHashCode(target) + "/" + names[0] + "/" + argCount;
        if (!RUNNING.get().add(running)) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            RUNNING.get().remove(running);
        }
    }

    /** the hooks being run on this thread, "target/hook/argCount" */
    private static final ThreadLocal<java.util.Set<String>> RUNNING = new ThreadLocal<java.util.Set<String>>() {
        @Override
        protected java.util.Set<String> initialValue() {
            return new java.util.HashSet<String>();
        }
    };

    static boolean isTrue(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    private static Method find(Class<?> type, Class<?> iface, String[] names, int argCount) {
        String key = type.getName() + '/' + iface.getName() + '/' + names[0] + '/' + argCount;
        Method cached = cache.get(key);
        if (cached == null) {
            cached = NONE;
            search:
            for (String name : names) {
                for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.isBridge() || m.isSynthetic() || !m.getName().equals(name)
                                || m.getParameterTypes().length != argCount) {
                            continue;
                        }
                        m.setAccessible(true);
                        cached = m;
                        break search;
                    }
                }
            }
            cache.put(key, cached);
        }
        return cached == NONE ? null : cached;
    }
}
