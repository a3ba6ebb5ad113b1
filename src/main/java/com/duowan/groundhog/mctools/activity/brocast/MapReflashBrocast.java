package com.duowan.groundhog.mctools.activity.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Tells the toolbox that the game's state changed ("com.duowan.relfashmap", sent after the game
 * is stopped): the broadcast's "position" extra goes to the handler as the message code.
 */
public class MapReflashBrocast extends BroadcastReceiver {

	Handler handler = null;

	public MapReflashBrocast(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (handler != null) {
			handler.sendEmptyMessage(intent.getIntExtra("position", 0));
		}
	}
}
