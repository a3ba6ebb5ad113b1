/*
 * On a broadcast, reads the UpdateApkInfo stored under "apkinfo" in the intent extras and starts
 * an ApkDownloadTask for it; the task ignores the Integer argument.
 */
package com.selbezo.core.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 收到广播后开始下载更新包
 * 
 */
public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		Bundle extendInfo = intent.getExtras();
		UpdateApkInfo apkInfo = (UpdateApkInfo) extendInfo.getSerializable("apkinfo");
		new ApkDownloadTask(ctx, apkInfo).execute(new Integer[] { 10 });
	}
}
