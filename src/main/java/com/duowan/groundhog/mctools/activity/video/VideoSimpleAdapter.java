/*
 * Feeds a list view with rows for plain video summaries. It uses the same row layout and binding
 * as the group adapter but reads each VideoSimpleInfo directly. getView inflates a row once per
 * new view, caches its child views in a ViewHolder tag, then fills title, introduction, cover,
 * formatted view count and relative publish time. The row matching selectedVideoId shows the
 * current flag. Unless setMarkReadEnabled(false) was called, videos that VideoPlayRecordCache
 * reports as played use the marked-read colours.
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
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.util.DateUtil;

import java.util.ArrayList;

public class VideoSimpleAdapter extends BaseAdapter {
    /**
     * Held by reference; a null list means zero rows, so getView is never called for it.
     */
    private ArrayList<VideoSimpleInfo> items;
    /**
     * With the default of 0, no row shows the current flag unless a video has id 0.
     */
    private long selectedVideoId = 0;
    private boolean markReadEnabled = true;

    public VideoSimpleAdapter() {

    }

    public VideoSimpleAdapter(long selectedVideoId, ArrayList<VideoSimpleInfo> items) {
        this.selectedVideoId = selectedVideoId;
        this.items = items;
    }

    public void setItems(ArrayList<VideoSimpleInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next getView pass; rows already on screen keep their colours until the
     * list is redrawn, for example through setItems.
     */
    public void setMarkReadEnabled(boolean enabled) {
        markReadEnabled = enabled;
    }

    @Override
    public int getCount() {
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
        // Inflation and view lookups happen only for a new view; recycled views reuse the holder
        // stored in their tag.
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
        VideoSimpleInfo info = items.get(position);
        holder.title.setText(info.title);
        holder.introduction.setText(info.introduction);
        if (!TextUtils.isEmpty(info.coverImage))
            ImageUtils.displayImage(viewGroup.getContext(), info.coverImage, holder.coverImage, true);
        else
            holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.viewers.setText(GameUtils.formatCount(info.statPv.totalCount, "%s"));
        holder.publishTime.setText(DateUtil.formatRelativeTime(info.publishTime));
        // INVISIBLE keeps the flag's space, so titles line up across flagged and unflagged rows.
        holder.currentFlag.setVisibility(info.id == selectedVideoId ? View.VISIBLE : View.INVISIBLE);

        // Every path sets both colours, since a recycled view keeps the colours of the row it last
        // showed.
        if (markReadEnabled && VideoPlayRecordCache.getInstance().isPlayed(info.id)) {
            holder.title.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_title_color_marked_read));
            holder.introduction.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_introduction_color_marked_read));
        } else {
            holder.title.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_title_color));
            holder.introduction.setTextColor(viewGroup.getResources().getColor(R.color.headline_list_item_introduction_color));
        }

        return view;
    }

    /**
     * Child views of one row, cached per inflated view to avoid repeated findViewById calls.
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
