/*
 * Binds the HeadlineEntity items held by the owning WorkListFragment to recycled
 * vfans_work_list_item rows. getView reuses a WorkViewHolder stored as the row's tag. It fills the
 * cover, title, introduction, day label, special-mark icon and read count, and sets a click
 * handler that opens the entity through HeadlineNavigator. All data is read from owner.items
 * through getEntity, which handles a null list.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineMarksItem;
import com.selbezo.util.DateUtil;

import java.util.List;

class WorkListAdapter extends BaseAdapter {
  final WorkListFragment owner;

  WorkListAdapter(WorkListFragment owner) {
    super();
    this.owner = owner;
  }

  /**
   * Returns true as soon as any mark has the attribute code sp. marks must be non-null, which the
   * caller checks.
   */
  private boolean hasSpecialMark(List<HeadlineMarksItem> marks) {
    for (HeadlineMarksItem item : marks) {
      if (("sp").equals(item.getAttributeCode())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts false, and while it stays false typeNameText is not touched and keeps its state from
   * the layout.
   */
  private boolean showTypeName = false;

  /**
   * Returns null only when the list is null; an index outside the list throws.
   */
  public HeadlineEntity getEntity(int index) {
    if (owner.items == null)
      return null;

    return owner.items.get(index);
  }

  @Override
  public int getCount() {
    return owner.items == null ? 0 : owner.items.size();
  }

  @Override
  public Object getItem(int position) {
    return getEntity(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    WorkViewHolder holder = null;
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(owner.getActivity());
      convertView = inflater.inflate(R.layout.vfans_work_list_item, null);
      holder = new WorkViewHolder();
      holder.coverIcon = (ImageView) convertView.findViewById(R.id.icon);
      holder.spRecommendIcon = (ImageView) convertView.findViewById(R.id.type);
      holder.titleText = (TextView) convertView.findViewById(R.id.title);
      holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_iv);
      holder.introText = (TextView) convertView.findViewById(R.id.commend);
      holder.readCountText = (TextView) convertView.findViewById(R.id.read);
      holder.timeText = (TextView) convertView.findViewById(R.id.data_time);
      holder.spreadAction = convertView.findViewById(R.id.sprend_action);
      holder.typeNameText = (TextView) convertView.findViewById(R.id.type_cn);
      convertView.setTag(holder);
    } else {
      holder = (WorkViewHolder) convertView.getTag();
    }

    // Binding runs inside a try, so an exception from an entity's data is printed and the row is
    // returned partly filled instead of the exception leaving getView.
    try {
      final HeadlineEntity entity = getEntity(position);
      if (entity != null) {
        // The cover is loaded at 85 by 65 dp, converted to pixels for the screen density.
        ImageLoader.loadImage(owner.getActivity(), entity.getCoverImage(), holder.coverIcon, DensityUtil.dp2px(owner.getActivity(), 85.0f), DensityUtil.dp2px(owner.getActivity(), 65.0f), true);
        // Both icons are reset to GONE on each bind so a recycled row does not keep the previous
        // item's icon. The sp icon is turned back on below when a mark calls for it.
        holder.spRecommendIcon.setVisibility(View.GONE);
        holder.typeIcon.setVisibility(View.GONE);
        holder.titleText.setText(entity.getTitle());
        holder.introText.setText(entity.getIntroduction());
        holder.timeText.setText(DateUtil.formatDayLabel(entity.getPublishTime()));
        if (showTypeName) {
          holder.typeNameText.setText(entity.typeName);
          holder.typeNameText.setVisibility(View.VISIBLE);
        }

        List<HeadlineMarksItem> marks = entity.getMarks();
        if (marks != null && marks.size() > 0 && hasSpecialMark(marks)) {
          holder.spRecommendIcon.setVisibility(View.VISIBLE);
        }

        if (entity.getRedirectUrl() == null || "".equals(entity.getRedirectUrl().trim()) || entity.getRedirectUrl().startsWith("selbezo://9/")) {
          holder.readCountText.setVisibility(View.VISIBLE);
          if (entity.getStatPv() != null) {
            holder.readCountText.setText(GameUtils.formatNumber(entity.getStatPv().getTotalCount(), owner.getActivity().getResources().getString(R.string.read_count)));
          } else {
            holder.readCountText.setText(String.format(owner.getActivity().getResources().getString(R.string.read_count), "0"));
          }
        } else
          holder.readCountText.setVisibility(View.INVISIBLE);

        // Only spreadAction is made clickable here, and its listener captures this bind's entity.
        holder.spreadAction.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            HeadlineNavigator.getInstance().open(owner.getActivity(), entity);
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return convertView;
  }

  class WorkViewHolder {
    ImageView coverIcon;
    ImageView spRecommendIcon;
    TextView titleText;
    ImageView typeIcon;
    TextView introText;
    TextView readCountText;
    TextView timeText;
    View spreadAction;
    TextView typeNameText;
  }

}
