// Stand-in for the QQ wallet open SDK's answer (obfuscated name b_2): c the code (0 done,
// -1 cancelled), d its message, e the api's name.
package com.a.a.a.b.a;

public class b_2 {
    public int c;
    public String d;
    public String e;

    public boolean a() {
        return c == 0;
    }
}
