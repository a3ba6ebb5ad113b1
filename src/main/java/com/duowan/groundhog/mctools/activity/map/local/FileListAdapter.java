package com.duowan.groundhog.mctools.activity.map.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DateUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs a file chooser. Rows are File entries, and a null entry is drawn as a "back" row. Checked
 * rows are kept in checkedPaths, keyed by list position and mapped to the file's absolute path.
 */
public class FileListAdapter extends BaseAdapter
{

	private Context                 context   = null;
	private List<File>              files     = null;
	/**
	 * Keys are row positions, not files, so an entry only matches the right file while the list
	 * order stays the same.
	 */
	private Map<Integer, String>    checkedPaths = new HashMap<>();
	private File                    selectedFile;
	private boolean                 singleSelect;

	public FileListAdapter(Context context, List<File> files, boolean singleSelect)
	{
		super();
		this.files = files;
		this.context = context;
		this.singleSelect = singleSelect;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	public File getFile(int position) {
		return files.get(position);
	}

	public void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	public Map<Integer, String> getCheckedPaths() {
		return checkedPaths;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getFile(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		FileViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, parent, false);
			holder = new FileViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
			holder.icon = (ImageView) convertView.findViewById(R.id.itemImg);
			holder.dateText = (TextView) convertView.findViewById(R.id.dateTimeInfo);
			holder.background = convertView.findViewById(R.id.bg_layout);
			convertView.setTag(holder);
		}
		else
		{
			holder = (FileViewHolder) convertView.getTag();
		}

		final File file = files.get(position);
		try {
			// Resets the normal background first, because a recycled view may still have the
			// darker back-row background.
			holder.background.setBackgroundResource(R.drawable.orange_btn);
			// A null entry, or the first row while an existing folder is selected, is the "back" row
			boolean isBack = (file == null || (position == 0 && selectedFile != null && selectedFile.exists()) ? true : false);
			if (isBack) {
				holder.checkBox.setVisibility(View.GONE);
				holder.background.setBackgroundResource(R.drawable.orange_dark_btn);
				holder.titleText.setText(context.getResources().getString(R.string.contribute_choose_file_back));
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_back));
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				if (file == null || file.isDirectory()) {
					holder.checkBox.setVisibility(View.GONE);
					holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
					holder.icon.setVisibility(View.VISIBLE);
				} else {
					if (file.getName().endsWith(".zip")) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zipicon));
						holder.icon.setVisibility(View.VISIBLE);
					} else {
						holder.checkBox.setVisibility(View.GONE);
						holder.icon.setVisibility(View.GONE);

					}
				}
			}

			if (file != null && isBack == false)
			{
				holder.titleText.setText(file.getName());
				// The position goes on the checkbox as a string tag so the listener can read back
				// which row changed.
				holder.checkBox.setTag("" + position);
				holder.dateText.setText(DateUtil.monthDay.format(file.lastModified()));
			}
		} catch (Exception e) {

		}

		// Checked state is taken from checkedPaths rather than the recycled view, so reused rows
		// show their own state; the old row's listener is dropped first so it does not fire here.
		holder.checkBox.setOnCheckedChangeListener(null);
		if (checkedPaths.containsKey(position))
		{
			holder.checkBox.setChecked(true);
		}
		else
		{
			holder.checkBox.setChecked(false);
		}

		try {
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (null != buttonView.getTag()) {
						// Uses the position from the tag, which shadows the bound position.
						int position = Integer.valueOf(buttonView.getTag().toString());
						// In single-select mode every change clears the map first, so at most one
						// path is kept. Unchecking then leaves the map empty.
						if (singleSelect) {
							checkedPaths.clear();
						}
						if (isChecked)
							checkedPaths.put(position, file.getAbsolutePath());
						else
							checkedPaths.remove(position);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class FileViewHolder
	{
		public TextView titleText       = null;
		public CheckBox checkBox        = null;
		public Object   tag             = null;
		View     background;
		TextView dateText;
		ImageView icon;
	}
}
