/*
 * Turns download result messages into toasts and hook calls. what carries the download type and
 * arg1 the result code: 1 means success, 0 and 10 pass arg2 to onResult, and any other code is a
 * failure. The three hooks are empty, so a subclass decides what happens beyond the toasts.
 */
package com.duowan.groundhog.mctools.activity.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class DownloadResultHandler extends Handler {
    /**
     * When null, success and failure codes are dropped silently, hooks included. Only codes 0 and
     * 10 still reach onResult.
     */
    private Context context;

    public DownloadResultHandler(Context context) {
        this.context = context;
    }

    public void onResult(int downloadType, int taskId) {

    }

    public void onSuccess(int downloadType, Message msg) {

    }

    public void onFailure(int downloadType, int code) {

    }

    @Override
    public void handleMessage(Message msg) {
        int downloadType = msg.what;
        int code = msg.arg1;
        msg.obj.toString();
        switch (code) {
            case 1:
                if (context != null) {
                    ToastUtil.show(context.getApplicationContext(), R.string.toast_download_success);
                    onSuccess(downloadType, msg);
                }
                break;
            case 0:
            case 10:
                onResult(downloadType, msg.arg2);
                break;
            // A failure code that DownloadResultType names shows that name. Without a name, only
            // negative codes get the generic failure toast. For example, an unnamed code 5 shows
            // nothing but still calls onFailure.
            default:
                if (context != null) {
                    String result = ResourceDownloadTask.DownloadResultType.getName(code);
                    if (!StringUtil.isBlank(result)) {
                        ToastUtil.show(context.getApplicationContext(), result);
                    } else {
                        if (code < 0) {
                            ToastUtil.show(context.getApplicationContext(), R.string.toast_download_faild);
                        }
                    }
                    onFailure(downloadType, code);
                }

        }

    }
}
