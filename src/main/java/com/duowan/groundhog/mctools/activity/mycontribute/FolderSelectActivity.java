/*
 * Lets the user pick one local item to contribute and hands it back to the caller with result code
 * 3. The intent's "type" picks the source: 1 skins, 4 textures, 6 script items, 77 addons, and any
 * other value, such as 0, the game's worlds. onCreate binds the matching adapter and onResume
 * starts the matching loader. Each loader filters on the shared executor, sets selectedIndex when
 * an entry matches the "path" extra, and posts a copy of its results to the UI thread. onItemClick
 * and the loaders both write selectedIndex, which confirmSelection reads to return a path and
 * name; for worlds it first zips the chosen world.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.addon.PackKey;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.model.Constant;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.persistence.LocalSkinDao;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelectActivity extends BaseActionBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ListView listView;

	/**
	 * worlds and resourceList back the adapters and change only on the UI thread; filteredWorlds
	 * and resourceCandidates are scratch lists that the background loaders fill before a copy is
	 * handed over.
	 */
	private List<WorldItem> worlds = new ArrayList<WorldItem>();
	private List<WorldItem> filteredWorlds = new ArrayList<WorldItem>();
	private List<McResources> resourceList = new ArrayList<McResources>();
	private List<McResources> resourceCandidates = new ArrayList<McResources>();

	private String selectedPath;
	private TextView dirTipsView;
	private McResourcesDao worldStore;
	private LocalSkinDao skinStore;
	private LocalTextureDao textureStore;
	private JsItemDao jsItemStore;
	private AddonManager addonManager;
	private SkinListAdapter resourceAdapter;
	private ContributeWorldAdapter worldAdapter;
	private Context context;
	/**
	 * Starts at 0, and each resource loader checks the row at selectedIndex whenever it is
	 * non-negative, so the first row comes up checked when no entry matches the "path" extra.
	 */
	private int selectedIndex;
	private int selectType;
	/**
	 * Refreshes whichever adapter the current selectType uses when any message arrives; the
	 * message content is ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(selectType != 0){
				resourceAdapter.notifyDataSetChanged();
			}else{
				worldAdapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Log file name passed to CrashHandler when packaging a world fails.
	 */
	private String exportLogName = "exportlog.txt";
	/**
	 * Set from the "canAddon" extra; when true, a world whose behavior_packs folder holds a valid
	 * pack is zipped with its packs kept.
	 */
	private boolean canAddon = false;
	private Map<PackKey, AddonItem> addonMap = null;

	/**
	 * A world counts as owned when the file <id>.yydat in its folder holds the logged-in user's id
	 * as a decimal number, with surrounding whitespace ignored; a blank file or a value that
	 * Long.valueOf rejects gives false. For example, world 42 whose 42.yydat reads " 1001" is
	 * owned when the login id is 1001.
	 */
	private boolean isOwnedWorld(WorldItem w){
		long roleId = MyApplication.getInstance().getLoginUserId();
		File yydatFile = new File(w.folder,w.getId()+".yydat");

		String yydatValue = FileUtil.readString(yydatFile);
		try{
			if(!StringUtil.isBlank(yydatValue)){
				if(Long.valueOf(yydatValue.trim()).longValue() == roleId){
					return true;
				}
			}
		}catch (NumberFormatException e){}
		return false;
	}

	/**
	 * 文件名是否为uuid构成地图是否为uuid产生的地图
	 */
	private boolean isUuidName(String name){
		// Matches hyphen-separated runs of 8, 4, 4, 4 and 12 characters from the class at the
		// start of the name; matches() needs the whole name to fit, which the trailing .* allows.
		// The pattern is compiled again on each call.
		Pattern pattern = Pattern.compile("[a-f|0-9]{8}-[a-f|0-9]{4}-[a-f|0-9]{4}-[a-f|0-9]{4}-[a-f|0-9]{12}.*");
		Matcher m = pattern.matcher(name);
		return m.matches();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ok:
				confirmSelection();
				break;
			case R.id.cancel:
				finish();
				break;
		}
	}

	/**
	 * Nothing is returned until a row is checked, and the toast names the missing kind. For
	 * resources the path comes from resourceList at selectedIndex; for worlds the result is set
	 * later by packageWorld's background task.
	 */
	private void confirmSelection(){
		if(selectType != 0){
			if(resourceAdapter.getCheckedPositions().isEmpty()){
				if(selectType == 1){
					ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_skin_tips));
				}
				else if(selectType == 4){
					ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_texture_tips));
				}
				else if(selectType == 6){
					ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_mode_tips));
				}else if(selectType == 77){
					ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_addon_tips));
				}else{//应该不会来这里,加个保护
					ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_tips));
				}
			}else{
				// If selectedIndex is out of range no result is set, but the activity still
				// finishes.
				if(resourceList.size() != 0 && resourceList.size() > selectedIndex){
					Intent intent = new Intent();
					String path = resourceList.get(selectedIndex).getAddress();
					// A path stored with the Constant.PkgUrl prefix is returned without that
					// prefix.
					if(!StringUtil.isBlank(path) && path.startsWith(Constant.PkgUrl)){
						path = path.replace(Constant.PkgUrl, "");
					}
					// A texture under a com.mojang path is returned as its zip copy named by
					// title, e.g. title "Soft" gives <sdcard>/mctools/texture/Soft.zip;
					// loadTextures matches that same path when it reselects the row.
					if(selectType == 4 && path.contains("com.mojang")){
						String sdcard = Environment.getExternalStorageDirectory()+"";
						path = sdcard+"/mctools/texture/"+resourceList.get(selectedIndex).getTitle()+".zip";
					}
					intent.putExtra("path",path);
					intent.putExtra("name", resourceList.get(selectedIndex).getTitle());
					// Result code 3 carries "path" and "name"; the world branch uses the same code
					// and adds "isAddon".
					setResult(3, intent);
				}
				finish();
			}
		}else{
			if(worldAdapter.getCheckedPositions().isEmpty()){
				ToastUtil.show(this, getResources().getString(R.string.contribute_must_choose_tips));
			}else{
				ToastUtil.show(context, getResources().getString(R.string.contribute_package_toast));
				packageWorld();
			}
		}
	}

	/**
	 * On the shared executor, keeps unencrypted skins (encrypt type 0) whose base type id is 102,
	 * fills in the file size when the file exists, and remembers the last entry whose original
	 * address equals the "path" extra. A null list from the DAO leaves resourceCandidates as the
	 * previous load left it.
	 */
	private void loadSkins(){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				List<LocalSkin> list = skinStore.getLocalSkins();
				int pos = -1;
				if(list != null){
					resourceCandidates.clear();
					for(LocalSkin ls:list){
						if(ls.getEncryptType().intValue() == 0){
							McResources mr = ls.toMCResources();
							if(mr.getBaseTypeId().intValue() != 102){
								continue;
							}
							File f = new File(mr.getOriginalAddress());
							if(f.exists()){
								mr.setObjectSize(f.length());
							}
							resourceCandidates.add(mr);
							if(!StringUtil.isBlank(selectedPath) && selectedPath.equals(mr.getOriginalAddress())){
								pos = resourceCandidates.size()-1;
							}
						}
					}
				}
				if(pos >= 0){
					selectedIndex = pos;
				}
				// Once the activity is finishing, nothing is posted back to the UI thread.
				if(isFinishing()){
					return;
				}
				// A copy is posted because the next load can clear resourceCandidates while this
				// UI runnable is still pending.
				final List<McResources> found = new ArrayList<McResources>(resourceCandidates);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Only one row stays checked, matching the single-selection rule in
						// onItemClick.
						if(selectedIndex >= 0){
							resourceAdapter.getCheckedPositions().clear();
							resourceAdapter.getCheckedPositions().put(selectedIndex, "");
						}
						// resourceCandidates is filled off the UI thread, and a snapshot of it is
						// copied into the adapter's list only here, on the UI thread. An empty
						// result leaves the previous list on screen.
						if(found.size()>0){
							resourceList.clear();
							resourceList.addAll(found);
							resourceAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		};
		Engine.getInstance().getExecutor().execute(r);
	}

	/**
	 * Same flow as loadSkins but with no base-type filter. A texture stored under com.mojang takes
	 * its size from <sdcard>/mctools/texture/<title>.zip when that file exists, overriding the
	 * original file's size. It is reselected when the "path" extra equals either that zip path or
	 * its original address.
	 */
	private void loadTextures(){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				List<LocalTexture> list = textureStore.findAllNewestFirst();
				int pos = -1;
				if(list != null){
					resourceCandidates.clear();
					for(LocalTexture ls:list){
						if(ls.getEncryptType().intValue() == 0){
							McResources mr = ls.toMCResources();
							if(!StringUtil.isBlank(mr.getOriginalAddress())){
								File f = new File(mr.getOriginalAddress());
								if(f.exists()){
									mr.setObjectSize(f.length());
								}
							}
							if(!StringUtil.isBlank(mr.getOriginalAddress()) && mr.getOriginalAddress().contains("com.mojang")){
								String sdcard = Environment.getExternalStorageDirectory()+"";
								String name = mr.getTitle();
								File f = new File(sdcard+"/mctools/texture/"+name+".zip");
								if(f.exists()){
									mr.setObjectSize(f.length());
								}
							}

							resourceCandidates.add(mr);
							if(!StringUtil.isBlank(selectedPath) && (selectedPath.equals(Environment.getExternalStorageDirectory()+"/mctools/texture/"+mr.getTitle()+".zip") || selectedPath.equals(mr.getOriginalAddress()))){
								pos = resourceCandidates.size()-1;
							}
						}
					}
				}
				if(pos >= 0){
					selectedIndex = pos;
				}
				if(isFinishing()){
					return;
				}
				final List<McResources> found = new ArrayList<McResources>(resourceCandidates);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(selectedIndex >= 0){
							resourceAdapter.getCheckedPositions().clear();
							resourceAdapter.getCheckedPositions().put(selectedIndex, "");
						}
						if(found.size()>0){
							resourceList.clear();
							resourceList.addAll(found);
							resourceAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		};
		Engine.getInstance().getExecutor().execute(r);
	}

	/**
	 * Same flow as loadSkins for script items, with no base-type filter; the size lookup is
	 * skipped when the original address is blank.
	 */
	private void loadJsItems(){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				List<JsItem> list = jsItemStore.getLocalJsItems();
				int pos = -1;
				if(list != null){
					resourceCandidates.clear();
					for(JsItem ls:list){
						if(ls.getEncryptType().intValue() == 0){
							McResources mr = ls.toMCResources();
							if(!StringUtil.isBlank(mr.getOriginalAddress())){
								File f = new File(mr.getOriginalAddress());
								if(f.exists()){
									mr.setObjectSize(f.length());
								}
							}

							resourceCandidates.add(mr);
							if(!StringUtil.isBlank(selectedPath) && selectedPath.equals(mr.getOriginalAddress())){
								pos = resourceCandidates.size()-1;
							}
						}
					}
				}
				if(pos >= 0){
					selectedIndex = pos;
				}
				if(isFinishing()){
					return;
				}
				final List<McResources> found = new ArrayList<McResources>(resourceCandidates);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(selectedIndex >= 0){
							resourceAdapter.getCheckedPositions().clear();
							resourceAdapter.getCheckedPositions().put(selectedIndex, "");
						}
						if(found.size()>0){
							resourceList.clear();
							resourceList.addAll(found);
							resourceAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		};
		Engine.getInstance().getExecutor().execute(r);
	}

	/**
	 * Builds the list of worlds that may be contributed, in the order listWorldsByFolderTime
	 * returns. Unlike the resource loaders, it never sets selectedIndex or a checked row.
	 */
	private void loadWorlds(){
		Runnable r = new Runnable(){

			@Override
			public void run() {
				List<WorldItem> list = GameWorldManager.listWorldsByFolderTime(context);
				if(list != null){
					worldStore = new McResourcesDao(context);
					filteredWorlds.clear();
					for(WorldItem w:list){
						// A world whose id is listed in Constant.special_map_can_post is kept
						// before any other test runs.
						if(Constant.special_map_can_post != null && Constant.special_map_can_post.contains(String.valueOf(w.getId()))){
							filteredWorlds.add(w);
							//允许投递 位于列表中的地图
							continue;
						}
						String wn = w.folder.getName();
						if(isUuidName(wn)){
							//排除uuid地图
							continue;
						}
						// isec is the EncryptUtil result for .level.key, or 0 when that file is
						// absent; a value of 2 or more drops the world whoever owns it.
						int isec = 0;
						File f = new File(w.folder,".level.key");
						if(f.exists()){
							isec = EncryptUtil.isEcrypteFile(f, McResourceBaseTypeEnums.Map.getCode());
						}
						if(isec >= 2){
							continue;
						}
						// A world the current user does not own is kept only with an id of 0 or
						// less and isec 0; e.g. id -1 with no .level.key stays, while id 5 is
						// dropped.
						if(!isOwnedWorld(w)){
							if(w.getId()>0 || isec >= 1){
								continue;
							}
						}

						filteredWorlds.add(w);
					}
				}
				if(isFinishing()){
					return;
				}
				final List<WorldItem> found = new ArrayList<WorldItem>(filteredWorlds);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(found.size()>0){
							worlds.clear();
							worlds.addAll(found);
							worldAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		};
		Engine.getInstance().getExecutor().execute(r);
	}

	/**
	 * Zips the world at selectedIndex into the external storage directory as <show name>.zip and
	 * returns that path. If StorageUtils yields no path, it returns silently after
	 * confirmSelection has already shown the packaging toast.
	 */
	private void packageWorld(){
		String lpDir = StorageUtils.getExternalStoragePath(context);
		if (StringUtil.isBlank(lpDir)){
            return;
        }
		final File dir = new File(lpDir);
		Runnable run = new Runnable(){
			@Override
			public void run() {
				WorldItem w = null;
				w = worlds.get(selectedIndex);
				try{
					String zipFilePath = dir.getPath() + File.separator + w.getShowName();
					String worldPath = w.getFolder().getPath();
					// This check runs before the rename below, so a rejected name leaves the folder
					// as it was.
					if(!StringUtil.fullMatch(w.getShowName())){
						ToastUtil.showRes(getApplicationContext(), R.string.contribute_filename_contains_other);
						return;
					}

					// If the folder name differs from the show name, the folder is renamed within
					// its parent; e.g. .../minecraftWorlds/abc with show name "My World" becomes
					// .../minecraftWorlds/My World and is zipped to <storage>/My World.zip.
					boolean isSamePath = w.getFolder().getPath().endsWith("/" + w.getShowName());
					if(!isSamePath) {
						worldPath = w.getFolder()
								.getPath()
								.substring(0,
										w.getFolder().getPath()
												.lastIndexOf("/")+1)+w.getShowName();
						new File(w.getFolder().getPath())
								.renameTo(new File(worldPath));
					}

					zipFilePath = zipFilePath + ".zip";
					File sourceFolder = new File(worldPath);
					boolean isAddon = false;
					// The .yydat ownership file is always left out. Pack folders and their world
					// JSON lists are kept only when canAddon is set and behavior_packs holds a
					// valid pack, which also sets the "isAddon" extra.
					if(canAddon && AddonHelper.getManager(context).hasValidPack(new File(worldPath+ File.separator+"behavior_packs"))){
						isAddon = true;
						ZipUtil.zipExcluding(sourceFolder, new File(zipFilePath), "",w.getId()+".yydat");
					}else{
						ZipUtil.zipExcluding(sourceFolder, new File(zipFilePath), "","behavior_packs","resource_packs",
							"world_behavior_packs.json", "world_resource_packs.json",w.getId()+".yydat");
					}

					final String useZipFilePath = zipFilePath;
					final boolean fIsAddon = isAddon;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.putExtra("path",useZipFilePath);
							intent.putExtra("isAddon",fIsAddon);
							intent.putExtra("name", worlds.get(selectedIndex).getShowName());
							setResult(3, intent);
							ToastUtil.show(context, getResources().getString(R.string.contribute_package_success_toast));
							finish();
						}
					});
				}catch(Exception e){
					// Any failure shows the fail toast and appends the stack trace to
					// exportlog.txt; the activity stays open and no result is set.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							ToastUtil.show(context, getResources().getString(R.string.contribute_package_fail_toast));
						}
					});
					e.printStackTrace();
					CrashHandler.getInstance().appendLogFile("打包失败异常:"+e.getMessage()+" "+CrashHandler.getInstance().stackTraceToString(e), exportLogName);
				}
			}


		};
		Engine.getInstance().getExecutor().execute(run);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.mycontribute_map_choose_list_activity);
		setTitleText(getResources().getString(R.string.contribute_choose_map));
		selectType = getIntent().getIntExtra("type", 0);
		selectedPath = getIntent().getStringExtra("path");
		canAddon = getIntent().getBooleanExtra("canAddon", false);
		// Replaces the title set above with one chosen from selectType; unlisted types keep the
		// map title.
		setTitleText(getResources().getString(selectType == 1 ? R.string.contribute_choose_skin : selectType == 4 ? R.string.contribute_choose_texture:selectType == 6 ? R.string.contribute_choose_mode: selectType == 77 ? R.string.contribute_choose_addon : R.string.contribute_choose_map));
		dirTipsView = (TextView) findViewById(R.id.dir_tips);
		dirTipsView.setText(getResources().getString(selectType == 1 ? R.string.contribute_skin_file_choose_tips :
							selectType == 4 ? R.string.contribute_texture_file_choose_tips :
							selectType == 6 ? R.string.contribute_mode_file_choose_tips :
							selectType == 77 ? R.string.contribute_addon_choose_tips:
							R.string.contribute_file_choose_tips));
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		skinStore = new LocalSkinDao(context);
		textureStore = new LocalTextureDao(context);
		jsItemStore = new JsItemDao(context);
		addonManager = AddonHelper.getManager(this);
		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		// Types 1, 4, 6 and 77 all share SkinListAdapter over resourceList; any other type gets
		// the world adapter over worlds.
		if(selectType == 1){
			resourceAdapter = new SkinListAdapter(context, resourceList);
			listView.setAdapter(resourceAdapter);
		}else if(selectType == 4){
			resourceAdapter = new SkinListAdapter(context, resourceList);
			listView.setAdapter(resourceAdapter);
		}else if(selectType == 6){
			resourceAdapter = new SkinListAdapter(context, resourceList);
			listView.setAdapter(resourceAdapter);
		}else if(selectType == 77){
			resourceAdapter = new SkinListAdapter(context, resourceList);
			listView.setAdapter(resourceAdapter);
		}else{
			worldAdapter = new ContributeWorldAdapter(FolderSelectActivity.this, context, worlds);
			listView.setAdapter(worldAdapter);
		}



	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clearing before putting keeps a single checked row; selectedIndex then follows the tap
		// for confirmSelection.
		if(selectType != 0){
			resourceAdapter.getCheckedPositions().clear();
			resourceAdapter.getCheckedPositions().put(position, "");
			resourceAdapter.notifyDataSetChanged();
		}else{
			worldAdapter.getCheckedPositions().clear();
			worldAdapter.getCheckedPositions().put(position, "");
			worldAdapter.notifyDataSetChanged();
		}

		selectedIndex = position;
	}


	@Override
	protected void onResume() {
		// Loading here rather than in onCreate reloads the list each time the activity returns to
		// the foreground.
		super.onResume();
		if(selectType == 1){
			loadSkins();
		}else if(selectType == 4){
			loadTextures();
		}else if(selectType == 6){
			loadJsItems();
		}else if (selectType == 77){
			loadAddons();
		}else{
			loadWorlds();
		}

	}



	/**
	 * Same flow as loadSkins for addons from AddonManager, keeping only unencrypted packs whose
	 * converted resource is local; the order follows the map's value iteration. If the activity is
	 * finishing, the context is null or the map is empty, the task ends before the UI is touched,
	 * so the list stays as it was.
	 */
	public void loadAddons() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if(isFinishing()){
					return;
				}
				if (context == null) {
					return;
				}
				addonMap = addonManager.getAllAddons();
				if (addonMap == null || addonMap.size() < 1) {
					return;
				}

				int pos = -1;
				resourceCandidates.clear();
				for (AddonItem pack : addonMap.values()) {
					if (pack == null) {
						continue;
					}
					if(pack.getEncryptType().intValue() == 0){
						McResources mr = pack.toMCResources();
						if (mr != null && mr.isLocal) {
							File f = new File(mr.getOriginalAddress());
							if (f.exists()) {
								mr.setObjectSize(f.length());
							}
							resourceCandidates.add(mr);

							if (!StringUtil.isBlank(selectedPath)
									&& selectedPath.equals(mr
									.getOriginalAddress())) {
								pos = resourceCandidates.size() - 1;
							}
						}
					}
				}

				if (pos >= 0) {
					selectedIndex = pos;
				}

				if(isFinishing()){
					return;
				}
				final List<McResources> found = new ArrayList<McResources>(resourceCandidates);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (selectedIndex >= 0) {
							resourceAdapter.getCheckedPositions().clear();
							resourceAdapter.getCheckedPositions().put(
									selectedIndex, "");
						}
						if (found.size() > 0) {
							resourceList.clear();
							resourceList.addAll(found);
							resourceAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		};

		Engine.getInstance().getExecutor().execute(r);

	}
}
