/*
 * Drives an expandable list of related resources. Each group is a ResourceRelationEntity and its
 * children are that entity's resources. Group headers are inflated with their title hidden and
 * nothing bound. Child rows show title, "配套" plus the type name, and a formatted size. A tap
 * routes by base type: maps, skins, scripts and textures open ResourceDetailActivity, sounds open
 * SoundDetailActivity, and other types do nothing.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.sound.SoundDetailActivity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceRelationEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.FileSizeUtil;

import java.util.List;

public class ResourceRelationAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ResourceRelationEntity> relations;

    public ResourceRelationAdapter(Context context, List<ResourceRelationEntity> relations) {
        this.context = context;
        this.relations = relations;
    }

    /**
     * Null when the group has no resource list; otherwise the child comes straight from that
     * group's list.
     */
    public ResourceDetailEntity getDetail(int parentPos, int position) {
        return relations.get(parentPos).getResources() == null ? null : relations.get(parentPos).getResources().get(position);
    }

    public ResourceRelationEntity getRelation(int i) {
        return relations.get(i) == null ? null : relations.get(i);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDetail(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        RelationViewHolder holder;
        if (convertView == null) {
            holder = new RelationViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.mc_relations_list_item, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.sizeText = (TextView) convertView.findViewById(R.id.size);
            holder.typeText = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        } else {
            holder = (RelationViewHolder) convertView.getTag();
        }

        // The size text calls toString on the object size, so every shown child needs a non-null
        // size.
        final ResourceDetailEntity detail = getDetail(groupPosition, childPosition);
        if (detail != null) {
            holder.titleText.setText(detail.getTitle());
            holder.typeText.setText("配套" + McResourceBaseTypeEnums.getName(detail.getBaseTypeId()));
            holder.sizeText.setText(FileSizeUtil.formatFileSizeText(context, detail.getObjectSize().toString()));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer baseTypeId = detail.getBaseTypeId();
                    // Compares the type id against each enum code to pick the screen to open.
                    if (McResourceBaseTypeEnums.Map.getCode() == baseTypeId || McResourceBaseTypeEnums.Skin.getCode() == baseTypeId || McResourceBaseTypeEnums.Script.getCode() == baseTypeId || McResourceBaseTypeEnums.Texture.getCode() == baseTypeId) {
                        ResourceDetailActivity.startDetailActivity(context, baseTypeId, detail.getId());
                    } else if (McResourceBaseTypeEnums.Sound.getCode() == baseTypeId) {
                        // Passes the id as a string, the base type and the title, which
                        // SoundDetailActivity reads as "detailId", "baseType" and "title".
                        Intent intent = new Intent(context, SoundDetailActivity.class);
                        intent.putExtra("detailId", detail.getId() + "");
                        intent.putExtra("baseType", baseTypeId);
                        intent.putExtra("title", detail.getTitle());
                        context.startActivity(intent);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int i) {
        // A group without a resource list has no children.
        return relations.get(i).getResources() == null ? 0 : relations.get(i).getResources().size();
    }

    @Override
    public Object getGroup(int i) {
        return getRelation(i);
    }

    @Override
    public int getGroupCount() {
        return relations.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }
    class RelationViewHolder {
        TextView titleText;
        TextView typeText;
        TextView sizeText;

    }
    /**
     * The title view is hidden when inflated and is kept in the tag, but nothing is bound, so
     * every group header looks the same.
     */
    @Override
    public View getGroupView(int i, boolean b, View covertView, ViewGroup viewGroup) {
        TextView titleText;
        if (covertView == null) {
            covertView = LayoutInflater.from(context).inflate(R.layout.resource_relation_group, null);
            titleText = (TextView) covertView.findViewById(R.id.title);
            titleText.setVisibility(View.GONE);
            covertView.setTag(titleText);
        } else {
            titleText = (TextView) covertView.getTag();
        }
        return covertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so taps go only through the click listener set in
        // getChildView.
        return false;
    }
}
