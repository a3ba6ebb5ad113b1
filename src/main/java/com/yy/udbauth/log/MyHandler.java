/*
 * Passes messages on its looper's thread to the listener: what 1 goes to onWriteToFile, 2 to
 * onWriteToDB and 3 to onUploadDB, each with msg.obj where one is given. Other values are ignored.
 */
package com.yy.udbauth.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** LogHelper's worker: what 1 writes a file line, 2 a database entry, 3 uploads the database. */
public class MyHandler extends Handler {
    public interface OnHandlerListener {
        void onInit();

        void onWriteToFile(Object logObj);

        void onWriteToDB(Object logObj);

        void onUploadDB();
    }

    private final OnHandlerListener listener;

    public MyHandler(Looper looper, OnHandlerListener listener) {
        super(looper);
        this.listener = listener;
        // Posted from the constructor, so onInit runs on the looper thread ahead of any message
        // sent normally after construction.
        post(new Runnable() {
            @Override
            public void run() {
                MyHandler.this.listener.onInit();
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                listener.onWriteToFile(msg.obj);
                break;
            case 2:
                listener.onWriteToDB(msg.obj);
                break;
            case 3:
                listener.onUploadDB();
                break;
        }
    }
}
