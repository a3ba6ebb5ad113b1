/*
 * Inflates the comment-reply row layout and caches its child views in public fields, so an adapter
 * can fill a row without looking views up again. Callers call inflate, keep the returned root, and
 * then write to the fields.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

/**
 * Holds the views of one comment-reply row. The fields are null until inflate has been called.
 */
public class CommentReplyViewHolder {
    public View headLayout;
    public ImageView iconView;
    public ImageView delIcon;
    public TextView nameView;
    public TextView timeView;
    public TextView commentView;
    public TextView subjectView;
    public Button replyButton;
    public TextView floorView;
    public Button articleButton;
    public TextView subjectTitleView;

    /**
     * Each call inflates a new root and overwrites every field, so a holder belongs to the view it
     * last returned.
     */
    public View inflate(Context context) {
        // With no parent passed, the root element's layout attributes are not turned into layout
        // params while inflating.
        View mView = LayoutInflater.from(context).inflate(R.layout.item_message_comment_all_reply, null);
        iconView = (ImageView) mView.findViewById(R.id.icon);
        delIcon = (ImageView) mView.findViewById(R.id.del_icon);
        nameView = (TextView) mView.findViewById(R.id.name);
        timeView = (TextView) mView.findViewById(R.id.time);
        commentView = (TextView) mView.findViewById(R.id.comment_content);
        subjectView = (TextView) mView.findViewById(R.id.subject_content);
        replyButton = (Button) mView.findViewById(R.id.reply_bt);
        articleButton = (Button) mView.findViewById(R.id.artical_bt);
        floorView = (TextView) mView.findViewById(R.id.floor_tv);
        subjectTitleView = (TextView) mView.findViewById(R.id.subject_title);
        headLayout = mView.findViewById(R.id.head_layout);

        return mView;
    }
}
