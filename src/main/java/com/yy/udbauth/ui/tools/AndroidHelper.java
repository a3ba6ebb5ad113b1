/*
 * Checks network availability for a Context by delegating to AUtils.isNetworkAvailable.
 */
package com.yy.udbauth.ui.tools;

import android.content.Context;

import com.yy.udbauth.AUtils;

public class AndroidHelper {
    public static boolean isNetworkAvailable(Context context) {
        return AUtils.isNetworkAvailable(context);
    }
}
