/*
 * Shows a list of image file paths, each item with a thumbnail loaded from the file and a check
 * box that is ticked when the path is in the adapter's selection. Taps on the item and on its
 * check box both go to one ItemClickListener, through separate callbacks that carry the position.
 * The adapter never edits the selection itself; the caller decides and pushes the new selection
 * back through setSelectedPaths, which redraws the list.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageChooseAdapter extends BaseAdapter {
	private Context context;
	private List<String> paths;
	private ItemClickListener listener;
	/**
	 * The adapter's own copy of the selection, filled only by setSelectedPaths; getView checks
	 * membership here on every bind.
	 */
	private List<String> selectedPaths = new ArrayList<String>();

	public ImageChooseAdapter(Context context, List<String> paths, ItemClickListener listener) {
		this.context = context;
		this.paths = paths;
		this.listener = listener;
	}

	/**
	 * Replaces the contents rather than the reference, so later edits to the caller's list have no
	 * effect until this is called again.
	 */
	public void setSelectedPaths(List<String> selectedPaths) {
		this.selectedPaths.clear();
		this.selectedPaths.addAll(selectedPaths);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the path list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled views keep their ViewHolder in the tag, which saves the findViewById lookups on
		// each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.a_imgsitem, null);
			holder = new ViewHolder((ImageView) convertView.findViewById(R.id.imageView1), (CheckBox) convertView.findViewById(R.id.checkBox1));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File f = new File(paths.get(position));
		ImageLoader.loadImage(context, f, holder.imageView, 200, 200, true, null);

		// Set on every bind because a recycled view still carries the checked state of whatever
		// path it showed before.
		holder.checkBox.setChecked(selectedPaths.contains(paths.get(position)) ? true : false);

		// New handlers are attached on each bind so a recycled view reports its current position,
		// not an old one.
		holder.checkBox.setOnClickListener(new ItemClickHandler(position, holder.checkBox));
		convertView.setOnClickListener(new ItemClickHandler(position));
		return convertView;
	}

	public interface ItemClickListener {
		void onItemClick(View v, int position);

		void onCheckBoxClick(View v, int position, CheckBox checkBox);
	}

	/**
	 * A non-null checkBox field decides the callback: the check box handler fires onCheckBoxClick
	 * and the row handler fires onItemClick.
	 */
	class ItemClickHandler implements View.OnClickListener {
		int position;
		CheckBox checkBox;

		public ItemClickHandler(int position) {
			this.position = position;
		}

		public ItemClickHandler(int position, CheckBox checkBox) {
			this.position = position;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			// Clicks are dropped when there are no paths or no listener.
			if (paths == null)
				return;
			if (listener != null) {
				if (this.checkBox == null) {
					listener.onItemClick(v, position);
				} else {
					listener.onCheckBoxClick(v, position, checkBox);
				}
			}
		}
	}

	class ViewHolder {
		protected ImageView imageView;
		protected CheckBox checkBox;

		public ViewHolder(ImageView image, CheckBox checkBox) {
			this.imageView = image;
			this.checkBox = checkBox;
		}
	}
}
