/*
 * Binds NotificationModel entries into rows with a tinted sender initial, text with bolded ranges,
 * a short age stamp and, for video actions, a thumbnail. A row is drawn as unread while the
 * model's read flag is false and its id has not been passed to markSeen; markSeen keeps a local
 * set and never changes the model. The timestamp width is measured once in the constructor and
 * applied to every row. The file also declares the row holders used here and by CommentAdapter.
 */
package com.norratia.android.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.selbezo.app.util.ImageLoader;
import com.norratia.android.Norratia;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.ui.helpers.BoldTypefaceSpan;
import com.norratia.android.ui.helpers.TextFormatter;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class NotificationAdapter extends ArrayAdapter {
	
	private Context context;
	private List<NotificationModel> notifications;
	private HashSet<String> seenIds = new HashSet<String>();
	private int textWidth;
	
	public NotificationAdapter(Context context, List<NotificationModel> notifications) {
		super(context, 0, notifications);
		this.notifications = notifications;
		this.context = context;
		
		// measure the text
		Paint bounds = new Paint();
		bounds.setTypeface(FontManager.getTypeface(FontManager.FontWeight.REGULAR));
		bounds.setTextSize(MediaUtils.dpToPx(14, context));
		String widthText = String.format(MediaUtils.getStringResource("norratiaAgeMonthsShort"), 10);
		textWidth = (int)bounds.measureText(widthText);
	}
	
	public void markSeen(String id) {
		// The set ignores repeated ids; the row switches to the read color at its next bind.
		seenIds.add(id);
	}
	
	public int getCount() {
		return notifications.size();
	}

	public Object getItem(int position) {
		// There is no bounds check here, so an out-of-range position throws as List.get does.
		return notifications.get(position);
	}

	public long getItemId(int position) {
		return notifications.get(position).id.hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final NotificationModel notification;
		final NotificationViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(MediaUtils.getResourceId("layout", "z_norratia_feed_notif_item"), null);

			holder = new NotificationViewHolder();
			holder.profileLetter = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "profileLetter"));
			holder.timestamp = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "notifTimestamp"));
			holder.text = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "notifText"));
			holder.thumbnail = (ImageView) convertView.findViewById(MediaUtils.getResourceId("id", "notifThumbnail"));
			convertView.setTag(holder);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}

		notification = this.notifications.get(position);
		
		// Both colors are set on every bind, so a recycled row does not keep the previous
		// notification's background.
		if (!notification.read && !seenIds.contains(notification.id)) {
			convertView.setBackgroundColor(Color.parseColor("#f3f3f3"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#dddddd"));
		}
		
		TextView profileLetter = holder.profileLetter;
		if (notification.icon_user != null && notification.icon_user.username != null && !notification.icon_user.username.isEmpty()) {
			profileLetter.setText(notification.icon_user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
			
			int userColor = Color.parseColor("#bbbbbb");
			try {
				userColor = Color.parseColor(notification.icon_user.profile_color);
			} catch (Exception e) {
				Norratia.NorratiaLogger.warn("Couldn't parse profile color " + notification.icon_user.profile_color + ", using the default profile color.");
			}
			profileLetter.getBackground().mutate().setColorFilter(userColor, PorterDuff.Mode.MULTIPLY);
		} else {
			profileLetter.setText("");
			profileLetter.getBackground().mutate().clearColorFilter();
		}
		
		Typeface semibold = FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD);
		SpannableStringBuilder spannableText = new SpannableStringBuilder(notification.text);
		for (NotificationModel.TextRange range : notification.bolding_text_indexes) {
			try {
				// Each range runs from start up to start + count, exclusive: start 4 with count 3
				// bolds characters 4 to 6. A range past the end of the text throws from setSpan;
				// it is logged and skipped, and the other ranges still apply.
				spannableText.setSpan(new BoldTypefaceSpan(semibold), range.start, range.start + range.count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				Norratia.NorratiaLogger.warn("Couldn't bold range " + range.start + ", " + range.count + ", skipping.");
			}
		}
		holder.text.setText(spannableText);

		TextView timestampText = holder.timestamp;
		timestampText.setText(TextFormatter.formatAgeShort(notification.timestamp));
		timestampText.setWidth(textWidth);
		
		ImageView thumbnail = holder.thumbnail;
		// The thumbnail appears only when a URL is present and the action is a VIDEO action with a
		// video id. Every other case hides it, so a recycled row shows no stale image.
		if (notification.thumbnail_url == null || notification.action == null || notification.action.action_type != NotificationModel.Action.Type.VIDEO || notification.action.video_id == null) {
			thumbnail.setVisibility(View.GONE);
		} else {
			thumbnail.setVisibility(View.VISIBLE);
			ImageLoader.with(context).load(notification.thumbnail_url)
							.signature(notification.action.video_id)
							.placeholder(MediaUtils.getResourceId("drawable", "norratia_thumbnail_placeholder"))
							.into(thumbnail);
		}

		return convertView;
	}
	
	static final class NotificationViewHolder {
		TextView profileLetter;
		TextView timestamp;
		TextView text;
		ImageView thumbnail;
	}
	
	/**
	 * Used by CommentAdapter; its fields are filled once, when a comment row is inflated.
	 */
	static final class CommentViewHolder {
		TextView userLetter;
		TextView author;
		TextView postTime;
		TextView commentText;
		Button deleteButton;
	}

}
