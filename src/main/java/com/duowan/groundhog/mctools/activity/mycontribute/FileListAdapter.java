/*
 * Shows a folder browser as rows of files and directories, each with a name, an icon and a
 * modification time; only files get a checkbox. When a current folder is set and exists, row 0 is
 * drawn as the back entry instead of as its file. Selection is a position-keyed map owned by
 * callers. The checkbox only mirrors that map and is made unclickable, so taps reach the list row
 * and the caller updates the map.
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

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListAdapter extends BaseAdapter{

	private Context context = null;
	private List<File> files = null;
	/**
	 * Keys are row positions; only their presence is read here.
	 */
	private Map<Integer,String> checkedPositions = new HashMap<Integer,String>();
	/**
	 * Null, or a folder that no longer exists, turns off the back row, so row 0 shows its own
	 * file.
	 */
	private File currentFolder;
	private int mode;
	/**
	 * Shared by all instances; formats lastModified milliseconds as a date with 24-hour time.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	public FileListAdapter(Context context,List<File> files,int mode){
		this.files = files;
		this.context = context;
		this.mode = mode;
	}
	

	public File getFile(int position){
		return files.get(position);
	}
	
	public Map<Integer,String> getCheckedPositions() {
		return checkedPositions;
	}
	public void setCurrentFolder(File currentFolder) {
		this.currentFolder = currentFolder;
	}

	@Override
	public int getCount() {
		return files==null? 0:files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int i, View view, ViewGroup parent) {

		ViewHolder holder = null;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.listview_item_layout, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView)view.findViewById(R.id.tvTitle);
			holder.checkBox= (CheckBox)view.findViewById(R.id.cbCheckBox);
			holder.icon = (ImageView)view.findViewById(R.id.itemImg);
			holder.dateView= (TextView)view.findViewById(R.id.dateTimeInfo);
			holder.background= view.findViewById(R.id.bg_layout);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		File file = files.get(i);
		
		// The first row is the "back" entry while a current folder is set
		boolean isBack = false;
		try {
			if(file!=null && i==0){
				if(currentFolder!=null && currentFolder.exists()){
					isBack =true;
					holder.titleView.setText(context.getResources().getString(R.string.contribute_choose_file_back));
					holder.checkBox.setVisibility(View.GONE);
					holder.background.setBackgroundResource(R.drawable.orange_dark_btn);
				}else{
					holder.titleView.setText(file.getName());
					holder.background.setBackgroundResource(R.drawable.orange_btn);
					holder.checkBox.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
					// The position tag is set only on file rows, never on the back row.
					holder.checkBox.setTag(i+"");
				}
				
			}else{
				holder.background.setBackgroundResource(R.drawable.orange_btn);
				if(file.isDirectory()){
					holder.checkBox.setVisibility(View.GONE);
				}else{
					holder.checkBox.setVisibility(View.VISIBLE);
				}
				holder.titleView.setText(file.getName());
				holder.checkBox.setTag(i+"");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			if(isBack){
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_back));
				holder.icon.setVisibility(View.VISIBLE);
			}else if(file!=null && !file.isDirectory()){
				// Only names ending in .zip, matched case-sensitively, get the zip icon; other
				// files show no icon.
				if(!file.getName().endsWith(".zip")){
					holder.icon.setVisibility(View.GONE);
				}else{
					holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zipicon));
					holder.icon.setVisibility(View.VISIBLE);
				}
			}else{
				// Directories land here and get the folder icon.
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
				holder.icon.setVisibility(View.VISIBLE);
			}
			
			if(file!=null){
				// Errors from the icon or date lookup are swallowed, leaving whatever the recycled
				// view last showed.
				holder.dateView.setText(dateFormat.format(file.lastModified()));
			}
		} catch (Exception e) {
		}
		
		// Row 0 follows the map here even when it is the back row, whose box is hidden.
		if(checkedPositions.containsKey(i)){
			holder.checkBox.setChecked(true);
		}else{
			holder.checkBox.setChecked(false);
		}
		holder.checkBox.setClickable(false);
		return view;
	}
	
	
	public static class ViewHolder {
		public TextView titleView = null;
		public CheckBox checkBox = null;
		public Object extra = null;
		ImageView icon;
		TextView dateView;
		View background;
	}





}
