/*
 * Lists the user's skin resources, lets one be switched on as the game skin, and supports
 * multi-select deletion and a per-item action dialog. onResume reads the current skin path and
 * enabled flag from the launcher preferences, then loadResources merges and sorts the stored
 * records on a background executor. It posts the result to the handler, which swaps resourceList
 * on the UI thread and toggles the list, empty-state and recover views. SkinAdapter renders rows
 * straight from the shared fields resourceList, isEditing, selectedResources, skinEnabled and
 * skinPath, so each change to them is followed by notifyDataSetChanged. selectedResources is keyed
 * by resource address and feeds both batch and single-item deletion. Installs of the ChinaGame
 * type take separate branches: the skin switch and the recover controls are hidden, and rows show
 * an open-game button instead.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.content.Context;
import com.selbezo.model.Constant;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.mycontribute.review.SkinDetailActivity;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinImageLoader;
import com.duowan.groundhog.mctools.activity.skin.SkinImportActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinManagerActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinSelectActivity;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.skin.SkinCache;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.LocalSkinDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.StatisticsUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the host MyResourceActivity in onActivityCreated; the scroll-listener
 * methods below are empty.
 */
public class SkinTabFragment extends BaseLoadingFragment implements AbsListView.OnScrollListener{
    /**处于编辑状态*/
    public boolean isEditing;
    /**所属的Activity*/
    private MyResourceActivity activity;
    /**listview*/
    ListView listView;
    /**列表适配器*/
    SkinAdapter adapter;
    /**界面中包含的所有资源*/
    List<McResources> resourceList = new ArrayList<McResources>();
    /**选中的资源*/
    Map<String,McResources> selectedResources = new HashMap<String,McResources> ();
    /**
     * Highlighted when every deletable row is selected; updateSelectAllState keeps its selected
     * state and text colour in step.
     */
    Button selectAllButton;
    /**刷新*/
    Handler handler = new Handler(){
        // Every message is posted from a background runnable, and each `what` value is handled on
        // the UI thread.
        @Override
        public void handleMessage(Message msg) {
        	// A background load or delete can finish after the fragment has been detached, when
        	// its views and resources can no longer be used, so such late messages are dropped.
        	if(!isAdded()){
				return;
			}
            // Result of loadResources: edit mode is left and the list reference is replaced
            // wholesale; the adapter reads the field directly, so the notify call shows the new
            // list.
            if(msg.what == 0){
            	isEditing = false;
                buttonListLayout.setVisibility(View.GONE);
                resourceList = (List<McResources>)msg.obj;
                adapter.notifyDataSetChanged();
                // A null or empty result hides the list and shows the empty-state layout that
                // holds the add-skin button.
                if(resourceList!=null&&resourceList.size()>0){
                    listView.setVisibility(View.VISIBLE);
                    connectLayout.setVisibility(View.GONE);
                }else{
                    listView.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                }
                // The recover button is shown only when a skin is both enabled and has a non-blank
                // path; otherwise the "use skin" text is shown instead.
                if(skinEnabled && !StringUtil.isBlank(skinPath)){
                    setRecoverVisible(false);
                }else{
                    setRecoverVisible(true);
                }
            }else if(1 == msg.what) {
                // Posted by deleteSelected once the store rows are removed, to reload the list
                // from the stores.
                loadResources();
            } else if(2 == msg.what) {
                // The message object carries the text to show; the application context is used so
                // the toast does not depend on the fragment's own context.
                Toast.makeText(activity.getApplicationContext(),(String)msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**底部选项卡*/
    LinearLayout buttonListLayout;
    /**使用皮肤 TextView*/
    TextView useSkinView;
    /**恢复默认皮肤 Button*/
    Button recoverButton;

    /**
     * Empty-state layout, shown by the handler when no skins are loaded.
     */
    LinearLayout connectLayout;
    /**添加皮肤 Button*/
    Button toSkinButton;
    /**是否开启皮肤*/
    boolean skinEnabled;
    /**当前皮肤路径*/
    String skinPath;
    /**皮肤目录*/
    String skinDir;
    /**
     * The three stores are created in initViews and stay null until it runs.
     */
    McResourcesDao resourceStore;
    LocalSkinDao localSkinStore;
    ReviewDao reviewStore;
    /**
     * Supplies the directory used to build the per-item file path for preview, model and sex
     * changes.
     */
    private SkinManager skinManager;
    
    /**
     * Holds at most one entry at a time: exportSkin clears it and puts the single item to export
     * before passing it to the import screen.
     */
    private Map<Long,McResources> exportResources = new HashMap<Long,McResources>();
    /**
     * Sex values chosen in the model dialog, keyed by resource id; they take priority over the
     * resource's own sex for preview and model during this fragment's life, and are cleared in
     * onDestroy.
     */
    private Map<Long,String> skinSexMap = new HashMap<Long,String>();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
        
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
        
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent; any failure is logged and replaced by a plain error view, so
		// the fragment still gets a view.
		try {
			return inflater.inflate(R.layout.my_skin_list_activity, null);
		} catch (Throwable e) {
			// Logged under a label naming this method so the failing step can be found in the log.
			readwLog("skinTab.onCreateView", e);
			return readwEmptyView();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The host must be a MyResourceActivity; a failed cast or lookup is caught and only
			// logged, which leaves every view field null.
			activity = (MyResourceActivity)getActivity();
			activity.setSkinFragment(this);
			initViews();
		} catch (Throwable e) {
			readwLog("skinTab.init", e);
		}
	}
    
    /**
     * Looks up the views, wires each button to the shared clickListener, and creates the adapter
     * and stores. It must run before onResume, which uses buttonListLayout and loadResources.
     */
    private void initViews(){
        buttonListLayout = (LinearLayout) getView().findViewById(R.id.btn_list);
        useSkinView = (TextView) getView().findViewById(R.id.useskin);
        recoverButton = (Button) getView().findViewById(R.id.recover);
        recoverButton.setOnClickListener(clickListener);
        
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        toSkinButton = (Button) getView().findViewById(R.id.to_skin);
        toSkinButton.setOnClickListener(clickListener);
        
        Button cancelBtn = (Button) getView().findViewById(R.id.cancel);
        Button deleteBtn = (Button) getView().findViewById(R.id.delt);
        selectAllButton = (Button) getView().findViewById(R.id.select_all);

        selectAllButton.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);
        deleteBtn.setOnClickListener(clickListener);

        // Absolute skin directory; applySkin and the local file-size lookup in showResourceDialog
        // join file names onto it.
        skinDir = SkinCache.getInstance().getSkinDir().getAbsolutePath();
        listView = (ListView)getView().findViewById(R.id.list);
        // The tip footer is added only outside ChinaGame installs, and before setAdapter, so it
        // appears under the rows.
        if(GameWorldManager.getInstallType()!=InstallGameTypeEnums.ChinaGame.getCode()){
        	final TextView tipView=new TextView(activity);
            tipView.setText(R.string.label_skin_tip);
            tipView.setTextColor(getResources().getColor(R.color.much_dark_orange));
            tipView.setGravity(Gravity.CENTER);
            tipView.setWidth(LayoutParams.MATCH_PARENT);
            tipView.setPadding(0, 10, 0, 10);
            tipView.setTextSize(14.0f);
            
            listView.addFooterView(tipView);
        }
        // The adapter takes no data of its own; it reads resourceList and the edit and skin state
        // from the fragment.
        adapter = new SkinAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // The stores are built with the activity as their context, so they depend on the cast
        // above having succeeded.
        resourceStore = new McResourcesDao(activity);
        localSkinStore = new LocalSkinDao(activity);
        reviewStore = new ReviewDao(activity);
        skinManager = new SkinManager(activity);
    }
    /**渲染数据，无论怎么返回到此界面都调用此方法*/
    @Override
    public void onResume() {
        // Every return to this screen resets the edit state and reloads, so a selection made
        // before leaving is discarded.
        super.onResume();
        try{
        isEditing = false;
        selectedResources.clear();
        buttonListLayout.setVisibility(View.GONE);
        try {
            //获取当前skin开启状态
        	if(GameWorldManager.getInstallType()!=InstallGameTypeEnums.ChinaGame.getCode()){
        		// The skin path comes from the launcher preferences at index 1 and the enable flag
        		// from index 0; a missing preference object leaves the path null and the flag
        		// false.
        		SharedPreferences prefPlayer = LauncherUtil.getPrefs(1);
        		if(prefPlayer != null){
        			skinPath = prefPlayer.getString("player_skin", null);
        		}else{
        			skinPath = null;
        		}
        		SharedPreferences pref = LauncherUtil.getPrefs(0);
        		skinEnabled = false;
        		if (pref != null) {
        		skinEnabled = pref.getBoolean("zz_skin_enable", false);
        				}
        	}
        	else{
        		// ChinaGame installs hide both skin-state controls and force the skin to count as
        		// disabled, so no row is treated as in use.
        		recoverButton.setVisibility(View.GONE);
                useSkinView.setVisibility(View.GONE);
                skinEnabled = false;
        		skinPath=null;
        	}
            
        } catch (NullPointerException e) {
            // Only a null dereference while reading the preferences is caught here; the reload
            // below still runs with whatever state was set.
            e.printStackTrace();
        }
        // Must come after skinEnabled and skinPath are set, because the load uses them to move the
        // applied skin to the top.
        loadResources();
        }catch(Throwable e){
			readwLog("skinTab.onResume", e);
		}
    }
    /**
     * 加载资源
     */
    public void loadResources(){
        // Runs on the shared executor so the database reads stay off the UI thread; the result
        // reaches the UI only through the handler.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<McResources> products = new ArrayList<McResources>();
                    List<McResources> allList = new ArrayList<McResources>();
                    List<McResources> publicResources = new ArrayList<McResources>();
                    // Fetched in both branches, but merged into allList only outside ChinaGame
                    // installs.
                    List<McResources> searchResources = resourceStore
                            .listByBaseType(2);
                    if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame
                            .getCode()) {
                        // For ChinaGame, allList stays empty, so the size check below takes its
                        // else branch, which does not clear products; the list read here is what
                        // gets posted.
                        products = resourceStore
                                .listByBaseTypeFromSource(2);
                    } else {

                        if (searchResources != null) {
                            allList.addAll(searchResources);
                        }
                        // Local skins are turned into resource records so every row in the list
                        // shares one model type.
                        List<LocalSkin> localSkins = localSkinStore.listAll();
                        if (null != localSkins) {
                            for (LocalSkin skinSearch : localSkins) {
                                allList.add(skinSearch.toMCResources());
                            }
                        }
                        // Review records are converted the same way and mixed into the one list.
                        List<TBReview> tReviews = reviewStore
                                .listByBaseType(2);
                        if (null != tReviews && tReviews.size() > 0) {
                            Iterator<TBReview> it = tReviews.iterator();
                            while (it.hasNext()) {
                                TBReview e = it.next();
                                allList.add(reviewStore.toResources(e));
                            }
                        }

                    }

                    // Sorts newest databaseTime first and puts records without a time last.
                    // Example: times 5, null and 9 are ordered 9, 5, null.
                    Collections.sort(allList, new Comparator<McResources>() { //根据数据时间排序
                        public int compare(McResources o1, McResources o2) {
                            if (o1.getDatabaseTime() != null
                                    && o2.getDatabaseTime() != null) {
                                return (o2.getDatabaseTime()
                                        .compareTo(o1.getDatabaseTime()));
                            }
                            if (o1.getDatabaseTime() == null && o2.getDatabaseTime() == null) {
                                return 0;
                            }
                            return o1.getDatabaseTime() == null ? 1 : -1; // 在前面
                        }
                    });

                    // The applied skin is matched by requiring the path to end with a separator
                    // plus its file name. Example: path "/d/skins/a.png" matches "a.png" but not
                    // "ba.png", because of the required separator.
                    if (allList.size() > 0) {
                        products.clear();
                        if (skinEnabled && skinPath != null) {
                            McResources applayResource = null;
                            for (McResources map : allList) {
                                String fileName = SkinCache.getInstance()
                                        .getSkinFileName(map);
                                if (skinPath != null
                                        && skinPath.endsWith(File.separator
                                                + fileName)) {
                                    applayResource = map;
                                    break;
                                }
                            }
                            if (applayResource != null) {
                                // Removed before the rest are appended, so the applied skin
                                // appears once, at position 0.
                                allList.remove(applayResource);
                                products.add(0, applayResource);
                            }
                            products.addAll(allList);
                        } else {
                            products.addAll(allList);
                        }
                    }

                    else {
                        // Reached when no skins were found, and for every ChinaGame load, since
                        // allList stays empty there.
                        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame
                                .getCode()) {
                            ResourceCache.requestResource("",
                                    activity);
                            skinEnabled = false;
                        } else {
                            ResourceCache
                                    .requestResource("", activity);
                            // Outside ChinaGame, an empty list also turns the stored enable flag
                            // off, so the next onResume reads the skin as disabled.
                            SharedPreferences pref = LauncherUtil
                                    .getPrefs(0);
                            if (pref != null) {
                                pref.edit()
                                        .putBoolean(
                                                "zz_skin_enable",
                                                false).apply();
                            }
                            skinEnabled = false;
                            products.clear();
                        }
                    }
                    // The list is always posted as `what` 0 if no exception is thrown.
                    Message message = new Message();
                    message.what = 0;
                    message.obj = products;
                    handler.sendMessage(message);
                } catch (NullPointerException e) {
                    // Only a NullPointerException is caught; in that case nothing is posted and
                    // the list keeps its previous contents.
                    e.printStackTrace();
                }
            }
        });
    }
	/**
	 * 开启或关闭皮肤，如要关闭则soFileName为null
	 * @param soFileName
	 * @param skinModel
	 */
    public boolean applySkin(String soFileName,McResources skinModel){
    	// A null file name switches the skin off. Otherwise the path is the skin directory plus
    	// the name, and the method returns false if that file does not exist. A zip file also
    	// needs its file MD5 to equal the model's MD5. When all checks pass, the skin is set in
    	// ResourceCache and true is returned.
    	skinPath=null;
    	if(soFileName!=null){
    		skinPath=skinDir+File.separator+soFileName;
    	}
    	if(skinPath!=null){
    		if(!new File(skinPath).exists()){
    			return false;
    		}
    	}
    	if(skinPath!=null && skinPath.toLowerCase().endsWith(".zip")){
    		MD5 md5 =new MD5();
    		String mapMd5Str = md5.getMD5(new File(skinPath));
             // A missing hash on either side counts as a mismatch, so an unhashed zip cannot be
             // applied.
             if(null == mapMd5Str || skinModel.getMd5()==null || !mapMd5Str.equals(skinModel.getMd5())){
                return false;
            }
    	}
    	// With a null path this clears the skin; the model's sex is passed only when a model was
    	// given.
    	ResourceCache.setSkin(skinPath, skinModel!= null ? skinModel.getSex():null, activity);
        
    	// A blank path means no skin is active, so the recover control is hidden and the "use
    	// skin" text is shown.
    	setRecoverVisible(StringUtil.isBlank(skinPath));
        return true;
    }
    /**
     * 换肤时更新界面上皮肤的sex状态
     * @param soFileName
     * @param sex
     */
    public void updateSkinSex(String soFileName,String sex) {
        // Acts only when the string equals skinPath exactly, so callers must pass the full path,
        // not a bare file name.
        if(soFileName!= null&& soFileName.equals(skinPath)){
            ResourceCache.setSkinSex(sex);
        }
    }
    /**
     * 切换"使用皮肤"和"恢复默认皮肤"
     */
    public void setRecoverVisible(boolean isRecoverVisible){
    	// ChinaGame installs hide both controls whatever is requested; otherwise exactly one of
    	// the two is shown.
    	if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
    		useSkinView.setVisibility(View.GONE);
            recoverButton.setVisibility(View.GONE);
    	}
    	else {
    		if(isRecoverVisible){
                useSkinView.setVisibility(View.VISIBLE);
                recoverButton.setVisibility(View.GONE);
            }else{
                useSkinView.setVisibility(View.GONE);
                recoverButton.setVisibility(View.VISIBLE);
            }
		}
        
    }
    /**
     * 删除记录，更改数据库状态
     */
    public void deleteSelected(){
        // The selection is copied and cleared before the background work, so the runnable works on
        // its own list while the UI can change the map.
        final List<McResources> toDelete = new ArrayList<McResources>(selectedResources.values());
        selectedResources.clear();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HashSet<Long> idsToDel = new HashSet<Long>();
                HashSet<Long> idsLoacDel = new HashSet<Long>();
                HashSet<Long> idsReviewDel = new HashSet<Long>();
                
                // Each record goes to exactly one store: a review flag wins first, then base type
                // 2 goes to the resource store and 102 to the local store. Other types are not
                // deleted.
                for(McResources model : toDelete) {
                	if(model.isReview) {
                		idsReviewDel.add(model.getId());
                	}else if(model.getBaseTypeId() == 2) {
                		idsToDel.add(model.getId());
                    } else if (model.getBaseTypeId() == 102) {
                        idsLoacDel.add(model.getId());
                    }
                }
                // Only the local store's result decides between removing files and showing the
                // failure toast.
                boolean deleted= localSkinStore.deleteByIds(idsLoacDel);
                resourceStore.deleteByIds(idsToDel);
                reviewStore.deleteByIds(idsReviewDel);
                // The reload is queued before any files are removed, so the list can refresh while
                // file deletion is still running.
                handler.sendEmptyMessage(1);
                if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame
                        .getCode()) {
                	// ChinaGame installs keep the skin files and only drop the database rows.
                	return;
            	}
                if(deleted){
                	// Every item in the deleted list, not only local ones, has its file looked up
                	// under this external-storage folder by the same file-name rule and removed if
                	// present.
                	File cacheFolder = new File(Environment.getExternalStorageDirectory(), "mctools/skin");
                    File targetFile;
                	for(McResources mcResources:toDelete){
                        targetFile = new File(cacheFolder, SkinCache.getInstance().getSkinFileName(mcResources));
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                }else{
                    Message message = new Message();
                    message.what = 2;
                    // The failure text is read from resources on the background thread and shown
                    // through the handler as `what` 2.
                    message.obj = getResources().getString(R.string.delete_fail);
                    handler.sendMessage(message);
                }
            }
        });
    }
    
    /**
     * 更新全选按钮状态
     */
    public void updateSelectAllState(){
        // The total leaves out the in-use skin, because it cannot be selected. Example: 5 rows
        // with one applied gives a total of 4, so selecting those 4 marks "select all". With no
        // selectable rows the button stays unselected, because the selection must be non-empty.
        String fileName = "";
        int total = 0;
        if (resourceList != null && resourceList.size() > 0) {
            for (McResources map : resourceList) {
                fileName = SkinCache.getInstance()
                        .getSkinFileName(map);
                if (skinEnabled && skinPath != null
                        && skinPath.endsWith(File.separator
                                + fileName)) {
                    continue;
                }
                total++;
            }
        }
        if (selectedResources != null && selectedResources.size() > 0
                && selectedResources.size() == total) {
            //全选
            selectAllButton.setTextColor(getResources()
                    .getColor(R.color.white));
            selectAllButton.setSelected(true);
        } else {
            //不是全选
            selectAllButton.setTextColor(getResources().getColor(
                    R.color.select_all_text_color_nor));
            selectAllButton.setSelected(false);
        }
    }
    
    /**
     * 显示底部按钮栏
     */
    public void setBottomBarVisible(boolean visible){
        // Only shows the bar; passing false leaves it as it is, and callers hide it through
        // buttonListLayout directly.
        if(visible){
            buttonListLayout.setVisibility(View.VISIBLE);
        }
    }
    
    
    @Override
    public void onDestroy() {
        // Clears the shared collections, resets the cache manager and drops the activity
        // reference; the handler's isAdded check stops late background messages from using them.
        super.onDestroy();
        skinSexMap.clear();
        resourceList.clear();
        selectedResources.clear();
        exportResources.clear();
        CacheManager.getInstance(activity.getApplicationContext()).reset();
        activity =null;
    }
    
    /**资源操作弹框*/
    SkinMenuDialog dialog;
    /**
     * One dialog is created lazily and reused; each call replaces its title, size, listener and
     * modes for the tapped resource.
     */
    public void showResourceDialog(final McResources resources) {
        if (dialog==null) {
        	dialog = new SkinMenuDialog(activity);
		}
        // For local items the size is the length of the file in the skin directory, which is 0 if
        // the file is missing; other items use the stored object size.
        long objectSize = resources.isLocal?new File(skinDir, SkinCache.getInstance().getSkinFileName(resources)).length():resources.getObjectSize();
        dialog.setInfo(resources.getTitle(), null, objectSize);
        dialog.setListener(createDialogListener(resources));
        dialog.setIntroduceVisible(!resources.isLocal);
        // Review mode is set from the resource's review flag.
        dialog.setReviewMode((resources != null && resources.isReview));
        dialog.show();
    }
    public SkinMenuDialog.OnMenuActionListener createDialogListener(final McResources resources){
        // The file path is built once per listener from the skin manager's directory, and is used
        // by preview, model and the sex update.
        final String path = skinManager.getSkinDir() + File.separator + SkinCache.getInstance().getSkinFileName(resources);
        return new SkinMenuDialog.OnMenuActionListener() {
            @Override
            public void onMenuAction(int actionType) {
                // Each case matches a button id from the dialog; after any action, even an unknown
                // id, the dialog is dismissed at the end.
                switch (actionType) {
                    case R.id.btn_export:
                        exportSkin(resources);
                        break;

                    case R.id.btn_introduce:
                        // Non-review items open the general detail screen; review items open the
                        // review detail screen, with a download flag set from isLocal.
                        if(!resources.isReview){
                            ResourceDetailActivity.startDetailActivity(activity, McResourceBaseTypeEnums.Skin.getCode(), resources.getId());
                        }else{
                            Intent intent = new Intent(activity,
                                    SkinDetailActivity.class);
                            intent.putExtra("statue",
                                    1);
                            if (!resources.isLocal) {
                                intent.putExtra("isDownload", false);
                            } else {
                                intent.putExtra("isDownload", true);
                            }
                            intent.putExtra("detailId", resources.getId()+"");
                            intent.putExtra("baseType",2);
                            intent.putExtra("title",resources.getTitle());
                            activity.startActivity(intent);
                        }
                        break;
                    case R.id.btn_preview:
                        try {
                            // A sex chosen earlier in the model dialog overrides the resource's
                            // own value for the preview.
                            String sex = resources.getSex();
                            if(skinSexMap.containsKey(resources.getId())){
                                sex = skinSexMap.get(resources.getId());
                            }
                            SkinImageLoader.getInstance().openPreview(activity, path, sex, R.drawable.cross, resources.getEncryptType());
                        } catch (Exception e) {
                            // Any failure to open the preview is reported with a toast instead of
                            // being thrown.
                            ToastUtil.showToast(activity, "加载皮肤预览插件失败.");
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_model:
                        String sex = resources.getSex();
                        if(skinSexMap.containsKey(resources.getId())){
                            sex = skinSexMap.get(resources.getId());
                        }
                        // The callback receives the newly chosen sex as its first argument.
                        DialogHelper.showSkinModelDialog(activity, sex, path, resources.getEncryptType(),  new Callback() {
                            @Override
                            public void invoke(Object... args) {
                                if (args != null) {
                                    String newSex = args[0].toString();
                                    String sex = resources.getSex();
                                    if(skinSexMap.containsKey(resources.getId())){
                                        sex = skinSexMap.get(resources.getId());
                                    }
                                    // Picking the current value does nothing, so the stores are
                                    // written only on a real change.
                                    if (sex != null && newSex.equals(sex)) {
                                        return;
                                    }
                                    skinSexMap.put(resources.getId(),newSex);
                                    // The new sex is stored in the local-skin store or the
                                    // resource store, following isLocal.
                                    if (resources.isLocal) {
                                        localSkinStore.updateSex(resources.getId(), newSex);
                                    }else{
                                        resourceStore.updateSex(resources.getId(), newSex);
                                    }
                                    // 如果使用的是这个皮肤则修改sex
                                    updateSkinSex(path, newSex);
                                }

                            }
                        });
                        break;
                    case R.id.btn_delt:
                        DialogHelper.showSimpleConfirmDialog(activity,
                                getResources().getString(R.string.skin_delt), new Callback() {
                                    @Override
                                    public void invoke(Object... args) {
                                        // The confirm callback passes "1" as its first argument
                                        // when the user agrees.
                                        if (args != null&&args[0].toString().equals("1")) {
                                            // A single-item delete reuses the selection map, so
                                            // any earlier multi-select is dropped and only this
                                            // resource is removed.
                                            selectedResources.clear();
                                            selectedResources.put(resources.getAddress(), resources);
                                            // ChinaGame installs also clear this resource's cache
                                            // entry before the rows are deleted.
                                            if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                                                CacheManager.getInstance(activity.getApplicationContext())
                                                        .clearCache(2, null, resources.getId());
                                            }

                                            deleteSelected();
                                        }
                                    }
                                });
                        break;
                }
                dialog.dismiss();
            }
        };
    }

	/**
	 * 进入编辑状态
	 */
	public void enterEditMode() {
		// With nothing to edit, a toast is shown and the host's bottom bar is refreshed instead of
		// entering edit mode.
		if (resourceList.size() <= 0) {
			Toast.makeText(
					activity,
					getResources()
							.getString(
									R.string.myresource_skin_no_map_to_delete_tip),
					Toast.LENGTH_SHORT).show();
			activity.updateBottomBar();
		} else {
			// The select-all state is refreshed before rows are redrawn in edit mode, so the
			// button matches the kept selection.
			updateSelectAllState(); // 更新全选状态
			setBottomBarVisible(true);
			isEditing = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 退出编辑状态
	 * @return  是否退出成功
	 */
	public boolean exitEditMode() {
		// Returns whether edit mode was active, so the caller can tell that this call did
		// something.
		boolean isExitEdit = isEditing;
		if (isEditing) {
			isEditing = false;
			selectedResources.clear(); // 退出编辑模式要清除数据
			buttonListLayout.setVisibility(View.GONE);
			// The host's bottom bar is updated after the fragment's own bar is hidden.
			activity.updateBottomBar();
			adapter.notifyDataSetChanged();
		}
		return isExitEdit;
	}

	/**
	 * 进入导入界面
	 */
	public void importSkin() {
		// Started from the host activity with request code 1, so the result goes to the activity,
		// not to this fragment.
		activity.startActivityForResult(new Intent(activity,
				SkinImportActivity.class), 1);
		// 统计
		StatisticsUtil.onEvent(activity,
				"skin_import", null);
	}

	public void selectSkin() {
		Intent intent = new Intent(activity, SkinSelectActivity.class);
		activity.startActivity(intent);
	}

    /**
     * 导出皮肤
     */
    public void exportSkin(McResources resources) {
    	// Items with encrypt type 2 are refused with a toast and are not exported.
    	if(resources.getEncryptType()==2){
    		ToastUtil.showToast(getActivity(), "付费资源无法导出");
    	}
    	else{
    		exportResources.clear();
        	exportResources.put(resources.getId(), resources);
            Intent intent = new Intent(activity, SkinImportActivity.class);
            // The HashMap is passed as a Serializable extra holding only the one chosen resource.
            intent.putExtra("skinItem", (Serializable)exportResources);
            startActivity(intent);
    	}
    }
    
    
    @Override
	public void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Rows are built from the fragment's fields, so any change to the list, edit mode, selection
	 * or applied skin needs a notify call to show.
	 */
	class SkinAdapter extends BaseAdapter {

		@Override
		public long getItemId(int id) {
			// The position is used as the row id.
			return id;
		}

		@Override
		public int getCount() {
			if (resourceList == null) {
				return 0;
			} else {
				return resourceList.size();
			}
		}

		@Override
		public McResources getItem(int position) {
			if (resourceList == null) {
				return null;
			} else {
				return resourceList.get(position);
			}
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			// Standard view-holder reuse: a new row is inflated and its children cached in a tag,
			// and recycled rows reuse that tag.
			if (view == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.my_skin_item, null);

				holder = new ViewHolder();
				holder.iconView = (ImageView) v.findViewById(R.id.icon);
				holder.buttonLayout = v.findViewById(R.id.btn_layout);
				holder.actionButton = (Button) v.findViewById(R.id.btn);
				holder.sizeView = (TextView) v.findViewById(R.id.my_res_map_item_size);
				holder.commendView = (TextView) v.findViewById(R.id.commend);
				holder.descView = (TextView) v.findViewById(R.id.desc);
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.deleteButton = (Button) v.findViewById(R.id.delt);
				holder.switchButton = (WiperSwitch) v.findViewById(R.id.skin_onoff_switch);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				v = view;
			}

			final McResources item = getItem(position);

			if (item != null) {
				final String fileName = SkinCache.getInstance()
						.getSkinFileName(item);
				// The icon is cleared first so a recycled row does not keep the previous item's
				// image while the new one loads.
				holder.iconView.setImageBitmap(null);
				
				// Review rows show "reviewed" when verify is set and not -1, and otherwise a red
				// "not reviewed" label.
				if(item.isReview){
                    Integer verify = item.verify;
                    holder.titleView.setText(item.getTitle());
                    holder.commendView.setText(item.getTypeName());
                    holder.commendView.setTextColor(Color.BLACK);
                    if(null != verify && verify != -1){
                        holder.descView.setText(String.format("助审资源(%s)",  "已审核"));
                    }else{
                        holder.descView.setText(Html.fromHtml("助审资源<font color=\"red\">(未审核)</font>"));
                    }
					if(!StringUtil.isBlank(item.getCoverImage())){
						ImageLoader.loadImage(activity, item.getCoverImage(), holder.iconView, true, null, null,getResources().getDrawable(R.drawable.review_resource_skin), null);
					}
                }
				
				else if(item.getBaseTypeId() == 2){
					// Base type 2 rows load their cover image from its address.
					holder.titleView.setText(item.getTitle());
					holder.commendView.setText(item.getTypeName());
					holder.commendView.setTextColor(Color.BLACK);
					holder.descView.setText(item.getBriefDesc());
					if(!StringUtil.isBlank(item.getCoverImage())){
						ImageLoader.loadImage(activity, item.getCoverImage(), holder.iconView, true);
					}
				}else if(item.getBaseTypeId() == 102){
					// Base type 102 rows show the title without a ".png" ending, for example
					// "a.png" becomes "a", and get a bitmap decoded from the local skin file.
					String desc = item.getTitle();
					if(desc.endsWith(".png")){
						desc = desc.substring(0,desc.length() - 4);
					}
					holder.titleView.setText(desc);
                    holder.commendView.setText("本地资源");
					holder.commendView.setTextColor(Color.RED);
					holder.descView.setText(item.getBriefDesc());
					holder.iconView.setImageBitmap(SkinImageLoader.getInstance().loadSkinBitmap(item.getId(),fileName, activity));
				}
				// Hidden by default so a recycled row does not keep a visible button; only
				// ChinaGame rows show it, as a button that starts the game.
				holder.actionButton.setVisibility(View.GONE);
				if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
					holder.actionButton.setText("打开");
					holder.actionButton.setTag("0");
					holder.switchButton.setVisibility(View.GONE);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							GameUtils.startGame(activity, Constant.startMcInternal);
						}
					});
				}
				else{
					// In edit mode the switch is hidden and a delete mark is shown, drawn as
					// selected when the item's address is in the selection.
					if (isEditing) {
						holder.switchButton.setVisibility(View.GONE);
						holder.deleteButton.setVisibility(View.VISIBLE);
						holder.buttonLayout.setVisibility(View.GONE);
						if (selectedResources.containsKey(item.getAddress())) {
							holder.deleteButton
									.setBackgroundResource(R.drawable.close_select);
						} else {
							holder.deleteButton
									.setBackgroundResource(R.drawable.close_normal);
						}
						// 皮肤开启的情况下，不能编辑使用的皮肤
						if (skinEnabled && skinPath != null) {
							// The applied skin cannot be deleted: its mark is hidden and the
							// action button is tagged "1", which the row click turns into a toast.
							if (skinPath.endsWith(File.separator + fileName)) {// 不能编辑使用中的皮肤
								holder.deleteButton.setVisibility(View.GONE);
								holder.actionButton.setTag("1");
							} else {
								// Tag "0" marks a row that can be selected; the row click handler
								// reads this tag.
								holder.actionButton.setTag("0");
								holder.switchButton.setChecked(false);
							}	
						} else {
							holder.actionButton.setTag("0");
							holder.switchButton.setChecked(false);
						}
					}else{
						holder.switchButton.setVisibility(View.VISIBLE);
						holder.deleteButton.setVisibility(View.GONE);
						holder.buttonLayout.setVisibility(View.VISIBLE);
						// Outside edit mode, only the row whose file name ends the current skin
						// path has its switch on.
						if (skinEnabled && skinPath != null) {
							if (skinPath.endsWith(File.separator + fileName)) {
								holder.switchButton.setChecked(true);
							} else {
								holder.switchButton.setChecked(false);
							}	
						} else {
							holder.switchButton.setChecked(false);
						}
					}
				}
				
				// A final copy lets the listeners below refer to this row's holder.
				final ViewHolder finalHolder = holder;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// In edit mode a tap toggles selection, or shows a toast for the in-use
						// skin; otherwise it opens the action dialog.
						if (isEditing) {
							String type = finalHolder.actionButton.getTag()
									.toString();
							if (type.equals("0")) {
								if (selectedResources.containsKey(item
										.getAddress())) {
									selectedResources.remove(item.getAddress());
									finalHolder.actionButton
											.setBackgroundResource(R.drawable.close_normal);
								} else {
									selectedResources.put(item.getAddress(),
											item);
									finalHolder.actionButton
											.setBackgroundResource(R.drawable.close_select);
								}
								updateSelectAllState(); // 更新全选状态
								notifyDataSetChanged();
							} else if (type.equals("1")) {
								ToastUtil.showToast(activity,
												activity.getResources()
														.getString(
																R.string.my_skin_tips_unable_delete));
							}
						} else {
							showResourceDialog(item);
						}

					}
				});
				// Switching on applies this row's skin, through the pay prompt first on ChinaGame
				// installs; switching off clears the skin.
				holder.switchButton
						.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
							@Override
							public void onChanged(final WiperSwitch wiperSwitch,
												  boolean checkState) {
								if (checkState) {
									if(GameWorldManager.getInstallType()==InstallGameTypeEnums.ChinaGame.getCode()){
									   PayController.popCalsaNiaGameTipIfNeeded(activity,1,new Runnable() {
                                           @Override
                                           public void run() {
                                               // A missing file or a zip MD5 mismatch makes
                                               // applySkin return false, so the switch is turned
                                               // back off.
                                               boolean applyResult = applySkin(fileName, item);
                                               if(!applyResult){
                                                   ToastUtil.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.skin_tips_not_exist));
                                                   wiperSwitch.setChecked(false);
                                                   return;
                                               }
                                               // Encrypt type 2 items get a further MD5 check
                                               // against the applied file, and a failed check turns
                                               // the switch back off.
                                               if(skinPath!= null){
                                                   if(item.getEncryptType()==2){
                                                       MD5 md5 =new MD5();
                                                       String mapMd5Str = md5.getMD5(new File(skinPath));
                                                       boolean isRight = item.checkMd5(skinPath, mapMd5Str);
                                                       if(!isRight){
                                                           wiperSwitch.setChecked(false);
                                                           ToastUtil.showAlertToast(activity.getApplicationContext(), "该资源已损坏,请重新下载");
                                                           return;
                                                       }
                                                   }
                                               }
                                               // The redraw turns off the switch of the previously
                                               // applied row, since only the row matching the new
                                               // path shows on.
                                               adapter.notifyDataSetChanged();
                                               setRecoverVisible(false);
                                               // The enable flag is saved only when the skin goes
                                               // from off to on; switching between skins leaves it
                                               // as it is.
                                               if(skinEnabled){
                                                   return;
                                               }
                                               skinEnabled = true;
                                               SharedPreferences pref = LauncherUtil.getPrefs(0);
                                               if (pref != null) {
                                                   pref.edit().putBoolean("zz_skin_enable", skinEnabled).apply();
                                               }
                                           }
						   });
									}
									else{
										// The same apply steps as the ChinaGame branch, run
										// directly without the pay prompt.
										boolean applyResult = applySkin(fileName, item);
										if(!applyResult){
											ToastUtil.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.skin_tips_not_exist));
											wiperSwitch.setChecked(false);
											return;
										}
										if(skinPath!= null){
	                        				if(item.getEncryptType()==2){
	    	                        			MD5 md5 =new MD5();
	    	                    	    		String mapMd5Str = md5.getMD5(new File(skinPath));
	    	                        	        boolean isRight = item.checkMd5(skinPath, mapMd5Str);
	    	                        	        if(!isRight){
	    	                        	        	wiperSwitch.setChecked(false);
	    	                        	        	ToastUtil.showAlertToast(activity.getApplicationContext(), "该资源已损坏,请重新下载");
	    	                        	        	return;
	    	                        	        }
	                        				}	
	                        			}
	                        			adapter.notifyDataSetChanged();
	                        			setRecoverVisible(false);
	                        			if(skinEnabled){
	                        				return;
	                        			}
	                        			skinEnabled = true;
	                        			SharedPreferences pref = LauncherUtil.getPrefs(0);
	                    				if (pref != null) {
	                    					pref.edit().putBoolean("zz_skin_enable", skinEnabled).apply();
	                    				}
										
									}
								} else {
									// A null file name and model clear the skin path in
									// ResourceCache; the stored enable flag is not changed here.
									applySkin(null, null);
									setRecoverVisible(true);
									adapter.notifyDataSetChanged();
								}

							}
						});
				// The delete mark toggles selection the same way a row tap does, but only in edit
				// mode.
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View clickedView) {
								if (isEditing) {
									if (selectedResources.containsKey(item
											.getAddress())) {
										selectedResources.remove(item.getAddress());
										finalHolder.actionButton
												.setBackgroundResource(R.drawable.close_normal);
									} else {
										selectedResources.put(item.getAddress(),
												item);
										finalHolder.actionButton
												.setBackgroundResource(R.drawable.close_select);
									}
									updateSelectAllState(); // 更新全选状态
									notifyDataSetChanged();
								}
							}
						});

			}
			return v;
		}

		/**
		 * Caches a row's child views so getView does not repeat the findViewById lookups.
		 */
		class ViewHolder {
			ImageView iconView;
			TextView commendView;
			TextView descView;
			TextView titleView;
			TextView sizeView;

			View buttonLayout;
			Button actionButton;
			Button deleteButton;
			WiperSwitch switchButton;

		}
	}

	/***
     * 点击监听
     */
	View.OnClickListener clickListener = new View.OnClickListener(){
		// One listener serves every bottom-bar and empty-state button, switching on the clicked
		// view's id.
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.select_all:
				// If everything is already selected, the selection is cleared; otherwise every row
				// except the in-use skin is selected, the same rule updateSelectAllState counts
				// by.
				if (selectAllButton.isSelected()) {
					selectedResources.clear();
					adapter.notifyDataSetChanged();
				} else {
					if (resourceList != null && resourceList.size() > 0) {
						selectedResources.clear();
						String fileName = "";
						for (McResources map : resourceList) {
							fileName = SkinCache.getInstance()
									.getSkinFileName(map);
							if (skinEnabled && skinPath != null
									&& skinPath.endsWith(File.separator
											+ fileName)) {
								continue;
							}
							selectedResources.put(map.getAddress(),
									map);
						}
						adapter.notifyDataSetChanged();
					}
				}
				updateSelectAllState(); // 更新全选状态
				break;
			case R.id.cancel:
				// Leaves edit mode the same way exitEditMode does, but without checking whether
				// editing was active.
				isEditing = false;
				setBottomBarVisible(false);
				activity.updateBottomBar();
				selectedResources.clear();
                buttonListLayout.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case R.id.delt:
				// With nothing selected, only a hint toast is shown and edit mode stays on.
				if (selectedResources.size() == 0) { // 未选中
					ToastUtil.showToast(
                            activity,
							getResources().getString(
									R.string.myresource_skin_choose_to_delete_tip));

				} else {
					deleteSelected();
                    buttonListLayout.setVisibility(View.GONE);
					activity.updateBottomBar();
				}
				break;
			// After the skin manager is opened, control continues into the recover case, so the
			// default skin is also restored.
			case R.id.to_skin:
				StatisticsUtil.onEvent(activity,
                        "skin_library", null);
				activity.startActivity(new Intent(activity,SkinManagerActivity.class));
				// 继续执行恢复默认皮肤
			/**恢复默认皮肤*/
			case R.id.recover:
				// The default skin is restored by removing a fixed custom skin file under external
				// storage, turning off and saving the enable flag, and showing the "use skin"
				// text.
				String recoverPath = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/custom.png").getPath();
                if (new File(recoverPath).exists()) {
                    new File(recoverPath).delete();
                }
                setRecoverVisible(true);
                skinEnabled = false;
    			SharedPreferences pref = LauncherUtil.getPrefs(0);
    			if (pref != null) {
    				pref.edit().putBoolean("zz_skin_enable", skinEnabled).apply();
    			}
                ResourceCache.requestResource(null, activity);
                adapter.notifyDataSetChanged();
				break;
			}

		}
	};
	
	/**
	 * Builds a fallback view with an error message; if that fails it returns a blank view, and
	 * null only if even that fails.
	 */
	private View readwEmptyView(){
		try {
			FrameLayout activityView = new FrameLayout(this.getActivity());
			TextView tv = new TextView(this.getActivity());
			tv.setText("本页加载失败，请稍后重试");
			tv.setTextColor(Color.GRAY);
			tv.setTextSize(13);
			tv.setPadding(48, 160, 48, 0);
			activityView.addView(tv);
			return activityView;
			} catch (Throwable e){
				try {
					return new View(this.getActivity());
				} catch (Throwable e2) {
					return null;
				}
			}
	}
	
	/**
	 * Errors are logged under one tag with the step name in brackets, and any failure while
	 * logging is swallowed.
	 */
	private void readwLog(String fun, Throwable e){
		try {
			Log.e("READW", "["+fun+"]", e);			
		} catch (Throwable e2){}
	}

}
