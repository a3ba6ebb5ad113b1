// Stand-in for the QQ wallet open SDK's pay answer (obfuscated name b_2): l the order's serial
// number, g the transaction, h the pay time, i the fee, j the callback URL, k the merchant's data.
package com.a.a.a.b.b;

public class b_2 extends com.a.a.a.b.a.b_2 {
    public String g;
    public String h;
    public String i;
    public String j;
    public String k;
    public String l;

    /** Whether the answer is only the wallet's receipt, without the payment's details. */
    public boolean c() {
        return g == null;
    }
}
