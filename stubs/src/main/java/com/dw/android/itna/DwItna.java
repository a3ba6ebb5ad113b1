// Stand-in for DwItna, the maker's native code runner of the sign-in SDK: a device of the host,
// not rebuilt; it runs nothing and answers no data.
package com.dw.android.itna;

import android.content.Context;

public class DwItna {
    public static byte[] a(Context context, byte[] code) {
        return null;
    }
}
