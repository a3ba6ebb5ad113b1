/*
 * Handles a tap on a push notification from the vendor channel. It parses the push body on the
 * main thread, brings the main screen to the front, finishes this screen and then routes the
 * payload. A notification payload starts the activity, URL or main screen named by after_open. A
 * custom payload is rebroadcast in-app as "duowan_action_application_custom_message", and
 * MessageBroadCastReceiver turns it into a message-center notification.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class MIPushMessageActivity extends UmengNotifyClickActivity {
	private static String logTag = MIPushMessageActivity.class.getName();
	private Context activityContext;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_mipush);
		// Kept so the posted Runnable can build intents against this activity instead of against
		// the anonymous Runnable.
		activityContext=this;
	}
	@Override
	public void onMessage(final Intent intent) {
		super.onMessage(intent);
		try{
			// onMessage may arrive off the main thread, so posting to the main looper makes
			// startActivity, finish and sendBroadcast run on the UI thread.
			Handler mHandler= new Handler(getMainLooper());
			mHandler.post(new Runnable() {
			   @Override
			   public void run() {
			       // This reads the outer intent parameter; the local named intent below shadows
			       // it only from its own declaration on.
			       String message = intent.getStringExtra("body");
				   try {
				      UMessage msg = new UMessage(new JSONObject(message));
						Intent intent = new Intent(activityContext,
								MainActivity.class); 
						// CLEAR_TOP reuses an existing MainActivity instance and removes the
						// activities above it rather than stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

				      if (msg.display_type.equals("notification")) {
				        	Intent i;
							
							// go_activity names a class inside this app's package and copies every
							// extra pair, go_url opens msg.url with ACTION_VIEW, and any other
							// value falls back to MainActivity.
							if("go_activity".equals(msg.after_open)){
								i = new Intent();
								i.setClassName("com.duowan.groundhog.mctools", msg.activity);
								if(msg.extra!=null){
									for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
										i.putExtra(entry.getKey(), entry.getValue());
						        	}
								}
							}else if("go_url".equals(msg.after_open)){
								i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setData(Uri.parse(msg.url));
							}else{
								i = new Intent(activityContext, MainActivity.class);
							}
				        	// setFlags replaces every earlier flag on i with NEW_TASK alone.
				        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        	startActivity(i);
				        }else if (msg.display_type.equals("custom")) {
				        	// The raw JSON body is forwarded unchanged and limited to this app's
				        	// package, so MessageBroadCastReceiver can parse it with Gson.
				        	Intent customMessageIntent = new Intent("duowan_action_application_custom_message");   
							customMessageIntent.putExtra("message", message);   
							customMessageIntent.setPackage(getPackageName());
						    sendBroadcast(customMessageIntent);  
				        }
				   } catch (Exception e) {
				       // 这是一个报错时才会运行的语句块；
						Log.e(logTag, String.valueOf(e.getMessage()));
				   }
			   }
			});
		} catch (Exception e) {
		    Log.e(logTag, e.getMessage());
		}
	}
}
