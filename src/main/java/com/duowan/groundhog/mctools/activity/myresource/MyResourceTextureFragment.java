/*
 * Shows the player's texture packs in a list and lets the user switch packs on or off, change
 * their order, and delete them in an edit mode, all through TexturePackManager. Loading runs on
 * the Engine executor. The result comes back to the UI thread as handler message 0, which replaces
 * `resources`; the adapter reads that field and `selectedResources` directly. Deletion also runs
 * on the executor and posts message 1 to reload. `refresh` does nothing until `onTaskStateChanged`
 * has assigned `textureManager`, and `initViews` must run before any load because it creates the
 * DAOs that the worker thread uses.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.content.Intent;
import com.selbezo.model.Constant;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.texture.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.texture.TextureImportActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureManagerActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureSelectActivity;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.BaseApp;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MyResourceTextureFragment extends BaseLoadingFragment implements AbsListView.OnScrollListener,BaseApp.TaskStateListener{
	public ListView resourceList;
	public TextView addLocalResButton;
	public TextView useTextureButton;
	public TextView resListButton;
	public LinearLayout btnList;
	public LinearLayout editList;
	public TextView editButton;
	public LinearLayout connectTip;
	public Button selectAllButton;
	public Button toResRepositoryButton;
	public Button recoverButton;
	/**
	 * Replaced as a whole by handler message 0 on the UI thread; the adapter reads it on every
	 * bind, so changes show only after notifyDataSetChanged.
	 */
	public List<McResources> resources = new ArrayList<McResources>();
	/**
	 * Keyed by getAddress(), so two resources with the same address share one entry. Access is
	 * wrapped in synchronized blocks because deleteSelected reads and clears it on a worker
	 * thread.
	 */
	public Map<String, McResources> selectedResources = new HashMap<String, McResources>();
	/**
	 * When true, rows show delete toggles instead of switches, and row clicks toggle selection
	 * instead of opening the menu.
	 */
	public boolean editMode;
	/**
	 * Null until onTaskStateChanged runs; refresh checks for that, but other paths here use it
	 * without a check.
	 */
	public TexturePackManager textureManager;
	/**
	 * Set in onActivityCreated and cleared in onDestroy; the cast there requires the host to be
	 * MyResourceActivity.
	 */
	private MyResourceActivity activity;
	public McResourcesDao resourceDao;
	public LocalTextureDao localTextureDao;
	public TextureAdapter adapter;

	/**
	 * Created lazily by showTextureDialog and reused for later calls.
	 */
	public AddonApplyDialog textureDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any Throwable from inflation is logged and replaced by the fallback view. That view has
		// none of the ids initViews looks up, so the later setup fails and is caught in
		// onActivityCreated.
		try{
			return inflater.inflate(R.layout.my_texture_list_activity, null);
		}catch(Throwable ex){
			readwLog("textureTab.onCreateView",ex);
			return readwEmptyView();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			// Registers this fragment with the host before building views. A host of another type
			// throws here, the exception is logged, and every field stays unset.
			this.activity = (MyResourceActivity)this.getActivity();
			this.activity.setTextureFragment(this);
			this.initViews();
			// Paired with removeTaskStateListener in onDestroy, so task callbacks stop once the
			// fragment is destroyed.
			MyApplication.getInstance().addTaskStateListener(this);
		}catch(Throwable ex){
			readwLog("textureTab.init",ex);
		}
	}
	/**
	 * Needs getView() to be non-null, so it can only run after onCreateView. Every button shares
	 * clickListener, which branches on the view id.
	 */
	protected void initViews() {
		editList = (LinearLayout)this.getView().findViewById(R.id.edit_list);
		btnList = (LinearLayout)this.getView().findViewById(R.id.btn_list);
		editButton = (TextView) this.getView().findViewById(R.id.edit);
		addLocalResButton = (TextView)this.getView().findViewById(R.id.add_local_res);
		useTextureButton = (TextView)this.getView().findViewById(R.id.useTexture);
		resListButton = (TextView)this.getView().findViewById(R.id.res_list);
		resListButton.setOnClickListener(clickListener);
		recoverButton = (Button)this.getView().findViewById(R.id.recover);
		recoverButton.setOnClickListener(clickListener);
		connectTip = (LinearLayout)this.getView().findViewById(R.id.connect);
		toResRepositoryButton = (Button)this.getView().findViewById(R.id.to_res_repository);
		toResRepositoryButton.setOnClickListener(clickListener);
		Button cancelButton = (Button)this.getView().findViewById(R.id.cancel);
		Button deltButton = (Button)this.getView().findViewById(R.id.delt);
		selectAllButton = (Button)this.getView().findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		deltButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		addLocalResButton.setOnClickListener(clickListener);
		TextView footer = new TextView(activity);
		footer.setText(R.string.label_texture_tip);
		footer.setTextColor(this.getResources().getColor(R.color.much_dark_orange));
		footer.setGravity(Gravity.CENTER);
		footer.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		footer.setPadding(0, 10, 0, 10);
		footer.setTextSize(14);
		
		resourceList = (ListView)this.getView().findViewById(R.id.list);
		adapter = new TextureAdapter();
		// The footer is added before setAdapter because older platform ListViews accept footers
		// only before an adapter is set. ListView wraps the adapter, so the footer is not counted
		// in getCount.
		resourceList.addFooterView(footer);
		resourceList.setAdapter(adapter);
		resourceList.setOnScrollListener(this);
		// loadResources and deleteSelected use these DAOs on the executor, so any load started
		// before this point would hit null references.
		resourceDao = new McResourcesDao(activity);
		localTextureDao = new LocalTextureDao(activity);
		
	}
	/**
	 * Created when the fragment is constructed on the main thread, so handleMessage runs on the UI
	 * thread. Messages that arrive after the fragment is detached are dropped by the isAdded
	 * check.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!MyResourceTextureFragment.this.isAdded()){
				return;
			}
			// Message codes: 0 carries a freshly loaded list, 1 asks for a reload, 2 carries a
			// String to toast, and 3 re-sorts the current list by priority.
			if(msg.what == 0){
				editMode = false;
				btnList.setVisibility(View.GONE);
				// Any reload also leaves edit mode, so a selection made against the old list
				// cannot stay visible.
				resources = (List<McResources>)msg.obj;
				adapter.notifyDataSetChanged();
				// A null or empty list hides the ListView and shows the connectTip panel instead.
				if(resources!=null && resources.size()>0){
					resourceList.setVisibility(View.VISIBLE);
					connectTip.setVisibility(View.GONE);
				}else{
					resourceList.setVisibility(View.GONE);
					connectTip.setVisibility(View.VISIBLE);
				}
				
				// While the manager is active the recover button is shown; otherwise the
				// use-texture button is shown.
				if(textureManager.isActive()){
					updateImportButtons(false);
				}else{
					updateImportButtons(true);
				}
			}
			else if(1==msg.what){
				loadResources();
			}
			else if(2==msg.what){
				Toast.makeText(activity.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
			else if(3==msg.what){
				// Used after moveToTop. If the priority sort returns null or nothing, the current
				// list is kept as it is and only redrawn.
				List<McResources> sortedList  = textureManager.sortByPriority(resources);
				if(sortedList!=null && sortedList.size()>0){
					resources.clear();
					resources.addAll(sortedList);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Does nothing while textureManager is null. Otherwise it leaves edit mode, empties the
	 * selection, re-initialises the manager and then starts an asynchronous reload.
	 */
	private void refresh(){
		if(textureManager != null){
			editMode = false;
			btnList.setVisibility(View.GONE);
			synchronized(selectedResources){
				selectedResources.clear();
			}
			textureManager.init();
			loadResources();
		}
	}
	@Override
	public void onTaskStateChanged(int type, int oldState, int newState) {
		// Only task types that isTaskType(1, type) accepts fetch the manager singleton and trigger
		// a refresh.
		if(MyApplication.getInstance().isTaskType(1, type)){
			textureManager = TexturePackManager.getInstance(activity);
			refresh();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		try{
			refresh();
		}catch(Throwable ex){
			readwLog("textureTab.onResume",ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity = null;
		MyApplication.getInstance().removeTaskStateListener(this);
	}

	/**
	 * The query and the merge run on the executor, and the result always goes back as message 0,
	 * even when it is empty, so the UI is updated on every load.
	 */
	public void loadResources() {
		Engine.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				List<McResources> sortedList = new ArrayList<McResources>();
				List<McResources> list = new ArrayList<McResources>();
				// For the ChinaGame install type only listByBaseTypeFromSource(4) is used. Local
				// texture rows, the time sort and the priority sort are all skipped.
				if (GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
					sortedList = resourceDao.listByBaseTypeFromSource(4);
				}else{
					List<McResources> sourcelist = resourceDao.listByBaseType(4);
					if(sourcelist!= null){
						list.addAll(sourcelist);
					}
					
					List<LocalTexture> localTextures = localTextureDao.findAllNewestFirst();
					if(localTextures != null){
						for(LocalTexture localTexture : localTextures){
							list.add(localTexture.toMCResources());
						}
					}
					// Sorts newest first by comparing rhs with lhs. For database times 5 and 9,
					// the item with 9 comes before the item with 5.
					Collections.sort(list, new Comparator<McResources>() {
			             @Override
			             public int compare(McResources lhs, McResources rhs) {
			                 return rhs.getDatabaseTime().compareTo(lhs.getDatabaseTime());
			             }
			         });
					// The priority ordering is applied to the time-ordered list. When nothing is
					// found, the manager is disabled and its selection cleared, so no pack stays
					// active without a row for it.
					if(list.size()>0){
						sortedList.clear();
						sortedList = textureManager.sortByPriority(list);
					}else{
						textureManager.disable();
						textureManager.clearSelection();
					}    
				}
				Message m = new Message();
				m.what = 0;
				m.obj = sortedList;
				handler.sendMessage(m);
			}
		});

	}

	/**
	 * With ChinaGame the use button always shows and recover never does. Otherwise true shows use
	 * and hides recover, and false does the reverse.
	 */
	public void updateImportButtons(boolean enableTexture){
		if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
			useTextureButton.setVisibility(View.VISIBLE);
			recoverButton.setVisibility(View.GONE);
		} else {
			if(enableTexture){
				useTextureButton.setVisibility(View.VISIBLE);
				recoverButton.setVisibility(View.GONE);
			}else{
				useTextureButton.setVisibility(View.GONE);
				recoverButton.setVisibility(View.VISIBLE);
			}
		}
			
	}
	/**
	 * Shared by every toolbar button; the branches below are chosen by the clicked view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.edit:
				setButtonsVisible(true);
				editMode = true;
				adapter.notifyDataSetChanged();
				break;
			case R.id.cancel:
				editMode = false;
				setButtonsVisible(false);
				synchronized(selectedResources){
					selectedResources.clear();
				}
				btnList.setVisibility(View.GONE);
				activity.updateBottomBar();
				adapter.notifyDataSetChanged();
				break;
			case R.id.select_all:
				// The button's selected state comes from updateSelectAllState. When it is already
				// selected, the click clears the whole selection.
				if(selectAllButton.isSelected()){
					synchronized(selectedResources){
						selectedResources.clear();
					}
					adapter.notifyDataSetChanged();
				}else{
					if(resources !=null && resources.size()>0){
						synchronized(selectedResources){
							selectedResources.clear();
						}
						// Active packs are skipped because they cannot be deleted. With 5
						// resources of which 2 are active, 3 entries are selected.
						for(McResources c:resources){
							if(textureManager.isSelected(com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(c))){
								continue;
							}
							synchronized(selectedResources){
								selectedResources.put(c.getAddress(), c); 
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
				updateSelectAllState();
				break;
			case R.id.delt:
				// With an empty selection a tip is shown and the toolbar stays visible.
				if(selectedResources.size()==0){
					ToastUtil.showTip(activity, getResources().getString(R.string.myresource_texture_choose_to_delete_tip));
					return;
				}
				// Deletion runs asynchronously; the toolbar is hidden right away, and the reload
				// that deleteSelected requests redraws the list later.
				deleteSelected();
				btnList.setVisibility(View.GONE);
				activity.updateBottomBar();
				break;
			case R.id.recover:
				// Turns off every active pack and shows the use button again without reloading the
				// list.
				updateImportButtons(true);
				textureManager.disable();
				textureManager.clearSelection();
				adapter.notifyDataSetChanged();
				break;
			case R.id.res_list:
			case R.id.to_res_repository:
				// Both ids open the texture manager screen, but only to_res_repository records a
				// statistics event.
				if(v.getId() == R.id.to_res_repository){
					StatisticsUtil.onEvent(activity,"texture_library",(String) null);
				}
				activity.startActivity(new Intent(activity,TextureManagerActivity.class));
				break;
			}
		}
		
	};
	
	/**
	 * Counts the resources that are not active, since only those can be selected. With 5 resources
	 * and 2 active, notExists is 3, and selecting 3 switches the button on.
	 */
	public void updateSelectAllState(){
		int notExists=0;
		if(resources !=null && resources.size()>0){
			for(McResources c:resources){
				if(!textureManager.isSelected(com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(c))){
					notExists++;
				}
			}
		}
		// Compares counts only, so the button is on whenever the selection is non-empty and
		// exactly as large as the number of inactive packs.
		if(selectedResources!=null&&selectedResources.size()>0&&selectedResources.size()==notExists){
			selectAllButton.setTextColor(getResources().getColor(R.color.white));
			selectAllButton.setSelected(true);
		}else{
			selectAllButton.setTextColor(getResources().getColor(R.color.select_all_text_color_nor));
			selectAllButton.setSelected(false);
		}
	}
	
	/**
	 * Runs on the executor. Selected items are split by base type: ids of type 4 go to the
	 * resource DAO and ids of type 104 to the local texture DAO. The selection is cleared when the
	 * run ends.
	 */
	public void deleteSelected(){
		Engine.getInstance().getExecutor().execute(new Runnable(){
			@Override
			public void run() {
				HashSet<Long> resourcesIds = new HashSet<Long>();
				HashSet<Long> textureIds = new HashSet<Long>();
				StringBuilder sBbuilder  =  new StringBuilder();
				synchronized(selectedResources){
					Collection<McResources> resCollection = selectedResources.values();
					for(McResources resources : resCollection){
						if(resources.getBaseTypeId() == 4){
							resourcesIds.add(resources.getId());
							sBbuilder.append(resources.getId()).append(",");
							// For ChinaGame, the cache entry of each deleted type-4 resource is
							// also cleared.
							if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
								CacheManager.getInstance(activity).clearCache(resources.getBaseTypeId(), null,resources.getId());
							}
						}else if(resources.getBaseTypeId() == 104){
							textureIds.add(resources.getId());
						}
					}
				}
				//del resources
				resourceDao.deleteByIds(resourcesIds);
				// The reload is requested as soon as the resource rows are deleted. The local
				// texture deletion and the file cleanup then continue on this worker thread.
				handler.sendEmptyMessage(1);
				//del localtexture
				if(localTextureDao.deleteByIds(textureIds)){
					if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()){
						synchronized(selectedResources){
							selectedResources.clear();
						}
						return;
					}
					// Runs only when the local texture deletion reports success. For every
					// selected item it removes the zip from the texture dir, the unpacked folder
					// from the resource pack dir and the pack's registration.
					File downloadedDir = com.selbezo.core.texture.TexturePackManager.getInstance().getTextureDir();
					File resourcePackDir = com.selbezo.core.texture.TexturePackManager.getInstance().getResourcePackDir();
					synchronized(selectedResources){
						Collection<McResources> texturePacks = selectedResources.values();
						for(McResources texturePack : texturePacks){
							String fileName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(texturePack);
							File file = new File(downloadedDir, fileName);
							if(file.exists()){
								file.delete();
							}
							// replace removes every ".zip" in the name, so "stone.zip" becomes
							// "stone", and so does "stone.zip.zip".
							String resourceName = fileName.replace(".zip", "");
							File resourceFile = new File(resourcePackDir,resourceName);
							if(resourceFile.exists()){
								FileUtil.deleteDir(resourceFile);
							}
							TexturePackManager.deleteResourcePack(resourceName);
						}
					}
				}else{
					Message msg = new Message();
					msg.what = 2;
					msg.obj =  MyResourceTextureFragment.this.getResources().getString(R.string.delete_fail);
					handler.sendMessage(msg);
				}
				
				// Reached on the failure path and after a successful non-ChinaGame cleanup; the
				// ChinaGame success path clears the selection itself before returning.
				synchronized(selectedResources){
					selectedResources.clear();
				}
			}
		});
	}
	
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * Any change in scroll state hides the edit list.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		editList.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the outer `resources` field on every call, so replacing that field followed by
	 * notifyDataSetChanged is enough to rebind.
	 */
	class TextureAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if(resources==null){
				return 0;
			}
			return resources.size();
		}
		
		@Override
		public McResources getItem(int position) {
			if(resources==null){
				return null;
			}
			return resources.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids are not stable across reloads or
			// reorders.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holderRef;
			// Recycled rows keep their holder in the view tag. That is why each branch below sets
			// every control's visibility again instead of relying on the defaults.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.my_texture_item, null);
				holderRef = new ViewHolder();
				holderRef.icon = (ImageView) convertView.findViewById(R.id.icon);
				holderRef.useingIcon = (ImageView) convertView.findViewById(R.id.useing_icon);
				holderRef.btnLayout = convertView.findViewById(R.id.btn_layout);
				holderRef.btn = (Button) convertView.findViewById(R.id.btn);
				holderRef.sizeText = (TextView) convertView.findViewById(R.id.my_res_map_item_size);
				holderRef.commend = (TextView) convertView.findViewById(R.id.commend);
				holderRef.desc = (TextView) convertView.findViewById(R.id.desc);
				holderRef.title = (TextView) convertView.findViewById(R.id.title);
				holderRef.deleteButton = (Button)convertView.findViewById(R.id.delt);
				holderRef.version = (TextView)convertView.findViewById(R.id.version);
				holderRef.onOffSwitch = (WiperSwitch)convertView.findViewById(R.id.texture_onoff_switch);
				holderRef.rank = (TextView)convertView.findViewById(R.id.rank);
				
				
				convertView.setTag(holderRef);
			} else {
				holderRef = (ViewHolder) convertView.getTag();
			}
			
			final McResources item  = getItem(position);
			
			// Clears the recycled bitmap first, so a row whose item has no cover image does not
			// keep the previous row's picture.
			holderRef.icon.setImageBitmap(null);
			String temp = null;
			// Any parsing error is swallowed and leaves the value null. The null later selects a
			// different not-found tip when the user enables the pack.
			try{
				if(item != null && item.getBaseTypeId()!=null){
					temp = ResourceCache.formatVersions(AppUtil.parseServerVersions(item.getResVersion()),item.getBaseTypeId().intValue());
				}
			}catch(Throwable ex){
			}
			final String versionSnapshot = temp;
			if(item != null){
				// This name is the key for isSelected, indexOfPack, removePack and the unpacked
				// folder name.
				final String packFileName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(item);
			if(item.getBaseTypeId() == 4){
				holderRef.title.setText(item.getTitle());
				holderRef.commend.setText(item.getTypeName());
				holderRef.commend.setTextColor(Color.BLACK);
				holderRef.desc.setText(item.getBriefDesc());
				
				if (!StringUtil.isBlank(item.getCoverImage())) {
					ImageLoader.displayImage(activity, item.getCoverImage(), holderRef.icon, true);
				}
			}else if(item.getBaseTypeId() == 104){
				// Local entries drop a trailing ".zip" only for display, so "stone.zip" is shown
				// as "stone"; they get a fixed red label and the default image.
				String title = item.getTitle();
				if(title.endsWith(".zip")){
					title = title.substring(0,title.length()-4);
				}
				holderRef.title.setText(title);
				holderRef.commend.setText("本地资源");
				holderRef.commend.setTextColor(Color.RED);
				holderRef.desc.setText(item.getBriefDesc());
				
				holderRef.icon.setScaleType(ImageView.ScaleType.FIT_XY);
				holderRef.icon.setAdjustViewBounds(true);
				ImageLoader.displayResource(activity, R.drawable.my_resource_default_image2, holderRef.icon);
			}
			// In edit mode the switch is hidden and reset to unchecked, and the delete toggle
			// shows whether the item's address is in the selection.
			if(editMode){
				holderRef.rank.setVisibility(View.GONE);
				holderRef.deleteButton.setVisibility(View.VISIBLE);
				holderRef.btnLayout.setVisibility(View.GONE);
				holderRef.btn.setVisibility(View.GONE);
				holderRef.useingIcon.setVisibility(View.GONE);
				holderRef.onOffSwitch.setVisibility(View.GONE);
				holderRef.onOffSwitch.setChecked(false);
				if(selectedResources.containsKey(item.getAddress())){
					holderRef.deleteButton.setBackgroundResource(R.drawable.close_select);
				}else{
					holderRef.deleteButton.setBackgroundResource(R.drawable.close_normal);
				}
				// Active packs cannot be deleted, so their delete toggle is hidden even in edit
				// mode.
				if(textureManager.isSelected(packFileName)){
					holderRef.deleteButton.setVisibility(View.GONE);
					holderRef.btn.setVisibility(View.GONE);
				}else{
					holderRef.btn.setTag("0");
				}
			}else{
				// For ChinaGame a fixed-text button is shown instead of the on/off switch; its
				// click handler below launches the game.
				if (GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
					holderRef.rank.setVisibility(View.GONE);
					holderRef.deleteButton.setVisibility(View.GONE);
					holderRef.btnLayout.setVisibility(View.VISIBLE);
					holderRef.btn.setVisibility(View.VISIBLE);
					holderRef.onOffSwitch.setVisibility(View.GONE);
					holderRef.useingIcon.setVisibility(View.GONE);
					holderRef.btn.setText("打开");
					holderRef.btn.setBackgroundResource(R.drawable.blue_btn_radius_style);
					
				}else{
					holderRef.rank.setVisibility(View.GONE);
					holderRef.deleteButton.setVisibility(View.GONE);
					holderRef.btnLayout.setVisibility(View.VISIBLE);
					holderRef.btn.setVisibility(View.GONE);
					holderRef.onOffSwitch.setVisibility(View.VISIBLE);
					holderRef.useingIcon.setVisibility(View.GONE);
					// An active pack shows a checked switch and its rank, taken from indexOfPack.
					if(textureManager.isSelected(packFileName)){
						holderRef.onOffSwitch.setChecked(true);
						holderRef.rank.setVisibility(View.VISIBLE);
						holderRef.rank.setText(String.valueOf(textureManager.indexOfPack(packFileName)));
						
					}else{
						holderRef.onOffSwitch.setChecked(false);
					}
					
				}
			}
			// A version string that cannot be parsed hides the version label instead of failing
			// the bind.
			if(!StringUtil.isBlank(item.getResVersion())){
				holderRef.version.setVisibility(View.VISIBLE);
				try{
					ResourceCache.showVersions(AppUtil.parseServerVersions(item.getResVersion()), McResourceBaseTypeEnums.Texture.getCode(), holderRef.version);
				}catch(Throwable ex){
					try{
						holderRef.version.setVisibility(View.GONE);
					}catch(Throwable ignored){
					}
				}
			}else{
				holderRef.version.setVisibility(View.GONE);
			}
			
			final ViewHolder holder = holderRef;
			// The listener is attached again on every bind, so it always captures the packFileName
			// and versionSnapshot of the item now in this row.
			holderRef.onOffSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener(){

				@Override
				public void onChanged(final WiperSwitch wiperSwitch, final boolean checkState) {
					// Turning a pack on first runs the installed-game check; turning it off
					// removes the pack at once.
					if(checkState){
						DialogHelper.checkGameInstalled(activity, 4,versionSnapshot,new Callback() { 
	        	        	@Override  
	        	            public void invoke(Object... args) { 
	        	        		// A null result or any first argument other than "1" turns the
	        	        		// switch back off.
	        	        		if(args == null) {
	        	        			wiperSwitch.setChecked(false);
	        	        			return;
	        	        		}
	        	                if(args[0].toString().equals("1")){
	        	                	// On this game version packs are refused with a toast, and the
	        	                	// switch is turned back off.
	        	                	if(McInstallInfoUtil.isV17()){
	        	                		holder.onOffSwitch.setChecked(false);
	        	                		ToastUtil.showToast(activity.getApplicationContext(),"0.17暂不支持材质");
	        	                		return;
	        	                	}
	        	                	// Packs are enabled from their unpacked folder in the resource
	        	                	// pack dir, not from the zip.
	        	                	File textureDir = new File(com.selbezo.core.texture.TexturePackManager.getInstance()
	        	                			.getResourcePackDir(), packFileName.replace(".zip",""));
	        	                	if(!textureDir.exists()){
	        	                		holder.onOffSwitch.setChecked(false);
	        	                		// Which not-found tip appears depends on whether a version
	        	                		// could be formatted for this item.
	        	                		if(versionSnapshot == null){
	        	                			ToastUtil.showTip(activity, MyResourceTextureFragment.this.activity.getResources().getString(R.string.my_texture_tips_not_exist_15));
	        	                		}else{
	        	                			ToastUtil.showTip(activity, MyResourceTextureFragment.this.activity.getResources().getString(R.string.my_texture_tips_not_exist));
	        	                		}
	        	                		return;
	        	                	}
	        	                	// Only when pushPack succeeds is the manager enabled, safe
	        	                	// mode closed and the recover button shown; a failed push just
	        	                	// turns the switch back off.
	        	                	if(textureManager.pushPack(textureDir.getAbsolutePath())){
		        	                	textureManager.enable();
		        	                	GameUtils.closeSafeMode(activity);
										updateImportButtons(false);
										adapter.notifyDataSetChanged(); 
	        	                	}else{
	        	                		holder.onOffSwitch.setChecked(false);
	        	                	}
	        	                }
	        	                else{
	        	                	holder.onOffSwitch.setChecked(false);
	        	                }
	        	            }

	        	        });
					}else{
						textureManager.removePack(packFileName);
						// When the last pack is removed, the use button comes back in place of
						// recover.
						if(textureManager.getPackCount()==0){
							updateImportButtons(true);
						}
						adapter.notifyDataSetChanged();
					}
				}
				
			});
			// In edit mode a row click toggles the item's selection, except for active packs,
			// which show a tip instead. Outside edit mode it opens the item menu.
			convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(editMode){
							if(textureManager.isSelected(packFileName)){
								ToastUtil.showTip(activity, MyResourceTextureFragment.this.activity.getResources().getString(R.string.my_texture_tips_unable_delete));
								return;
							}
							if(selectedResources.containsKey(item.getAddress())){
								synchronized(selectedResources){
									selectedResources.remove(item.getAddress());
								}
								holderRef.btn.setBackgroundResource(R.drawable.close_normal);
							}else{
								synchronized(selectedResources){
									selectedResources.put(item.getAddress(), item);
								};
								holderRef.btn.setBackgroundResource(R.drawable.close_select);
							}
							updateSelectAllState();
							adapter.notifyDataSetChanged();
						}else{
							showResourceMenu(item);
						}
					}
				});
				
			// Toggles the selection the same way as a row click, but has no active-pack check
			// because the button is hidden for active packs.
			holderRef.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(editMode){
							if(selectedResources.containsKey(item.getAddress())){
								synchronized(selectedResources){
									selectedResources.remove(item.getAddress());
								}
								holderRef.btn.setBackgroundResource(R.drawable.close_normal);
							}else{
								synchronized(selectedResources){
									selectedResources.put(item.getAddress(), item);
								};
								holderRef.btn.setBackgroundResource(R.drawable.close_select);
							}
							updateSelectAllState();
							adapter.notifyDataSetChanged();
						}
					}
				});
				// For ChinaGame this starts the game; otherwise it opens the apply dialog for the
				// item id.
				holderRef.btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
							GameUtils.startGame(activity, Constant.startMcInternal);
						}else{
							showTextureDialog(item.getId().toString());
						}
					}
				});
			}
			return convertView;
		}
		
		/**
		 * Holds the row's looked-up child views so that recycled rows skip repeated findViewById
		 * calls.
		 */
		class ViewHolder {
			ImageView icon;
			TextView commend;
			TextView desc;
			TextView title;
			TextView version;
			ImageView useingIcon;
			Button deleteButton;
			View btnLayout;
			Button btn;
			TextView sizeText;
			WiperSwitch onOffSwitch;
			TextView rank;
		}
	}
	/**
	 * Passing false leaves visibility unchanged; callers that leave edit mode hide btnList
	 * themselves.
	 */
	public void setButtonsVisible(boolean todo){
		if(todo){
			btnList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * With no resources a toast is shown and the bottom bar is updated, and edit mode is not
	 * entered.
	 */
	public void enterEditMode(){
		if(resources==null || resources.size()<=0){
			Toast.makeText(activity, getResources().getString(R.string.myresource_texture_no_map_to_delete_tip), Toast.LENGTH_SHORT).show();
			activity.updateBottomBar();
			return;
		}
		
		updateSelectAllState();
		setButtonsVisible(true);
		editMode = true;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Returns whether edit mode was active, so a caller can tell if this call undid anything.
	 */
	public boolean exitEditMode() {
		if (editMode) {
			editMode = false;
			synchronized (selectedResources) {
				selectedResources.clear();
			}
			btnList.setVisibility(View.GONE);
			activity.updateBottomBar();
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}
	/**
	 * Starts the import screen for a result with request code 2 and records a statistics event.
	 */
	public void openImport() {
		activity.startActivityForResult(new Intent(activity, TextureImportActivity.class), 2);
		StatisticsUtil.onEvent(activity,"texture_import",(String) null);
	}
	public void openSelect() {
		activity.startActivity(new Intent(activity, TextureSelectActivity.class));
	}
	
	
	/**
	 * The dialog is reused, but it gets fresh resource and world lists from the host on each call.
	 */
	public void showTextureDialog(String textureId){
		if(null==textureDialog){
			textureDialog = new AddonApplyDialog(activity);
		}
		textureDialog.setData(activity.getResourceList(), activity.getWorldList(), textureId);
		textureDialog.show();
	}

	/**
	 * Fallback view shown when the page layout cannot be inflated.
	 */
	private View readwEmptyView(){
		// Falls back step by step: a framed message, then a bare View, then null if even that
		// cannot be built.
		try{
			FrameLayout fl = new FrameLayout(this.getActivity());
			TextView tv = new TextView(this.getActivity());
			tv.setText("本页加载失败，请稍后重试");
			tv.setTextColor(Color.GRAY);
			tv.setTextSize(13f);
			tv.setPadding(48, 160, 48, 0);
			fl.addView(tv);
			return fl;
		}catch(Throwable ex){
			try{
				return new View(this.getActivity());
			}catch(Throwable ignored){
				return null;
			}
		}
	}
	/**
	 * Swallows failures of the logging call itself, so the error paths that use it can never
	 * throw.
	 */
	private void readwLog(String tag,Throwable e){
		try{
			Log.e("READW", "["+tag+"]", e);
		}catch(Throwable ex){
		}
	}
	
	/**
	 * Created lazily by showResourceMenu and reused; its listener is replaced on every call.
	 */
	TextureMenuDialog menuDialog;
	
	public void showResourceMenu(final McResources mcResources) {
		if (menuDialog == null) {
			menuDialog = new TextureMenuDialog(activity);
		}
		long size = 0;
		// For local items the size is the length of the title plus ".zip" in cacheDir, which is 0
		// if the file is missing or cacheDir is null. Remote items use the object size.
		if (mcResources.isLocal) {
			if (textureManager.cacheDir != null) {
				File file = new File(textureManager.cacheDir + File.separator + mcResources.getTitle() + ".zip");
				size = file.length();
			}
		} else {
			size = mcResources.getObjectSize();
		}
		menuDialog.setInfo(mcResources.getTitle(), null, size);
		menuDialog.setListener(createMenuCallback(mcResources));
		menuDialog.setIntroduceVisible(!mcResources.isLocal);
		menuDialog.show();
	}
	
	
	/**
	 * Each menu has its own listener bound to one resource. Every action dismisses the menu, and
	 * any Throwable is sent to readwMenuFail.
	 */
	public TextureMenuDialog.OnMenuActionListener createMenuCallback(final McResources mcResources) {
		return new TextureMenuDialog.OnMenuActionListener() {
			@Override
			public void onMenuAction(int id) {
				try{
					String packFileName = com.selbezo.core.texture.TexturePackManager.getInstance().getPackFileName(mcResources);
					// moveToTop changes only the manager's order; message 3 then re-sorts the
					// shown list on the UI thread.
					if (id == R.id.btn_sort) {
						textureManager.moveToTop(packFileName);
						handler.sendEmptyMessage(3);
					} else if (id == R.id.btn_introduce) {
						ResourceDetailActivity.startDetailActivity(activity, McResourceBaseTypeEnums.Texture.getCode(), mcResources.getId());
					} else if (id == R.id.btn_delt) {
						
						if(textureManager.isSelected(packFileName)){
							ToastUtil.showTip(activity, MyResourceTextureFragment.this.activity.getResources().getString(R.string.my_texture_tips_unable_delete));
						}else{
							// Active packs are refused with a tip. Otherwise deletion waits for
							// the confirm dialog to report "1".
							DialogHelper.showSimpleConfirmDialog(activity, getResources().getString(R.string.texture_delt), new Callback() {

								@Override
								public void invoke(Object... args) {
									// The item is added to the shared selection, so deleteSelected
									// also removes anything already selected there.
									if (args == null || !args[0].toString().equals("1"))
										return;
									synchronized (selectedResources) {
										selectedResources.put(mcResources.getAddress(), mcResources);
									}
									deleteSelected();
								}
							});
						}
					}
					menuDialog.dismiss();
				}catch(Throwable ex){
					readwMenuFail(id,ex);
				}
			}
			// Dismisses the menu, logs the crash under the menu id, and toasts the exception's
			// simple class name plus its message when there is one.
			private void readwMenuFail(int menuId,Throwable ex){
				try{ if(menuDialog!=null){ menuDialog.dismiss(); } }catch(Throwable ignored){}
				try{
					if(activity!=null){
					activity.logCrash("myResourceTextureMenu/"+menuId, ex);
					ToastUtil.showToast(activity.getApplicationContext(), "操作失败：" +ex.getClass().getSimpleName() +
							(ex.getMessage()==null? "" : " "+ex.getMessage()));
					}
				}catch(Throwable ignored){
					
				}
			}
		};
	}
	
}
