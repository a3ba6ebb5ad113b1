// Stand-in for the QQ wallet open SDK (not served; the obfuscated names its callers use): the
// listener that takes the wallet's answer.
package com.a.a.a.a;

public interface b_2 {
    void a(com.a.a.a.b.a.b_2 response);
}
