/*
 * Reads the display density scale factor, from a Context stored in a static field or from one
 * passed per call.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;

public class DisplayHelper {

    private  static Context context;

    /**
     * setContext must run first, since the static context stays null until then.
     */
    public  static   float getDensity(){
      return context.getResources().getDisplayMetrics().density;
    }

    public  static void setContext(Context contextc){
        context=contextc;
    }

    public  static   float getDensityFrom(Context c){
        return c.getResources().getDisplayMetrics().density;
    }
}
