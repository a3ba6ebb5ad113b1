/*
 * Shows a list of map types, each row holding the type name and a check mark. Checked state is
 * read from each MapTypeDataItem rather than from a separate map, so callers toggle an item's flag
 * and refresh to move the mark.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.MapTypeDataItem;

import java.util.ArrayList;

public class MapTypeAdapter2 extends BaseAdapter {

    private Context context;
    private ArrayList<MapTypeDataItem> mapTypes;
    private LayoutInflater inflater;

    /**
     * 使用数组初始化视图数据
     */
    public MapTypeAdapter2(Context context, ArrayList<MapTypeDataItem> mapTypes) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.mapTypes = mapTypes;
    }

    public int getCount() {
        return mapTypes.size();
    }

    public Object getItem(int i) {
        return mapTypes.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    public View getView(int i, View view, ViewGroup group) {
        ViewHolder holder;
        MapTypeDataItem mapTypeItem = mapTypes.get(i);
        if (view == null) {
            // Inflated without a parent, so the layout parameters of the layout root are not
            // applied.
            view = inflater.inflate(R.layout.contribute_map_type_item, null);
            holder = new ViewHolder((TextView) view.findViewById(R.id.type_name),
                    (ImageView) view.findViewById(R.id.check_iv));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.typeNameView.setText(mapTypeItem.getTypeName());
        if (mapTypeItem.getChecked()) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a row
            // is checked.
            holder.checkView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Inner holder caching the two child views of a row, found once when the row is inflated.
     */
    class ViewHolder {


        protected TextView typeNameView;
        protected ImageView checkView;

        public ViewHolder(TextView typeNameView, ImageView checkView) {
            this.typeNameView = typeNameView;
            this.checkView = checkView;
        }
    }
}
