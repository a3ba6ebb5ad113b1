/*
 * Binds UserModel entries into rows of a user list and looks each child view up again on every
 * bind instead of caching them. Each row shows a tinted initial, the username, a follower count
 * and a FollowUnfollowButton wired to the listener last set through setFollowListener. Tapping a
 * row opens a ProfileVideosFragment for that user inside the hosting HostActivity.
 */
package com.norratia.android.ui.feed;

import com.norratia.android.ui.playback.ColorTouchListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.media.activity.HostActivity;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.tasks.FollowTask;
import com.norratia.android.ui.fragment.ProfileVideosFragment;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.FollowUnfollowButton;

import java.util.List;
import java.util.Locale;

public final class FollowAdapter extends ArrayAdapter {
	
	private Context context;
	private List<UserModel> users;
	/**
	 * This may stay null. It is handed to each button at bind time, so setting it later only
	 * affects rows bound afterwards.
	 */
	private FollowTask.FollowListener followListener;
	
	public FollowAdapter(Context context, List<UserModel> users) {
		super(context, 0, users);
		this.users = users;
		this.context = context;
	}
	
	public UserModel getUser(int position) {
		return this.users.get(position);
	}
	
	public void setFollowListener(FollowTask.FollowListener followListener) {
		this.followListener = followListener;
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return this.getUser(position);
	}

	public long getItemId(int position) {
		// The position must be in range and the user id non-null; the id's hash serves as the row
		// id.
		return users.get(position).id.hashCode();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(MediaUtils.getResourceId("layout", "z_norratia_feed_follow_item"), null);
		}
		
		ViewGroup itemArea = (ViewGroup) convertView.findViewById(MediaUtils.getResourceId("id", "followItemContainer"));

		// The touch and click listeners are replaced on every bind, so a recycled row never keeps
		// its former user's handler.
		itemArea.setOnTouchListener(new ColorTouchListener(Color.parseColor("#ffffff"), Color.parseColor("#dddddd")));
		itemArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getUser runs when the row is tapped, so the user is read from the list at that
				// moment. The view's context must be a HostActivity, or the cast fails.
				ProfileVideosFragment newFrag = new ProfileVideosFragment(getUser(position));
				UrlBuilder.showFragment((HostActivity) v.getContext(), newFrag);
			}
		});
		
		final UserModel user = users.get(position);
		
		TextView profileLetter = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "profileLetter"));
		// The empty check guards substring, which would throw on an empty name.
		if (user.username != null && !user.username.isEmpty()) {
			profileLetter.setText(user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));

			int userColor = Color.parseColor("#bbbbbb");
			// Color.parseColor throws on a null or malformed string; the warning is logged and the
			// grey default is kept.
			try {
				userColor = Color.parseColor(user.profile_color);
			} catch (Exception e) {
				Norratia.NorratiaLogger.warn("Couldn't parse profile color " + user.profile_color + ", using the default profile color.");
			}
			profileLetter.getBackground().mutate().setColorFilter(userColor, PorterDuff.Mode.MULTIPLY);
			
			Typeface semibold = FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD);
			if (semibold != null) {
				profileLetter.setTypeface(semibold);
			}
		} else {
			profileLetter.setText("");
			// Without a name the tint is cleared rather than set to grey, so a recycled row drops
			// its previous color.
			profileLetter.getBackground().mutate().clearColorFilter();
		}

		TextView username = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "username"));
		username.setText(user.username);
		Typeface regular = FontManager.getTypeface(FontManager.FontWeight.REGULAR);
		if (regular != null) {
			username.setTypeface(regular);
		}
		
		TextView count = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "count"));
		// followers_count is passed twice: once as the quantity that picks the plural form, and
		// once as the value formatted into it.
		count.setText(MediaUtils.getQuantityString("norratiaFollowers", user.followers_count, user.followers_count));
		
		FollowUnfollowButton followButton = (FollowUnfollowButton) convertView.findViewById(MediaUtils.getResourceId("id", "followUnfollow"));
		followButton.setFollowUnfollowTaskListener(followListener);
		followButton.setUser(user);

		return convertView;
	}

}
