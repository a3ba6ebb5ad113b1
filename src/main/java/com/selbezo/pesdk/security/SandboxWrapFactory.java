/*
 * Wraps each Java object handed to Rhino scripts, refusing any whose class name starts with an
 * entry of SandboxConstants.blackoutNames and wrapping the rest as SandboxNativeJavaObject.
 */
package com.selbezo.pesdk.security;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * java层对js的安全管理，javaScript通过java包装类调用java对象时，创建安全管理对象。
 */
public class SandboxWrapFactory extends WrapFactory {
    /**
     * javaScript通过java包装类调用java对象时，创建安全管理对象。
     */
    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
        // A null object skips the blacklist and is still wrapped.
        String objType = null;
        if (javaObject != null) {
            objType = javaObject.getClass().getCanonicalName();
            // getCanonicalName is null for anonymous and local classes, so their binary name, such
            // as Outer$1, is checked instead.
            if (objType == null) {
                objType = javaObject.getClass().getName();
            }
        }
        if (objType != null) {
            for (String blackoutName : SandboxConstants.blackoutNames) {
                // A plain prefix test, so one package entry covers every class beneath it.
                if (objType.startsWith(blackoutName)) {
                    // No wrapper is returned for blacklisted types.
                    return null;
                }
            }
        }
        return new SandboxNativeJavaObject(scope, javaObject, staticType);
    }
}
