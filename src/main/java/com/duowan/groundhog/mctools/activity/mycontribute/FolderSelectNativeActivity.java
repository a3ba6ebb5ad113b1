/*
 * Browses the external storage folder tree so the user can pick one file: type 0 shows .zip files,
 * any other type shows .png files, and non-hidden folders are listed too. refreshList rebuilds the
 * entries for currentDir, onItemClick either opens a folder or checks a file, and the import
 * button returns the checked file's path with result code 3. currentDir holds the last clicked
 * entry, which is a file once one has been chosen.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FolderSelectNativeActivity extends BaseActionBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView listView;
	private Button importButton;
	private FileListAdapter adapter;
	private List<File> files;
	private TextView dirTipsView;
	private File currentDir;
	private Context context;
	private int selectType;
	private String extension;

	@Override
	public void onClick(View v) {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.world_map_folder);
		selectType = getIntent().getIntExtra("type", 0);
		setTitleText(getResources().getString(selectType == 0 ? R.string.contribute_choose_map : R.string.contribute_choose_skin));
		extension = selectType == 0 ? ".zip" : ".png";
		dirTipsView = (TextView) findViewById(R.id.import_map_descn);
		dirTipsView.setText(getResources().getString(selectType == 0 ? R.string.contribute_choose_map_tips : R.string.contribute_choose_skin_tips));
		currentDir = Environment.getExternalStorageDirectory();
		listView = (ListView) findViewById(R.id.folders_list);
		listView.setOnItemClickListener(this);
		files = new LinkedList<File>();
		adapter = new FileListAdapter(context, files, selectType);
		listView.setAdapter(adapter);
		importButton = (Button) findViewById(R.id.imp_map_button);
		importButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finishWithCurrentPath();
			}

		});

		refreshList();

	}

	/**
	 * Requires exactly one checked row. refreshList clears the checks, so that row is a file
	 * clicked in the current listing, and currentDir then holds that file, which makes its path
	 * the one returned.
	 */
	private void finishWithCurrentPath(){
		if(adapter.getCheckedPositions().size()==1){
			Intent intent = new Intent();
			intent.putExtra("path",currentDir.getAbsolutePath());
			setResult(3, intent);
			finish();
		}
	}
	private void refreshList(){
		files.clear();
		File[] fls = currentDir.listFiles();
		if(fls != null){
			for(File f:fls){
				if(f.isDirectory() && !f.getName().startsWith(".")){
					files.add(f);
				}else if(f.getName().endsWith(extension)){
					files.add(f);
				}
			}
		}
		// Sorts with String.compareTo, so case matters, e.g. "Zoo" comes before "apple"; folders
		// and files are mixed together.
		Collections.sort(files, new Comparator(){

			public int compareByName(File f1, File f2){
		        return f1.getName().compareTo(f2.getName());
		    }

			@Override
			public int compare(Object object1, Object object2) {
				File f1 = (File)object1;
				File f2 = (File)object2;
				return compareByName(f1, f2);
			}
		});
		File np = currentDir.getParentFile();
		// first entry navigates to the parent folder
		if(currentDir != null && currentDir.exists()){
			files.add(0, np);
		}
		adapter.setCurrentFolder(currentDir);
		// Checks are cleared because row positions change with each listing.
		adapter.getCheckedPositions().clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The parent entry is null when the current folder has no parent, and a toast is shown
		// instead.
		currentDir = files.get(position);
		if(currentDir == null){
			ToastUtil.show(context, context.getResources().getString(R.string.contribute_choose_file_toast));
			return;
		}
        if(currentDir.isDirectory()){
            refreshList();
        }else{
        	adapter.getCheckedPositions().clear();
        	adapter.getCheckedPositions().put(position, currentDir.getAbsolutePath());
            adapter.notifyDataSetChanged();
        }
	}
}
