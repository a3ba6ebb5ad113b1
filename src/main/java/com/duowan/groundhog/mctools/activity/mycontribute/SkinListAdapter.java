/*
 * Lists resources as checkable rows with an icon, a title and a formatted size. The icon follows
 * the resource's base type id. Selection is read from a position-keyed map that callers fill
 * through getCheckedPositions before refreshing.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.persistence.McResources;
import com.selbezo.util.FileSizeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinListAdapter extends BaseAdapter {
	
	private Context context = null;
	List<McResources>  resources = null;
	/**
	 * Keys are row positions, and presence alone marks a row checked; the String values are not
	 * read here.
	 */
	private Map<Integer,String> checkedPositions = new HashMap<Integer,String>();
	
	
	public SkinListAdapter(Context context,List<McResources> resources){
		this.resources = resources;
		this.context = context;
	}
	

	public McResources getResource(int position){
		return resources.get(position);
	}
	
	public Map<Integer,String> getCheckedPositions() {
		return checkedPositions;
	}

	@Override
	public int getCount() {
		return resources==null? 0:resources.size();
	}

	@Override
	public Object getItem(int position) {
		return getResource(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.item_contribute_choose_skin, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView)view.findViewById(R.id.tvTitle);
			holder.checkBox= (CheckBox)view.findViewById(R.id.cbCheckBox);
			holder.sizeView= (TextView)view.findViewById(R.id.softSize);
			holder.iconView= (ImageView)view.findViewById(R.id.itemImg);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		// The local name hides the field, hence the explicit this.resources.
		McResources resources = this.resources.get(i);
		// The base type id picks the row icon
		if(resources.getBaseTypeId()!=102 ){
			if(resources.getBaseTypeId()==106) {
				holder.iconView.setImageResource(R.drawable.icon_mod);
			} else if(resources.getBaseTypeId()==104) {
				holder.iconView.setImageResource(R.drawable.icon_texture);
			} else if(resources.getBaseTypeId()==77) {
				holder.iconView.setImageResource(R.drawable.home_addons_nor);
			}else{
				holder.iconView.setImageResource(R.drawable.home_skin_nor);
			}

		} else {
			holder.iconView.setImageResource(R.drawable.home_skin_nor);
			
		}
		holder.titleView.setText(resources.getTitle());
		// The raw object size is turned into a string and handed to FileSizeUtil for readable size
		// text.
		holder.sizeView.setText(FileSizeUtil.formatFileSizeText(context, String.valueOf(resources.getObjectSize())));
        // Both states are set so a recycled row never keeps another row's check.
        if(checkedPositions.containsKey(i)){
			holder.checkBox.setChecked(true);
		}else{
			holder.checkBox.setChecked(false);
		}
		
		
		return view;
	}
	
	
	public static class ViewHolder {
		public TextView titleView = null;
		public CheckBox checkBox = null;
		public TextView sizeView;
		public ImageView iconView;
	}

}
