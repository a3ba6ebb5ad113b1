/*
 * Supplies the cells of one page of one emoticon pack. The constructor copies that page's items
 * out of the group's pages list, and getView shows each item's image resource in a recycled cell.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;

import java.util.ArrayList;
import java.util.List;

public class EmoticonGridAdapter extends BaseAdapter { // 表情GridView的Adapter

	private LayoutInflater inflater;

	Context context;

	private List<EmoticonItem> items = new ArrayList<EmoticonItem>();

	private EmoticonGroup emoticon;
	private int page;
	
	public EmoticonGridAdapter(Context contex, EmoticonGroup emoticon, int page) {
		this.context = contex;
		this.inflater = LayoutInflater.from(contex);
		this.emoticon = emoticon;
		// A page index beyond the pack's pages leaves the list empty, so the grid shows no cells
		// instead of failing.
		if(page < emoticon.pages.size()) items.addAll(emoticon.pages.get(page));
		this.page = page;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return items.size();
	}

	public EmoticonItem getItem(int position) {
		return items.get(position);
	}

	public EmoticonItem getEmoticon(int position) {
		return items.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		EmoticonGridHolder holder;
		if (convertView == null) {
			holder = new EmoticonGridHolder();
			// A pack of 4 columns by 2 rows gets its own cell layout, and every other shape uses
			// item_emoticon. The choice is made only when a cell is first inflated, since each
			// adapter serves a single pack.
			if(emoticon.numColumns == 4 && emoticon.numRows == 2) convertView = inflater.inflate(R.layout.item_emoticon_4_2,null);
			else convertView = inflater.inflate(R.layout.item_emoticon,null);
			holder.icon = (ImageView) convertView.findViewById(R.id.emoticon);
			convertView.setTag(holder);
		} else {
			holder = (EmoticonGridHolder) convertView.getTag();
		}
		EmoticonItem emoticon = getItem(position);
		// A null item or a resource id of zero or less clears the image, so a recycled cell never
		// keeps an earlier icon.
		if(emoticon == null || emoticon.imageRes <= 0)
			holder.icon.setImageDrawable(null);
		else
			holder.icon.setImageResource(emoticon.imageRes);
		return convertView;
	}

	class EmoticonGridHolder {
		public ImageView icon;
	}

}
