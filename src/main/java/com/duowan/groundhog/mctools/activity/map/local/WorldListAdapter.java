/*
 * Binds a list of WorldItem entries to rows that show each world's display name, last-modified
 * time and folder size. Rows whose position is in checkedWorlds get an orange color and a ticked
 * checkbox. The adapter only reads that map: the owning activity changes it through
 * getCheckedWorlds and must refresh the list for changes to show. Rows are reused through a view
 * holder stored in the row view's tag.
 */
package com.duowan.groundhog.mctools.activity.map.local;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.FileUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorldListAdapter extends BaseAdapter
{

	/**
	 * One formatter shared by every adapter instance, giving year-month-day and 24-hour time.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private MapSelectActivity       activity   = null;

	private List<WorldItem>         worlds     = null;
	/**
	 * Keyed by list position, so entries match their rows only while the worlds list keeps its
	 * order and length.
	 */
	Map<Integer, WorldItem>         checkedWorlds = new HashMap<Integer, WorldItem>();

	public WorldListAdapter(MapSelectActivity activity, List<WorldItem> worlds)
	{
		super();
		this.worlds = worlds;
		this.activity = activity;

	}

	public List<WorldItem> getWorlds()
	{
		return worlds;
	}

	public Map<Integer, WorldItem> getCheckedWorlds()
	{
		return checkedWorlds;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty. getItem and getView index the list directly.
		return worlds == null ? 0 : worlds.size();
	}

	@Override
	public Object getItem(int position)
	{
		return worlds.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so the adapter gives no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		WorldViewHolder holder = null;
		// A new row is inflated and its child views looked up once. The holder is cached in the
		// tag so reused rows skip findViewById.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_layout, null, false);
			holder = new WorldViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.dateTimeInfo);
			holder.sizeText = (TextView) convertView.findViewById(R.id.softSize);
			holder.sizeText.setVisibility(View.VISIBLE);
			holder.icon = (ImageView) convertView.findViewById(R.id.itemImg);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
			// The checkbox only displays state. Selection changes come from whatever code edits
			// checkedWorlds.
			holder.checkBox.setClickable(false);
			holder.icon.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		}
		else
		{
			holder = (WorldViewHolder) convertView.getTag();
		}

		WorldItem world = worlds.get(position);
		holder.dateText.setText(dateFormat.format(world.folder.lastModified()));
		// Folder size is measured again on every bind and passed to the formatter as a decimal
		// string.
		long size = FileUtil.getFolderSize(world.getFolder());
		holder.sizeText.setText(FileSizeUtil.formatFileSizeText(activity, String.valueOf(size)));
		holder.nameText.setText(world.getShowName());
		// Tags the checkbox with its position as text, e.g. "3" for the fourth row.
		holder.checkBox.setTag("" + position);
		// Both branches set color and check state because a reused row may still carry the
		// previous row's look.
		if (checkedWorlds.containsKey(position))
		{
			holder.sizeText.setTextColor(activity.getResources().getColor(R.color.much_dark_orange));
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.much_dark_orange));
			holder.dateText.setTextColor(activity.getResources().getColor(R.color.much_dark_orange));
			holder.checkBox.setChecked(true);
		}
		else
		{
			holder.checkBox.setChecked(false);
			holder.sizeText.setTextColor(activity.getResources().getColor(R.color.commend_text));
			holder.nameText.setTextColor(activity.getResources().getColor(R.color.commend_text));
			holder.dateText.setTextColor(activity.getResources().getColor(R.color.commend_text));
		}

		return convertView;
	}

	public static class WorldViewHolder
	{
		public TextView nameText       = null;
		public CheckBox checkBox        = null;
		public Object   tag             = null;
		TextView dateText = null;
		TextView sizeText = null;
		ImageView icon;
	}
}
