/*
 * An Activity that only calls the base onCreate and sets no content view of its own.
 */
package com.dallevex.mcpe.plugin;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
