/*
 * Handles taps and dismissals of notifications posted by MyPushIntentService and
 * MessageBroadCastReceiver. The raw JSON in the message extra is parsed into a UMessage for UTrack
 * reporting. A dismissal is only tracked, and a plain tap opens the target named by after_open. A
 * custom tap parses the JSON again with Gson into ResultPush.Custom and opens MainActivity with an
 * action chosen by the message type.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.duowan.groundhog.mctools.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMessageBroadCastReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		String message = intent.getStringExtra("message");
		UMessage msg = null;
		try {
			// If parsing fails, msg stays null and is passed on to tracking as it is.
			msg = new UMessage(new JSONObject(message));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("mctools_action_message_notify_delete".equals(action)) {
			// Dismissal is only reported; nothing is opened.
			UTrack.getInstance(context).trackMsgDismissed(msg);
		} else if ("mctools_action_message_notify_click".equals(action)) {
			UTrack.getInstance(context).trackMsgClick(msg);
			if (msg.display_type.equals("notification")) {
				Intent i;
				// 诸如Action为打开自定义Activity的消息
				if ("go_activity".equals(msg.after_open)) {
					i = new Intent();
					// The class name from the payload is resolved in this app's package, and every
					// extra pair from the push is copied as a string extra.
					i.setClassName("com.duowan.groundhog.mctools", msg.activity);
					if (msg.extra != null) {
						for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
							i.putExtra(entry.getKey(), entry.getValue());
				    	}
					}
				} else if ("go_url".equals(msg.after_open)) {
					i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					// go_url hands msg.url to whichever app handles ACTION_VIEW for it.
					i.setData(Uri.parse(msg.url));
				} else {
					// Any other after_open value, including none, opens the main screen.
					i = new Intent(context, MainActivity.class);
				}
				// NEW_TASK is set because the receiver's Context is not an activity, so there is
				// no current task to start into.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

		} else if ("mctools_action_message_notify_click_custom"
				.equals(action)) {

			UTrack.getInstance(context).trackMsgClick(msg);

			Intent notifyIntent = null;
			ResultPush.Custom custom = null;

			try {

				Type mType = new TypeToken<ResultPush>() {
				}.getType();
				Gson gson = new Gson();
				ResultPush push = gson.fromJson(message, mType);
				mType = new TypeToken<ResultPush.Custom>() {
				}.getType();
				// body.custom is itself a JSON string, so it needs a second Gson pass after the
				// outer ResultPush parse.
				custom = gson.fromJson(push.body.custom, mType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Types 1 to 4, the same categories MessageBroadCastReceiver notifies for, each start
			// MainActivity with their own action string; any other type leaves notifyIntent null.
			switch (custom.type) {
			case 1:
				notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent
						.setAction("action_status_bar_click_notify");
				notifyIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				break;
			case 2:
				notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent
						.setAction("action_status_bar_click_system");
				notifyIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				break;
			case 3:
				notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent
						.setAction("action_status_bar_click_reply");
				notifyIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				break;
			case 4:
				notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent
						.setAction("action_status_bar_click_private");
				// Private messages also carry the sender id and nickname, so the chat with that
				// sender can be identified.
				notifyIntent.putExtra("sendUserId", custom.sendUserId);
				notifyIntent.putExtra("nickName", custom.sendUserNickName);
				notifyIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				break;
			}
			// Guards the default case, where no intent was built and nothing is started.
			if (notifyIntent != null) {
				context.startActivity(notifyIntent);
			}
		}
	}

}
