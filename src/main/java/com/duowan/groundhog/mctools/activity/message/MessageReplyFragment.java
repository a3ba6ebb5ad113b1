/*
 * Lists the signed-in user's replies of sub-type 71 and lets them be opened or marked for
 * deletion. Rows come from the inherited replyItems list, which ReplyAdapter renders and the click
 * listener indexes by the same position. Pages are read from replyDao by user and SUB_TYPE, and
 * the total count uses the same filter so the two agree. In edit mode a row tap toggles its
 * selection; otherwise the row and its article button both open the post in TopicDetailActivity.
 * The avatar area opens the sender's home page.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.TopicDetailActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.util.DateUtil;
import com.selbezo.util.StringUtil;

import java.util.List;

/**
 * The community tab of the replies screen: replies to the user's posts (sub-type 71), kept in the
 * local reply table like the comment replies. A row opens its post.
 */
public class MessageReplyFragment extends MessageReplyBaseFragment {

    /**
     * One constant feeds both the page query and the count, so the total always describes the same
     * rows that are paged.
     */
    private static final int SUB_TYPE = 71;

    private ReplyAdapter replyAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        replyAdapter = new ReplyAdapter();
        listView.setAdapter(replyAdapter);
        // The position indexes replyItems directly, which works because the adapter reads that
        // same list row for row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReplyItem item = replyItems.get(position);
                // In edit mode a tap only changes the selection and never leaves the screen.
                if (editMode) {
                    toggleSelect(item);
                } else {
                    openPost(item);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ViewPager can call this before the fragment is attached, hence the null check; the cast
        // requires the host to be MessageCommentAllReplyActivity, and 0 matches getTabPosition.
        if (isVisibleToUser && getActivity() != null) {
            ((MessageCommentAllReplyActivity) getActivity()).selectTab(0);
        }
    }

    private void openPost(ReplyItem item) {
        Intent intent = new Intent(activityContext, TopicDetailActivity.class);
        // The post id travels as a string, so an objectId of 123 is sent as "123".
        intent.putExtra("postId", String.valueOf(item.objectId));
        startActivity(intent);
    }

    @Override
    protected void notifyAdapter() {
        // The adapter is only created in onActivityCreated, so a notify that comes earlier is
        // skipped.
        if (replyAdapter != null) {
            replyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getTabPosition() {
        return 0;
    }

    @Override
    protected int getSubType() {
        return SUB_TYPE;
    }

    @Override
    protected List<MessageReplyList> queryReplies(long count) {
        // The inherited loadedCount and the requested count are passed as the page bounds for this
        // user's sub-type 71 rows.
        return replyDao.findPageByUserAndSubType(userId, SUB_TYPE, loadedCount, count);
    }

    @Override
    protected long getTotalCount() {
        return replyDao.countByUserAndSubType(userId, SUB_TYPE);
    }

    class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return replyItems.size();
        }

        @Override
        public ReplyItem getItem(int position) {
            return replyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since rows have no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CommentReplyViewHolder holder;
            // A recycled row keeps its holder in the view tag, so lookups happen only on
            // inflation.
            if (view == null) {
                holder = new CommentReplyViewHolder();
                view = holder.inflate(activityContext);
                view.setTag(holder);
            } else {
                holder = (CommentReplyViewHolder) view.getTag();
            }
            final ReplyItem item = replyItems.get(position);
            // Unread replies get their own background so they stand out.
            view.setBackgroundResource(item.isNew ? R.drawable.new_fans_bg : R.drawable.orange_deep_btn);
            if (StringUtil.isBlank(item.avatarUrl)) {
                holder.iconView.setImageResource(R.drawable.user_profile_default);
            } else {
                ImageLoader.displayImage(activityContext, item.avatarUrl, holder.iconView);
            }
            // The listener is rebuilt on every bind so that a recycled row opens the current
            // item's sender rather than an earlier one.
            holder.headLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                    intent.putExtra("userId", item.senderUserId);
                    startActivity(intent);
                }
            });
            // The delete marker shows only in edit mode, and its image reflects the item's
            // selected flag.
            holder.delIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.delIcon.setImageResource(item.selected ? R.drawable.msg_del_on : R.drawable.msg_del_chose);
            UserBadgeRenderer.setNameText(getActivity(), holder.nameView, item.nickName, item.hasPermission, null);
            holder.timeView.setText(DateUtil.formatFriendlyTime(item.sendDate));
            holder.commentView.setText(item.content);
            holder.subjectView.setText(item.replyContent);
            // The floor count is formatted into a string resource, for example floor 5 fills the
            // resource's placeholder with 5.
            holder.floorView.setText(getResources().getString(R.string.message_comment_reply_floor_num, item.floorCount));
            // Replies on this tab offer no reply button.
            holder.replyButton.setVisibility(View.GONE);
            // The article button does the same as a row tap outside edit mode.
            holder.articleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(item);
                }
            });
            return view;
        }
    }
}
