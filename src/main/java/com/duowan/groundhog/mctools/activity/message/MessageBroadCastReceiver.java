/*
 * Turns in-app custom push broadcasts into message-center notifications for the logged-in user.
 * onReceive parses the raw JSON twice with Gson: first into ResultPush, then its body.custom
 * string into ResultPush.Custom. It drops a push that targets another user, is already stored, or
 * whose category is switched off in launcher preferences. Otherwise it raises the unread count
 * kept through MessageUpdateTimeCountsDao and posts a notification whose tap and dismiss go to
 * NotifyMessageBroadCastReceiver. The static NotificationManager and useUmengMessage flag are
 * shared state, so clearNotifications can cancel only after some onReceive has set the manager.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.persistence.MessageOfficialList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.model.persistence.MessageSystemList;
import com.selbezo.persistence.MessageOfficialListDao;
import com.selbezo.persistence.MessagePrivateListDao;
import com.selbezo.persistence.MessageReplyListDao;
import com.selbezo.persistence.MessageSystemListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

import java.lang.reflect.Type;
import java.util.List;

public class MessageBroadCastReceiver extends BroadcastReceiver {

	/**
	 * These negative ids are the unread-count keys for the fixed categories; system and reply
	 * pushes also use them as notification ids.
	 */
	public static int officialNotifyId = -1001;
	public static int systemNotifyId = -1002;
	public static int replyNotifyId = -1003;
	public static int chatNotifyId = -1004;

	/**
	 * When true, a parsed push only rebroadcasts its type and subType, and no notification is
	 * posted.
	 */
	public static boolean useUmengMessage;
	/**
	 * Taken lazily from the first Context that reaches onReceive and reused by later calls and by
	 * clearNotifications.
	 */
	public static NotificationManager notificationManager;

	/**
	 * Cancels every notification of this app, then resets the counters kept by MessageCenterPrefs.
	 */
	public static void clearNotifications(Context context) {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		MessageCenterPrefs.clearPrefs(context);
	}

	public void onReceive(final Context context, Intent intent) {
		try {
			if(notificationManager==null){
				notificationManager=(NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			String action = intent.getAction();
			// Only the in-app custom-message action is handled; any other action leaves onReceive
			// with no effect.
			if (action.equals("duowan_action_application_custom_message")) {
				String message = intent.getStringExtra("message");
				// A logged-out user gets no notification and no counter change.
				if (!((MyApplication) context.getApplicationContext()).isLoggedIn()) {
					return;
				}

				ResultPush msg = null;
				ResultPush.Custom custom = null;
				// A malformed payload, or one without body, leaves msg or custom null, and the
				// null check below then returns early.
				try {

					Type mType = new TypeToken<ResultPush>() {
					}.getType();
					Gson gson = new Gson();
					msg = gson.fromJson(message, mType);
					mType = new TypeToken<ResultPush.Custom>() {
					}.getType();
					custom = gson.fromJson(msg.body.custom, mType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 判断接收ID 如果不是自己的，就不通知
				if (custom != null
						&& custom.receiveUserId > 0
						&& ((MyApplication) context.getApplicationContext())
								.getLoginUserId() != custom.receiveUserId) {
					// A receiveUserId of zero or below skips this check, so such pushes reach
					// whoever is logged in; a positive one must equal the login user id.
					return;
				}
				if (msg == null || custom == null) {
					return;
				}
				int type = custom.type;
				// In this mode the dedup, counters and notification are all skipped, and only the
				// type and subType are passed on in-app.
				if (useUmengMessage) {
					Intent uintent = new Intent(
							"duowan_action_umeng_custom_message");
					uintent.putExtra("type", type);
					uintent.putExtra("subType", custom.subType);
					uintent.setPackage(context.getPackageName());
					context.sendBroadcast(uintent);
					return;
				}
				// A type outside 1 to 4 keeps notify id 0, with custom.title as the title and
				// body.text as the text.
				int notifyId = 0;
				String contentTitle = custom.title;
				String contentText = msg.body.text;
				String tickerText = "您有一条盒子消息";
				// Defaults differ per category: official and private pushes notify unless their
				// key is 0, while system and reply pushes stay silent until their key is set to a
				// non-zero value.
				SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
				long userId = ((MyApplication) context.getApplicationContext())
						.getLoginUserId();
				switch (type) {
				case 1:
					// 官方消息
					int isUpgradeNotify = preferences.getInt(
							"MessagePushNotify", 1);
					if (isUpgradeNotify == 0) {
						return;
					}
					MessageOfficialListDao oDao = new MessageOfficialListDao(
							context);
					List<MessageOfficialList> oList = oDao
							.findByUserId(userId);
					if (oList != null && oList.size() > 0) {
						// A push whose mcMsgId matches a stored official message was already
						// received, so it is dropped before any count changes.
						for (MessageOfficialList m : oList) {
							if (m.messageId == custom.mcMsgId) {
								return;
							}
						}
					}
					MessageUpdateTimeCountsDao uDao = new MessageUpdateTimeCountsDao(
							context);
					// The official unread count, keyed by officialNotifyId, grows by one for each
					// new push that gets this far.
					int oCount = MessageCenterPrefs.getUnreadCount(uDao,
							userId, officialNotifyId) + 1;
					MessageCenterPrefs.setUnreadCount(uDao, userId,
							officialNotifyId, oCount);
					// Each official message gets its own notification id, so several can show at
					// once, unlike system and reply pushes.
					notifyId = custom.mcMsgId;
					contentText = custom.title;
					contentTitle = "盒子君";
					break;
				case 2:
					// 系统消息
					int issystemNotify = preferences.getInt(
							"SystemMessageNotify", 0);
					if (issystemNotify == 0) {
						return;
					}
					MessageSystemListDao sDao = new MessageSystemListDao(context);
					List<MessageSystemList> sList = sDao
							.findByUserId(userId);
					if (sList != null && sList.size() > 0) {
						for (MessageSystemList m : sList) {
							if (m.messageId == custom.mcMsgId) {
								return;
							}
						}
					}
					MessageUpdateTimeCountsDao suDao = new MessageUpdateTimeCountsDao(
							context);
					int sCount = MessageCenterPrefs.getUnreadCount(suDao,
							userId, systemNotifyId) + 1;
					MessageCenterPrefs.setUnreadCount(suDao, userId,
							systemNotifyId, sCount);
					// One shared id means each system push replaces the one before it. The pushed
					// count from MessageCenterPrefs says how many it now stands for: a stored
					// count of 2 becomes 3 in the text.
					notifyId = systemNotifyId;
					int systemNum = MessageCenterPrefs.getPushPrivateNum(context,
							systemNotifyId) + 1;
					contentText = String
							.format("您有%d条新的系统消息通知，请点击查看。",
									systemNum);
					MessageCenterPrefs.setPushPrivateNum(context, systemNotifyId, systemNum);
					contentTitle = "系统消息通知";

					break;
				case 3:
					// 消息回复
					int isCommentReplyNotify = preferences.getInt(
							"CommentReplyNotify", 0);
					if (isCommentReplyNotify == 0) {
						return;
					}
					MessageReplyListDao rDao = new MessageReplyListDao(
							context);
					// Stored replies of subtype 1 and 71 are both checked for duplicates, but the
					// subtype-71 list is merged only when the subtype-1 query returned a list.
					List<MessageReplyList> rList = rDao
							.findByUserAndSubType(userId, 1);
					if (rList != null) {
						List<MessageReplyList> postReplies = rDao.findByUserAndSubType(userId, 71);
						if(postReplies!=null&&postReplies.size()>0){
							rList.addAll(postReplies);
						}
					}
					if (rList != null && rList.size() > 0) {
						for (MessageReplyList m : rList) {
							if (m.messageId == custom.mcMsgId) {
								return;
							}
						}
					}
					MessageUpdateTimeCountsDao ruDao = new MessageUpdateTimeCountsDao(
							context);
					int rCount = MessageCenterPrefs.getUnreadCount(ruDao,
							userId, replyNotifyId) + 1;
					MessageCenterPrefs.setUnreadCount(ruDao, userId,
							replyNotifyId, rCount);
					notifyId = replyNotifyId;
					int replyNum = MessageCenterPrefs.getPushPrivateNum(context,
							replyNotifyId) + 1;
					contentText = String.format(
							"您有%d条新的评论/帖子回复提醒，请点击查看。", replyNum);
					// The reply notification id is fixed, so the stored count is what the single
					// notification reports, and it goes up by one each time.
					MessageCenterPrefs.setPushPrivateNum(context, replyNotifyId, replyNum);
					contentTitle = "评论/帖子回复提醒";

					break;
				case 4:
					// 私信
					int isPrivate = preferences.getInt(
							"PrivateMessageNotify", 1);
					if (isPrivate == 0) {
						return;
					}
					MessagePrivateListDao pDao = new MessagePrivateListDao(
							context);
					List<MessagePrivateList> pList = pDao.findByUsers(custom.sendUserId, userId);
					if (pList != null && pList.size() > 0) {
						for (MessagePrivateList m : pList) {
							// Stored entries with messageId -1 are skipped, so they never count as
							// a match.
							if (m.messageId!=-1&&m.messageId == custom.mcMsgId) {
								return;
							}
						}
					}
					MessageUpdateTimeCountsDao upDao = new MessageUpdateTimeCountsDao(
							context);
					// The per-sender unread key is the negated sender id. Sender 42 uses key -42
					// while its notification id is 42, so each sender has one notification that is
					// replaced as more messages arrive.
					int pCount = MessageCenterPrefs.getUnreadCount(upDao,
							userId, -(int)custom.sendUserId) + 1;
					MessageCenterPrefs.setUnreadCount(upDao, userId,
							-(int)custom.sendUserId, pCount);
					notifyId = (int) custom.sendUserId;
					int privateNum = MessageCenterPrefs.getPushPrivateNum(
							context, custom.sendUserId) + 1;
					// The running count goes in brackets before the body text; for example, a
					// third push from the same sender is prefixed "[3条]".
					contentText = "[" + privateNum + "条]" + contentText;
					MessageCenterPrefs.setPushPrivateNum(context,
							custom.sendUserId, privateNum);
					contentTitle = custom.sendUserNickName;
					break;
				default:
					break;
				}
				// Both PendingIntents carry the raw JSON so NotifyMessageBroadCastReceiver can
				// parse it again. With request code 0 and FLAG_UPDATE_CURRENT, each call reuses
				// the PendingIntent for its action and replaces its extras with this message.
				Intent deleteIntent = new Intent(context,
						NotifyMessageBroadCastReceiver.class);
				deleteIntent
						.setAction("mctools_action_message_notify_delete");
				deleteIntent.putExtra("message", message);
				PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0,
						deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent resultIntent = new Intent(context,
						NotifyMessageBroadCastReceiver.class);
				resultIntent
						.setAction("mctools_action_message_notify_click_custom");
				resultIntent.putExtra("message", message);
				PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0,
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Auto-cancel removes the notification when tapped; the sound default and maximum
				// priority are set here for every category.
				Notification notification = new NotificationCompat.Builder(
						context)
						.setWhen(System.currentTimeMillis())
						.setContentText(contentText)
						.setContentTitle(contentTitle).setSmallIcon(R.drawable.tbs_logo)
						.setContentIntent(resultPendingIntent)
						.setDeleteIntent(deletePendingIntent).setTicker(tickerText)
						.setAutoCancel(true).setOngoing(false).setDefaults(
								Notification.DEFAULT_SOUND).setPriority(
								Notification.PRIORITY_MAX).build();

				notificationManager.notify(notifyId, notification);
				// After posting, in-app listeners are told the category type, without subType, of
				// the new message.
				Intent customMessageIntent = new Intent(
						"duowan_action_umeng_custom_message");
				customMessageIntent.putExtra("type", type);
				customMessageIntent.setPackage(context.getPackageName());
				context.sendBroadcast(customMessageIntent);
			}
		} catch (Exception e) {
			// Any failure, including a null action, ends as a log line, and the broadcast finishes
			// without a notification.
			Log.e("MessageBroadCast", e.toString());
		}
	}

}
