/*
 * Feeds an ExpandableListView with resource groups: each ResourceGroupEntity becomes a header row
 * showing its timestamp and an expand checkbox, and each PersonalWorksSummary in its dataItems
 * becomes a child row with cover, title, brief, type, download count, corner badge, versions and
 * definitions. The list is swapped in through setGroups, which does not notify the view, so the
 * owner must call notifyDataSetChanged afterwards. Tapping a child's button posts a Message to the
 * supplied Handler carrying both positions and the summary. Tapping the row itself opens the
 * detail screen for the four base types the click switch recognises.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.ResourceGroupEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;

import java.util.List;

public class ResourceListAdapter extends BaseExpandableListAdapter {

	/**
	 * May be null until setGroups is called; getGroupCount and getGroupEntity treat null as empty,
	 * while getResourceItem assumes it is set.
	 */
	private List<ResourceGroupEntity> groups;
	private Activity activity;
	private Handler handler;
	/**
	 * Cover widths in pixels, computed once from 66 dp and 110 dp; getChildView gives base type 2,
	 * which the click switch maps to Skin, the narrower width.
	 */
	private int skinCoverWidth;
	private int normalCoverWidth;
	public ResourceListAdapter(Activity activity,Handler handler){
		this.activity = activity;
		this.handler = handler;
		skinCoverWidth = DensityUtil.dip2px(activity, 66);
		normalCoverWidth = DensityUtil.dip2px(activity, 110);
	}

	/**
	 * Indexes straight into groups and the group's dataItems, so an out-of-range position or a
	 * null list throws instead of returning null.
	 */
	public PersonalWorksSummary getResourceItem(int groupPosition, int childPosition) {
		return groups.get(groupPosition).dataItems.get(childPosition);
	}

	public ResourceGroupEntity getGroupEntity(int groupPosition){
		// Returns null only when no list has been set; an out-of-range position still throws.
		return groups==null?null:groups.get(groupPosition);
	}

	public void setGroups(List<ResourceGroupEntity> groups){
		this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getResourceItem(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just child positions; hasStableIds returns false, so they are not promised to
		// survive data changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder = null;
		// Inflates once per new row and caches the child lookups in the view's tag; recycled rows
		// reuse the holder, so each bind below has to overwrite every field, which is why the else
		// branches write empty text.
		if (convertView == null) {
			viewHolder = new ChildViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.resource_list_child, null);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.typeView = (TextView) convertView.findViewById(R.id.type);
			viewHolder.downloadCountView = (TextView) convertView.findViewById(R.id.downloadCount);
			viewHolder.briefView = (TextView) convertView.findViewById(R.id.brief);
			viewHolder.versionView = (TextView) convertView.findViewById(R.id.version);
			viewHolder.cornerIconView = (ImageView) convertView.findViewById(R.id.corner_icon);
			viewHolder.definitionView = (TextView) convertView.findViewById(R.id.definition);
			viewHolder.actionButton = (Button) convertView.findViewById(R.id.btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		final PersonalWorksSummary summary = getResourceItem(groupPosition, childPosition);
		if (summary != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.iconView.getLayoutParams();
			// Reassigned on every bind because a recycled row may last have shown the other cover
			// width.
			layoutParams.width = summary.baseTypeId==2?skinCoverWidth:normalCoverWidth;
			viewHolder.iconView.setLayoutParams(layoutParams);
			// With an empty coverImage the ImageView is left untouched, so a recycled row keeps
			// whatever image it showed before.
			if (!StringUtils.isEmpty(summary.coverImage)) {
				ImageLoader.displayImage(activity, summary.coverImage, viewHolder.iconView, true);
			}
			if (!StringUtils.isEmpty(summary.title)) {
				viewHolder.titleView.setText(summary.title);
			} else {
				viewHolder.titleView.setText("");
			}
			if (!StringUtils.isEmpty(summary.briefDesc)) {
				viewHolder.briefView.setText(summary.briefDesc);
			} else {
				viewHolder.briefView.setText("");
			}
			McType type = summary.mcType;
			if (type != null && !StringUtils.isEmpty(type.getTypeName())) {
				viewHolder.typeView.setText(type.getTypeName());
			} else {
				viewHolder.typeView.setText("");
			}
			// The formatted total is written first and then blanked when encryptType is 2, so
			// those items show no count at all.
			if (summary.statDl!=null) {
				viewHolder.downloadCountView.setText(GameUtils.formatDownloadCount(summary.statDl.getTotalCount()));
				if(summary.encryptType==2){
					viewHolder.downloadCountView.setText("");
				}
			} else {
				viewHolder.downloadCountView.setText("");
			}
			// The badge appears only for a markLabel with a non-blank icon; GONE otherwise, so it
			// takes no space.
			if(summary.markLabel!=null&& viewHolder.cornerIconView!=null&&!StringUtil.isBlank(summary.markLabel.attributeIcon)){
				viewHolder.cornerIconView.setVisibility(View.VISIBLE);
				ImageLoader.displayImage(activity,summary.markLabel.attributeIcon,viewHolder.cornerIconView,true);
			} else {
				viewHolder.cornerIconView.setVisibility(View.GONE);
			}
			// Skin items get a fixed green label when ext1 equals "1" and no label otherwise;
			// every other type hands version display to ResourceCache.showVersions.
			if(summary.baseTypeId==2){
				if(summary.ext1!=null&&summary.ext1.equals("1")){
					viewHolder.versionView.setVisibility(View.VISIBLE);
					viewHolder.versionView.setBackgroundColor(activity.getResources().getColor(R.color.green));
					viewHolder.versionView.setText("双层");
				}else {
					viewHolder.versionView.setVisibility(View.GONE);
				}
			}else {
				ResourceCache.showVersions(summary.versions, summary.baseTypeId, viewHolder.versionView);
			}
			ResourceCache.showDefinitions(summary.definitions, viewHolder.definitionView);
		}
        // Listeners are set again on every bind so they capture this row's summary and positions
        // rather than those of an earlier row that used the same recycled view.
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if(summary!=null){
					// Whatever handles the Handler's messages reads the keys "groupPosition",
					// "childPosition" and "resEntity"; sendToTarget delivers the message on the
					// Handler's thread.
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("groupPosition", groupPosition);
					bundle.putInt("childPosition", childPosition);
					bundle.putSerializable("resEntity",summary);
					msg.setData(bundle);
					msg.sendToTarget();
				}
            }
        });
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 预览资源
				 */
				if (summary == null) {
					return;
				}
				// Stays -1 for any base type outside 1, 2, 4 and 6, and then no detail screen
				// opens; for example baseTypeId 4 becomes the Texture code.
				int baseType = -1;
				switch (summary.baseTypeId) {
					case 1:
						baseType = McResourceBaseTypeEnums.Map.getCode();
						break;
					case 2:
						baseType = McResourceBaseTypeEnums.Skin.getCode();
						break;
					case 4:
						baseType = McResourceBaseTypeEnums.Texture.getCode();
						break;
					case 6:
						baseType = McResourceBaseTypeEnums.Script.getCode();
						break;
					default:
						break;
				}
				if (baseType > -1) {
					ResourceDetailActivity.startDetailForResult(activity, baseType, summary.id, summary.resourcesId);
				}

			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		try{
			// Gives 0 when no list is set, the group is null or its dataItems is null; any
			// exception, such as an out-of-range index, is printed and also yields 0.
			count = getGroupEntity(groupPosition) != null && getGroupEntity(groupPosition).dataItems!=null ? getGroupEntity(groupPosition).dataItems.size() : count;
		}catch (Exception e){
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupEntity(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups==null?0:groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.resource_list_group, null);
			viewHolder = new GroupViewHolder();
			viewHolder.dateView = (TextView)convertView.findViewById(R.id.date);
			viewHolder.spreadCheckBox = (CheckBox)convertView.findViewById(R.id.spread_group);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder)convertView.getTag();
		}
		ResourceGroupEntity entity = getGroupEntity(groupPosition);
		if(entity!=null){
			viewHolder.dateView.setText(entity.timestamp);
		}
		// Mirrors the current expand state on each bind, so the checkbox only reflects the state
		// rather than storing it.
		viewHolder.spreadCheckBox.setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable through the list; their clicks come from the row and button
		// listeners set in getChildView.
		return false;
	}


	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	class GroupViewHolder {
		TextView dateView;
		CheckBox spreadCheckBox;
	}

	class ChildViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView typeView;
		TextView downloadCountView;
		TextView briefView;
		TextView versionView;
		ImageView cornerIconView;
		TextView definitionView;
		Button actionButton;
	}
}
