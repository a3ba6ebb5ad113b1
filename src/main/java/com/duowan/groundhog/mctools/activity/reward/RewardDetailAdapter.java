/*
 * Feeds an ExpandableListView where each group is a RewardDetailItem, shown as a period label and
 * a total amount, and each child is an OrderItem from that group's orders list. The caller
 * supplies the groups through setGroups and each group's orders through setOrders; the adapter
 * itself loads nothing. A tap on a group header passes the group's position, year and month to the
 * OnMonthClickListener. Child rows show avatar, nickname, date, source and amount. Tapping the
 * source opens its link and tapping the avatar opens that user's home page. Both row types reuse
 * recycled views through holder objects stored as view tags.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.reward.RewardDetailResult.OrderItem;
import com.selbezo.model.entity.reward.RewardDetailResult.RewardDetailItem;

import java.util.List;

public class RewardDetailAdapter extends BaseExpandableListAdapter {

    /**
     * Serves as the inflater context and the image-loading context, and starts the user home page.
     */
    private Activity activity;
    /**
     * Stays null until setGroups is called, and getGroupCount and getGroupItem treat null as an
     * empty list; a group's orders may be null until setOrders fills them.
     */
    private List<RewardDetailItem> groups;
    /**
     * May be null; getGroupView checks it before forwarding a header tap.
     */
    private OnMonthClickListener monthClickListener;

    public RewardDetailAdapter(Activity activity,OnMonthClickListener monthClickListener) {
        this.activity = activity;
        this.monthClickListener = monthClickListener;
    }

    /**
     * Cached as the view tag so a recycled group view skips the findViewById lookups.
     */
    class GroupViewHolder {
        TextView date;
        TextView monthTotalMoney;
        CheckBox spreadGroup;
    }

    class ChildViewHolder {
        ImageView avatar;
        TextView nickName;
        TextView from;
        TextView payMoney;
        TextView date;
        View sepLine;
    }

    /**
     * Receives the tapped group's position together with that group's year and month fields.
     */
    public interface OnMonthClickListener{
        public void onMonthClick(int groupPosition, int year, int month);
    }

    /**
     * Has no null or range checks, so callers must keep to positions counted by getGroupCount and
     * getChildrenCount.
     */
    public OrderItem getOrder(int groupPosition, int childPosition) {
        return groups.get(groupPosition).orders.get(childPosition);
    }

    /**
     * Returns null only while no groups are set; a position out of range still throws from
     * List.get.
     */
    public RewardDetailItem getGroupItem(int groupPosition) {
        if(groups==null)
            return null;
        return groups.get(groupPosition);
    }

    /**
     * Replaces the orders of a group that already exists, so setGroups must come first; nothing
     * here calls notifyDataSetChanged, so the caller must do that to redraw.
     */
    public void setOrders(int position, List<OrderItem> orders) {
        groups.get(position).orders = orders;
    }

    /**
     * Stores the list reference as given, and a null list counts as zero groups.
     */
    public void setGroups(List<RewardDetailItem> groups) {
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getOrder(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its index within its group, and hasStableIds returns false, so these ids
        // are not carried across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.reward_detail_child_item, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.profile);
            holder.nickName = (TextView) convertView.findViewById(R.id.name);
            holder.from = (TextView) convertView.findViewById(R.id.from);
            holder.payMoney = (TextView) convertView.findViewById(R.id.pay_money);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.sepLine = convertView.findViewById(R.id.sep_line);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        final OrderItem order = getOrder(groupPosition, childPosition);
        // Hides the separator under the final row of each group only.
        holder.sepLine.setVisibility(isLastChild?View.GONE:View.VISIBLE);
        // Each field is written when it is non-empty. An empty field clears the view so a
        // recycled view does not keep the earlier row's value.
        if (order != null) {
            // A null or empty URL shows the default profile drawable, which also replaces any
            // picture left over from a recycled row.
            if (!TextUtils.isEmpty(order.avatarUrl)) {
                ImageLoader.displayImage(activity, order.avatarUrl,
                        holder.avatar);
            } else {
                ImageLoader.displayResource(activity, R.drawable.user_profile_default, holder.avatar);
            }

            if (!TextUtils.isEmpty(order.nickName)) {
                holder.nickName.setText(order.nickName);
            } else {
                holder.nickName.setText("");
            }
            if (!TextUtils.isEmpty(order.dealTime)) {
                holder.date.setText(order.dealTime);
            } else {
                holder.date.setText("");
            }

            if (!TextUtils.isEmpty(order.entranceDescn)) {
                holder.from.setText(order.entranceDescn);
            } else {
                holder.from.setText("");
            }

            if (!TextUtils.isEmpty(order.payMoney)) {
                holder.payMoney.setText(order.payMoney);
            } else {
                holder.payMoney.setText("");
            }
        }
        // Listeners are set again on every bind so they capture this row's order rather than the
        // order the view first showed.
        holder.from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no link, a tap on the source does nothing.
                if (order.entranceLink != null) {
                    UiUtil.openLink((Context) activity, order.entranceLink);
                }
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the order's userId under the extra key "userId".
                activity.startActivity(new Intent(activity, UserHomePageActivity.class).putExtra("userId",order.userId));

            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any exception, such as a position out of range, is logged, and the row count falls back
        // to 0.
        try {
            if (getGroupItem(groupPosition) != null && getGroupItem(groupPosition).orders != null)
                return getGroupItem(groupPosition).orders.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.getGroupItem(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // A group's id is its position, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.reward_detail_group_item, null);

            holder = new GroupViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.monthTotalMoney = (TextView) convertView.findViewById(R.id.month_total_money);
            holder.spreadGroup = (CheckBox) convertView.findViewById(R.id.spread_group);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        final RewardDetailItem group = getGroupItem(groupPosition);
        if (group != null) {
            holder.date.setText(group.periods);
            // The total is written only when it is non-empty.
            if (!TextUtils.isEmpty(group.totalMoney)) {
                holder.monthTotalMoney.setText(group.totalMoney);
            }
        }
        // The checkbox shows whether the group is expanded and is re-set on every bind.
        holder.spreadGroup.setChecked(isExpanded ? true : false);
        // The whole header handles the tap, and the listener is rebuilt on each bind so it reports
        // the year and month of the group now shown.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (monthClickListener != null) {
                    monthClickListener.onMonthClick(groupPosition, group.year, group.month);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions and change when the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }
}
