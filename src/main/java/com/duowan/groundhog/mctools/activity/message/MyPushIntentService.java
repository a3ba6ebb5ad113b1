/*
 * Receives pushes delivered by the Umeng message service and acts on them on the main thread. A
 * notification-type push is shown directly from its text, title and ticker. Its tap and dismiss go
 * to NotifyMessageBroadCastReceiver under actions that the receiver reports through UTrack. A
 * custom-type push is rebroadcast within the app so MessageBroadCastReceiver decides whether and
 * how to notify. The static notificationManager is assigned in onCreate, which the service
 * lifecycle runs before any onMessage.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.duowan.groundhog.mctools.R;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengMessageService {
	private static final String logTag = MyPushIntentService.class.getName();
	/**
	 * A fixed id, so each new notification-type push replaces the one shown before it.
	 */
	public static int notificationId = -1001;
	public static NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onMessage(final Context context, final Intent intent) {
		try{
			// Parsing and notifying happen in the posted Runnable on the UI thread, so their
			// exceptions are logged by the inner catch, not the outer one.
			Handler mHandler= new Handler(getMainLooper());
			 mHandler.post(new Runnable() {
				   @Override
				   public void run() {
				       // The body extra is the whole JSON payload; if it is missing or malformed,
				       // UMessage construction throws into the inner catch and nothing is shown.
				       String message = intent.getStringExtra("body");
					   try {
					       
					      UMessage msg = new UMessage(new JSONObject(message));
					      if (msg.display_type.equals("notification")) {
				        	String contentText = msg.text;
				        	String contentTitle =msg.title;
				        	String tickerText = msg.ticker;
				        	// The raw JSON travels in both intents so the receiver can rebuild the
				        	// UMessage for tracking and routing.
				        	Intent deleteIntent =  new Intent(context, NotifyMessageBroadCastReceiver.class);
				        	deleteIntent.setAction("mctools_action_message_notify_delete");
				        	deleteIntent.putExtra("message", message);
				        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per
				        	// action and swaps in the newest message extras.
				        	PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0,deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				        	Intent resultIntent = new Intent(context, NotifyMessageBroadCastReceiver.class);
				        	resultIntent.setAction("mctools_action_message_notify_click");
				        	resultIntent.putExtra("message", message);
				        	PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0,resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


				        	Notification notification = new NotificationCompat.Builder( context ).setWhen(System.currentTimeMillis()).setContentText(contentText)
				        	.setContentTitle(contentTitle).setSmallIcon(R.drawable.tbs_logo).setContentIntent(resultPendingIntent).
				        	setDeleteIntent(deletePendingIntent).setTicker(tickerText).setAutoCancel(true).setOngoing(false).setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_MAX).build();
				        	// The manager is the static one set in onCreate, not one taken from
				        	// the passed context.
				        	notificationManager.notify(notificationId, notification);
				        }else if (msg.display_type.equals("custom")) {
				        	// Limited to this package, so only this app's receivers get the custom
				        	// payload.
				        	Intent customMessageIntent = new Intent("duowan_action_application_custom_message");   
							customMessageIntent.putExtra("message", message);   
							customMessageIntent.setPackage(getPackageName());
						    sendBroadcast(customMessageIntent);  
				        }
					   
				   } catch (Exception e) {
						Log.e(logTag, String.valueOf(e.getMessage()));
				   }
				       
				   }
				});
		} catch (Exception e) {
		       Log.e(logTag, e.getMessage());
		   }
	}
}
