/*
 * Binds VideoModel entries into list rows through a cached view holder. The isOwner flag, fixed at
 * construction, puts every row in one of two forms. The public form shows the author. The owner's
 * form hides the author, can show a private label, widens that label and exposes an edit icon.
 * Tapping the edit area opens an EditVideoPopup holding the video and both listeners passed to the
 * constructor.
 */
package com.norratia.android.ui.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.assets.FontManager;
import com.selbezo.app.util.ImageLoader;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.dialog.EditVideoPopup;
import com.norratia.android.ui.tasks.DeleteVideoTask;
import com.norratia.android.ui.tasks.VideoVisibilityTask;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.views.LikeUnlikeButton;

import java.util.List;

public final class VideoAdapter extends ArrayAdapter {
	
	Context context;
	private List<VideoModel> videos;
	private boolean isOwner = false;
	private VideoVisibilityTask.VisibilityListener editListener;
	private DeleteVideoTask.VideoActionListener actionListener;

	public VideoAdapter(Context context, List<VideoModel> videos, boolean isOwner, VideoVisibilityTask.VisibilityListener editListener, DeleteVideoTask.VideoActionListener actionListener) {
		super(context, 0, videos);
		this.videos = videos;
		this.context = context;
		this.isOwner = isOwner;
		this.editListener = editListener;
		this.actionListener = actionListener;
	}
	
	public VideoModel getVideo(int position) {
		// Returns null for an index outside 0..size-1 instead of throwing.
		return (position >= 0 && position < videos.size()) ? videos.get(position) : null;
	}
	
	public int getCount() {
		return videos.size();
	}

	public Object getItem(int position) {
		return this.getVideo(position);
	}

	public long getItemId(int position) {
		// Needs an in-range position. The video_id hash is the row id, so video_id must be
		// non-null.
		return videos.get(position).video_id.hashCode();
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		final VideoModel video;
		final VideoViewHolder holder;
		// A new row is inflated and its children are looked up once. The holder is stored as the
		// tag and reused whenever convertView is recycled.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(MediaUtils.getResourceId("layout", "z_norratia_feed_video_item"), null);

			holder = new VideoViewHolder();
			holder.title = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "title"));
			holder.author = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "author"));
			holder.uploaded = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "uploaded"));
			holder.privateText = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "privateText"));
			holder.voiceOverlay = convertView.findViewById(MediaUtils.getResourceId("id", "voiceOverlay"));
			holder.duration = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "duration"));
			holder.views = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "views"));
			holder.likes = (LikeUnlikeButton) convertView.findViewById(MediaUtils.getResourceId("id", "likes"));
			holder.comments = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "comments"));
			holder.editVideo = (ImageView) convertView.findViewById(MediaUtils.getResourceId("id", "editVideo"));
			holder.editVideoTouchBox = convertView.findViewById(MediaUtils.getResourceId("id", "editVideoTouchBox"));
			holder.thumbnail = (ImageView) convertView.findViewById(MediaUtils.getResourceId("id", "thumbnail"));
			holder.featuredBadge = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "featuredBadge"));
			convertView.setTag(holder);
		} else {
			holder = (VideoViewHolder) convertView.getTag();
		}

		video = this.videos.get(position);

		TextView title = holder.title;
		title.setText(video.title);
		Typeface regular = FontManager.getTypeface(FontManager.FontWeight.REGULAR);
		if (regular != null) {
			title.setTypeface(regular);
			title.setSelected(true); // make marquee work
		}

		TextView author = holder.author;
		// The author line is cleared in the owner's own list and whenever no username is known.
		if (video.user == null || video.user.username == null || this.isOwner) {
			author.setText(null);
		} else {
			String authorText = MediaUtils.getStringResource("norratiaAuthoredBy");
			author.setText(String.format(authorText, video.user.username));
		}

		TextView uploaded = holder.uploaded;
		String uploadedText = TextFormatter.formatRelativeTime(video.upload_time);
		uploaded.setText(uploadedText);

		TextView isPrivate = holder.privateText;
		// The private label shows only in the owner's list, and only for videos with user_private
		// set.
		if (this.isOwner && video.user_private) {
			isPrivate.setText(MediaUtils.getStringResource("norratiaPrivate"));
		} else {
			isPrivate.setText(null);
		}
		
		// The weight moves from the author to the private label, with width 0 so the weight sets
		// its size, which lets the label take the free space in the row. The change is never
		// undone. That works because isOwner cannot change after construction, so every row of one
		// adapter takes the same branch.
		if (this.isOwner) {
			LinearLayout.LayoutParams authorLp = (LinearLayout.LayoutParams) author.getLayoutParams();
			authorLp.weight = 0;
			author.setLayoutParams(authorLp);
			
			LinearLayout.LayoutParams privateLp = (LinearLayout.LayoutParams) isPrivate.getLayoutParams();
			privateLp.weight = 1;
			privateLp.width = 0;
			isPrivate.setLayoutParams(privateLp);
		}
		
		View voiceOverlay = holder.voiceOverlay;
		if (video.voice_overlay) {
			voiceOverlay.setVisibility(View.VISIBLE);
		} else {
			voiceOverlay.setVisibility(View.GONE);
		}
		
		View featuredBadge = holder.featuredBadge;
		if (video.featured) {
			featuredBadge.setVisibility(View.VISIBLE);
		} else {
			featuredBadge.setVisibility(View.GONE);
		}

		TextView duration = holder.duration;
		String durationText = TextFormatter.formatDuration(video.duration);
		duration.setText(durationText);

		TextView viewCount = holder.views;
		// The view and comment counts share the same two-space prefix before the formatted number.
		String viewCountText = "  " + TextFormatter.formatCount(video.view_count);
		viewCount.setText(viewCountText);

		LikeUnlikeButton likes = holder.likes;
		// The like button receives the whole model on every bind, not just a count.
		likes.setVideo(video);

		TextView commentCount = holder.comments;
		String commentCountText = "  " + TextFormatter.formatCount(video.comment_count);
		commentCount.setText(commentCountText);
		
		final ImageView editVideo = holder.editVideo;
		final View editVideoTouchBox = holder.editVideoTouchBox;
		if (this.isOwner) {
			editVideo.setVisibility(View.VISIBLE);
			editVideoTouchBox.setVisibility(View.VISIBLE);
			// The listener captures this bind's video. A new popup is built on each tap and
			// dropped under the edit icon, not under the touch box that received the tap.
			editVideoTouchBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditVideoPopup popup = new EditVideoPopup(context, video, editListener, actionListener);
					popup.showAsDropDown(editVideo);
				}
			});
		} else {
			// Both the icon and its touch box are hidden, so the tap area goes away with the icon.
			editVideo.setVisibility(View.GONE);
			editVideoTouchBox.setVisibility(View.GONE);
		}
		
		ImageView thumbnail = holder.thumbnail;
		// thumbnails must be non-null. The regular URL is loaded with video_id as the signature,
		// and a placeholder resource shows until the image arrives.
		ImageLoader.with(context).load(video.thumbnails.regular)
						.signature(video.video_id)
						.placeholder(MediaUtils.getResourceId("drawable", "norratia_thumbnail_placeholder"))
						.into(thumbnail);
		
		return convertView;
	}
	
	static final class VideoViewHolder {
		TextView title;
		TextView author;
		TextView uploaded;
		TextView privateText;
		View voiceOverlay;
		TextView duration;
		TextView views;
		LikeUnlikeButton likes;
		TextView comments;
		ImageView editVideo;
		View editVideoTouchBox;
		ImageView thumbnail;
		TextView featuredBadge;
	}

}
