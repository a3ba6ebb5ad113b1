/*
 * Hides from Rhino scripts every class whose fully qualified name starts with any prefix in
 * SandboxConstants.blackoutNames; every other class stays visible.
 */
package com.selbezo.pesdk.security;

import org.mozilla.javascript.ClassShutter;

/**
 * 脚本安全控制类，目前用于控制脚本可以调用的类
 */
public class SandboxClassShutter implements ClassShutter {

    @Override
    public boolean visibleToScripts(String className) {
        for (String s : SandboxConstants.blackoutNames) {
            // 不能使用黑名单的类
            if (className.startsWith(s)){
                return false;
            }
        }
        return true;
    }

}
