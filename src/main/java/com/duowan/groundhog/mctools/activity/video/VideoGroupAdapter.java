/*
 * Feeds a list view with rows for video group entries, each wrapping a video summary that may
 * carry an alias name. getView inflates the shared simple video row layout once per new view,
 * caches its child views in a ViewHolder tag, then binds title, introduction, cover, formatted
 * view count and relative publish time. The row whose video id equals selectedVideoId shows the
 * current-video flag. Rows whose id VideoPlayRecordCache reports as played get the dimmer
 * marked-read colours.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageUtils;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.util.DateUtil;

import java.util.ArrayList;

/**
 * 视频列表适配器
 */
public class VideoGroupAdapter extends BaseAdapter {
    /**
     * Backing list, held by reference rather than copied; null is allowed and counts as zero rows.
     */
    private ArrayList<VideoGroupItemInfo> items;
    /**
     * Id of the video to flag as current; with the default of 0, no row is flagged unless a video
     * has id 0.
     */
    private long selectedVideoId = 0;
    private boolean markReadEnabled = true;

    public VideoGroupAdapter() {

    }

    public VideoGroupAdapter(long selectedVideoId, ArrayList<VideoGroupItemInfo> items) {
        this.selectedVideoId = selectedVideoId;
        this.items = items;
    }

    public void setItems(ArrayList<VideoGroupItemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields 0, so the list view never asks getView for a row and items.get is not
        // reached.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a fresh view needs inflating and child lookups; a recycled view already carries its
        // holder as its tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_video_simple, viewGroup, false);
            // inflate holder
            holder = new ViewHolder();
            holder.coverImage = (ImageView) view.findViewById(R.id.img_video_cover);
            holder.title = (TextView) view.findViewById(R.id.txt_video_title);
            holder.introduction = (TextView) view.findViewById(R.id.txt_video_introduction);
            holder.viewers = (TextView) view.findViewById(R.id.txt_video_viewers);
            holder.publishTime = (TextView) view.findViewById(R.id.txt_video_publish_time);
            holder.currentFlag = view.findViewById(R.id.img_current_video_flag);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        VideoGroupItemInfo item = items.get(position);
        VideoSimpleInfo info = item.article;
        if (info != null) {
            // A non-empty alias name overrides the article title; for example, an alias of "" or
            // null falls back to info.title.
            holder.title.setText(TextUtils.isEmpty(item.aliasName) ? info.title : item.aliasName);
            holder.introduction.setText(info.introduction);
            // The transparent drawable clears any cover a recycled row still shows when this video
            // has no image.
            if (!TextUtils.isEmpty(info.coverImage))
                ImageUtils.displayImage(viewGroup.getContext(), info.coverImage, holder.coverImage, true);
            else
                holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            holder.viewers.setText(GameUtils.formatCount(info.statPv.totalCount, "%s"));
            holder.publishTime.setText(DateUtil.formatRelativeTime(info.publishTime));
            // INVISIBLE rather than GONE keeps the flag's space, so the row layout does not shift
            // between current and other rows.
            holder.currentFlag.setVisibility(info.id == selectedVideoId ? View.VISIBLE : View.INVISIBLE);

            // Both branches set colours because a recycled view would otherwise keep the
            // marked-read colours of the row it showed before.
            if (markReadEnabled && VideoPlayRecordCache.getInstance().isPlayed(info.id)) {
                holder.title.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_title_color_marked_read));
                holder.introduction.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_introduction_color_marked_read));
            } else {
                holder.title.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_title_color));
                holder.introduction.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_introduction_color));
            }
        }

        return view;
    }

    /**
     * Child views of one row, stored as the view's tag so that findViewById runs only once per
     * inflated view.
     */
    static class ViewHolder {
        ImageView coverImage;
        TextView title;
        TextView introduction;
        TextView viewers;
        TextView publishTime;
        View currentFlag;
    }
}
