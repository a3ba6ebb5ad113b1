package com.selbezo.pesdk.security;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * A Java object as scripts see it, without getClass, so scripts cannot climb from an object to its
 * class and on to reflection.
 */
public class SandboxNativeJavaObject extends NativeJavaObject {

    private static final long serialVersionUID = 1L;

    public SandboxNativeJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    @Override
    public Object get(String name, Scriptable start) {
        if ("getClass".equals(name) || "class".equals(name)) {
            return NOT_FOUND;
        }
        return super.get(name, start);
    }
}
