/*
 * Binds CommentModel entries into rows of a comment list, and reuses row views through the
 * CommentViewHolder declared in NotificationAdapter. getView fills in the author's initial tinted
 * with their profile color, the name, a relative post time and the text. A delete button shows
 * only for ids the caller has put in deletableIds. Pressing it runs a DeleteCommentTask that
 * reports to the listener given at construction.
 */
package com.norratia.android.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.ui.tasks.DeleteCommentTask;
import com.norratia.android.ui.helpers.TextFormatter;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CommentAdapter extends ArrayAdapter {
	
	private Context context;
	private List<CommentModel> comments;
	private DeleteCommentTask.DeleteListener deleteListener;
	
	/**
	 * The caller fills this with the ids of comments that may be deleted. It is read on every
	 * bind, so changes show on rows bound afterwards.
	 */
	public Set<String> deletableIds = new HashSet<String>();
	
	public CommentAdapter(Context context, List<CommentModel> comments, DeleteCommentTask.DeleteListener deleteListener) {
		super(context, 0, comments);
		this.comments = comments;
		this.context = context;
		this.deleteListener = deleteListener;
	}
	
	public CommentModel getComment(int position) {
		// Returns null instead of throwing for an index outside 0..size-1, e.g. -1 or size.
		return (position >= 0 && position < comments.size()) ? comments.get(position) : null;
	}
	
	public int getCount() {
		return comments.size();
	}

	public Object getItem(int position) {
		return getComment(position);
	}

	public long getItemId(int position) {
		// Unlike getComment, this reads the list directly, so the position must be in range and
		// the comment id must be non-null.
		return comments.get(position).id.hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final CommentModel comment;
		final NotificationAdapter.CommentViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(MediaUtils.getResourceId("layout", "z_norratia_feed_comment_item"), null);

			holder = new NotificationAdapter.CommentViewHolder();
			holder.userLetter = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "userLetterBadge"));
			holder.author = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "author"));
			holder.postTime = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "postTime"));
			holder.commentText = (TextView) convertView.findViewById(MediaUtils.getResourceId("id", "commentText"));
			holder.deleteButton = (android.widget.Button) convertView.findViewById(MediaUtils.getResourceId("id", "deleteComment"));
			convertView.setTag(holder);
		} else {
			// A recycled row carries the holder set as its tag when it was inflated, so its views
			// are not looked up again.
			holder = (NotificationAdapter.CommentViewHolder) convertView.getTag();
		}

		comment = this.comments.get(position);
		// A null entry is left unbound and the view is returned as it is.
		if (comment != null) {
			int userColor = Color.parseColor("#bbbbbb");

			if (comment.user != null) {
				// Locale.ENGLISH keeps the initial independent of the device locale; a Turkish
				// locale, for example, turns i into a dotted capital I.
				holder.userLetter.setText(comment.user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));

				if (comment.user.profile_color != null) {
					try {
						// Color.parseColor throws on a malformed color; the exception is swallowed
						// and the grey default stays.
						userColor = Color.parseColor(comment.user.profile_color);
					} catch (Exception e) {
					}
				}
				// mutate() gives this row its own copy of the background drawable, so the MULTIPLY
				// tint does not spread to other rows that share the same drawable state.
				holder.userLetter.getBackground().mutate().setColorFilter(userColor, PorterDuff.Mode.MULTIPLY);

				Typeface semibold = FontManager.getTypeface(FontManager.FontWeight.SEMIBOLD);
				holder.userLetter.setTypeface(semibold);

				holder.author.setText(comment.user.username);
				Typeface regular = FontManager.getTypeface(FontManager.FontWeight.REGULAR);
				if (regular != null) {
					holder.author.setTypeface(regular);
					holder.author.setSelected(true); // make marquee work
				}
			} else {
				holder.userLetter.setText("");
				// Reapplying the grey default clears any tint a recycled row may still hold from
				// its previous author.
				holder.userLetter.getBackground().mutate().setColorFilter(userColor, PorterDuff.Mode.MULTIPLY);
				holder.author.setText("");
			}

			String timeSince = TextFormatter.formatRelativeTime(comment.added_at);
			holder.postTime.setText(" \u00b7 " + timeSince);

			holder.commentText.setText(comment.text);
			
			if (deletableIds.contains(comment.id)) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DeleteCommentTask task = new DeleteCommentTask(deleteListener, comment);
						task.execute();
					}
				});
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
