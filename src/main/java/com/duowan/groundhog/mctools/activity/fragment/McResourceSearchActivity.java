/*
 * Search screen for downloadable resources, or for headlines when baseTypeId is 10086. onCreate
 * builds the action-bar search box and type spinner, lays out hot-word chips from the cache or the
 * network, and shows the saved search history. A search starts from onSearchClicked, a history tap
 * or a hot-word tap, and goes through doSearch to the resource or headline API. The reply fills
 * one or two ResourceSearchFragment pages of the view pager. While the screen is resumed, one
 * broadcast receiver is registered whose Handler matches the current resource type; it updates the
 * local name maps and refreshes the pages after each download.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.plug.PluginVersionManager;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.McViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.app.widget.SimpleListAdapter;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HotWordItem;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.model.entity.HotWordSub;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.entity.SearchClassify;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McResourceSearchActivity extends AppCompatActivity implements
		ViewPager.OnPageChangeListener,ApiCallback2<ResourceSearchRespone> {
	/**
	 * Self reference that onCreate sets and onDestroy clears. Several callbacks and handlers test
	 * it for null so they ignore events that arrive after destruction.
	 */
	McResourceSearchActivity activity;
	private String typeId;
	private Spinner typeSpinner;
	private String attributeId;
	private String title;
	private String sortId;
	private int baseTypeId;
	private String searchKeyword;
    private boolean selectMode;
	private boolean isShowTime;
	/**
	 * Titles shown by typeSpinner, filled once in initActionBar; the index of each title equals
	 * its spinner position.
	 */
	private List<String> spinnerItems=new ArrayList<String>();
	private ActionBar actionBar;
	private EditText searchEditText;
	private View searchButton;
	private View loadingView;
	private ImageView loadingImage;
	private View hotWordLayout;
	private LinearLayout hotWordLine1,hotWordLine2,hotWordLine3;
	private LinearLayout connectLayout;
	TextView searchTipText;
	TextView searchClearText;
	/**
	 * Hot-word data shared with HotWordLoader and HotWordFetchCallback. The first of them to
	 * deliver fills it, and later deliveries leave it unchanged.
	 */
	HotWordResult hotWordResult;
	private TextView connectDescText;
	/**
	 * Last spinner index seen; the spinner listeners reload hot words only when a new selection
	 * differs from it.
	 */
	int lastSpinnerPosition=0;
	SimpleListAdapter historyAdapter=null;
	/**
	 * Backing list of historyAdapter, newest keyword first; when doSearch adds a keyword it keeps
	 * the list at ten entries.
	 */
	ArrayList<String> searchHistory=new ArrayList<String>();
	private ListView historyListView;
    private View searchFragmentView;
	private boolean resetPage = true;
	private int pageIndex = 1;
	/**
	 * Id-to-title maps: mapNames holds skin titles in onResume, and the other two hold textures
	 * and addons. onResume reloads them from the database and the download handlers add to them.
	 */
	public Map<Long,String> mapNames=new HashMap<Long, String>();
	public Map<Long,String> textureNames = new HashMap<Long, String>();
	public Map<Long,String> addonNames = new HashMap<Long, String>();
	private int resultCount=0;
	/**
	 * Prevents overlapping requests: doSearch returns early while it is true, and the success and
	 * failure callbacks both clear it.
	 */
	boolean isLoading=false;
	/**
	 * typeId of the SearchClassify chosen in headline mode; it selects the hot-word group and is
	 * passed as the headline search category.
	 */
	int hotSubType=0;
	boolean hasMore=true;
	private ResourceDownloadBrocast downloadReceiver;
	Handler emptyHandler=new Handler(){};
	/**
	 * Set by ResourcePagerAdapter.getItem when the pager creates page 0 or page 1. Both stay null
	 * until then, which is why every use checks for null.
	 */
	public ResourceSearchFragment resultFragment,secondResultFragment;
	private List<HotWordItem> hotWordItems=new ArrayList<HotWordItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Restores the keyword and filters that onSaveInstanceState wrote. baseTypeId is not
		// saved; it is read from the intent on every creation.
		if (savedInstanceState != null) {
			typeId = savedInstanceState.getString("typeId");
			attributeId = savedInstanceState.getString("attributeId");
			title = savedInstanceState.getString("title");
			searchKeyword = savedInstanceState.getString("search");
			sortId = savedInstanceState.getString("sortId");
			isShowTime = savedInstanceState.getBoolean("isShowTime");
			pageIndex = 1;
		}
		baseTypeId = this.getIntent().getIntExtra("baseTypeId", -1);
        selectMode = this.getIntent().getBooleanExtra("selectMode",false);
		setContentView(R.layout.map_detail_seach_activity);
		// initActionBar must run before loadHotWords, because in headline mode loadHotWords reads
		// typeSpinner and spinnerItems, which initActionBar creates.
		initActionBar();
		hotWordLayout=this.findViewById(R.id.hot_word_layout);
		hotWordLine1 = (LinearLayout) this.findViewById(R.id.hot_word_line1);
		hotWordLine2 = (LinearLayout) this.findViewById(R.id.hot_word_line2);
		hotWordLine3 = (LinearLayout) this.findViewById(R.id.hot_word_line3);
		loadHotWords();
		loadingView=this.findViewById(R.id.loading);
		loadingImage=(ImageView) this.findViewById(R.id.img);
		topTipView=this.findViewById(R.id.top_tip);
		// Overlay shown while a resource search is running. It takes taps that land on it and
		// answers them with a toast until onSuccess or onFailure hides it.
		forbiddenLayer = this.findViewById(R.id.forbiden_layer);
		forbiddenLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.show(McResourceSearchActivity.this,"加载中。。。");
			}
		});
		searchTipText=(TextView) this.findViewById(R.id.search_tip);
		searchClearText=(TextView) this.findViewById(R.id.search_clear);
		searchClearText.setClickable(true);
		// Retry button in the no-network panel; it runs doSearch again with the keyword it already
		// has.
		this.findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(false);
            }
        });
		searchClearText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("提示");
			     builder.setMessage("是否确认清空?");
			     builder.setNegativeButton("取消", null);
			        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int i){
			            	// Clears both the stored history and the in-memory list so they stay
			            	// the same; the argument matches the one passed to getSearchHistory
			            	// and saveSearchHistory.
			            	AppUtil.clearSearchHistory(6);
			            	searchHistory.clear();
			            	if(historyAdapter!=null){
			            	historyAdapter.notifyDataSetChanged();
			            	}
			            }
			        }).show();
			}
		});
		historyListView=(ListView) this.findViewById(R.id.search_history_list);
        searchFragmentView = this.findViewById(R.id.search_fragment_view);
		searchHistory.addAll(AppUtil.getSearchHistory(6));
		historyAdapter=new SimpleListAdapter(this,R.layout.search_history_item, searchHistory);
		historyListView.setItemsCanFocus(true);
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				// The keyboard is hidden only when the window already has a decor view to take a
				// token from.
				if(getWindow().peekDecorView()!=null){
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					searchEditText.clearFocus();
				}
			    // A tapped history entry becomes the keyword and starts a fresh search, not a
			    // load-more.
			    pageIndex = 1;
			    resetPage = true;
				searchKeyword=searchHistory.get(position);
				searchEditText.setText(searchKeyword);
				doSearch(false);
			}
		});
		
		historyListView.setAdapter(historyAdapter);
		connectLayout=(LinearLayout) this.findViewById(R.id.connect);
	    connectDescText=(TextView) this.findViewById(R.id.connnet_desc);
		dbHelper = new McResourcesDao(activity);
		// The adapter's page count depends on baseTypeId, which was already read from the intent
		// above.
		pagerAdapter = new ResourcePagerAdapter(getSupportFragmentManager());
		viewPager = (McViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(this);
		tabBar = (MyHorizontalScrollView) this
				.findViewById(R.id.tab_bar);
		// The tab bar and swiping are enabled only for baseTypeId 1 or 2;
		// ResourcePagerAdapter.getCount decides the page count on its own.
		if (baseTypeId == 1 || baseTypeId == 2) {
			tabBar.setVisibility(View.VISIBLE);
			viewPager.setCanScroll(true);
		} else {
			tabBar.setVisibility(View.GONE);
			viewPager.setCanScroll(false);
		}
		// The two tabs are set up and bound to the pager even when the tab bar is hidden.
		tabBar.setup(this, 2, new String[] { "官方收录", "个人发布" },
				this.viewPager);
		PushAgent.getInstance(this).onAppStart();
	}


	/**
	 * Chooses a cache file and request type by mode, then either redraws from memory or starts the
	 * cache read and the network fetch in parallel. Example: baseTypeId 10086 uses
	 * files/key_words_headline with searchType 2; any other value uses files/key_words_res with
	 * searchType 100.
	 */
	private void loadHotWords(){

		String cachePath = getFilesDir().getPath() + File.separator;
		int searchType = 100;
		if(baseTypeId==10086){
			cachePath+="key_words_headline";
			for(final SearchClassify classify:MyApplication.getInstence().searchClassifies){
				if(classify.title.equals(spinnerItems.get(typeSpinner.getSelectedItemPosition()))){
					break;
				}
			}
			searchType = 2;
		}else{
			cachePath+="key_words_res";
		}

		// The in-memory result is reused only if it has at least one group; a null or empty list
		// starts a reload.
		if(hotWordResult!=null && hotWordResult.hotSearchKeyword!=null&&hotWordResult.hotSearchKeyword.size()>0){
			showHotWords();
		}else{
			// Both tasks get the same cachePath String object and lock it around the file read and
			// the file write.
			Engine.getInstance().getExecutor().execute(new HotWordLoader(this,cachePath));
			ApiClient.getResourceApi().getHotWords(searchType,new HotWordFetchCallback(this,cachePath));
		}
	}

	/**
	 * Fills hotWordItems from the first HotWordSub whose subType matches (hotSubType in headline
	 * mode, baseTypeId otherwise) and lays them out. The loop stops at the first match even if its
	 * items are empty. With no match, hotWordItems stays empty and all three rows are cleared. If
	 * the list itself is null or empty, nothing is redrawn and the old chips remain.
	 */
	final void showHotWords(){
		if(hotWordResult!=null){
			hotWordItems.clear();
			List<HotWordSub> subs=hotWordResult.hotSearchKeyword;
			if(subs!=null && subs.size()>0){
				for(HotWordSub sub:subs){
					if(baseTypeId==10086){
						if(sub.subType!=this.hotSubType){
							continue;
						}
					}else{
						if(sub.subType!=this.baseTypeId){
							continue;
						}
					}
					if(sub.items!=null&&sub.items.size()>0){
						hotWordItems.addAll(sub.items);
					}
					break;
				}
				layoutHotWordLines();
			}

		}
	}


	/**
	 * Wraps hot-word chips into at most three rows. A chip's width is its text width plus twice
	 * itemPadding plus addPadding. A chip joins the current row if the row width plus the chip
	 * plus itemMargin fits within screen width minus paddingRight; otherwise it starts the next
	 * row. Example with a 984px limit, a 15px margin and 180px chips: each chip adds 195, so five
	 * chips reach 975, and the sixth (975+195=1170) starts row two at 180.
	 */
	private void layoutHotWordLines(){
		//layout hot words

		this.hotWordLine1.removeAllViews();
		this.hotWordLine2.removeAllViews();
		this.hotWordLine3.removeAllViews();
		if(hotWordItems!=null && hotWordItems.size()>0){

			int totalWidth= DensityUtil.getScreenWidth(this), paddingRight=DensityUtil.dip2px(this, 32), itemMargin= DensityUtil.dip2px(this, 5), itemPadding= DensityUtil.dip2px(this,5), itemSpacing=DensityUtil.dip2px(this, 3), itemHeight=DensityUtil.dip2px(this, 25);
			int addPadding=DensityUtil.dip2px(this, 10);
			int lineIndex=0;
			LinearLayout line;
			float lineWidth = 0;
			for(final HotWordItem item:hotWordItems){
				// Chips with an empty keyword are skipped and take no space.
				if(StringUtils.isEmpty(item.keyword)){
					continue;
				}

				TextView textView=new TextView(this);
				textView.setTextColor(0xffb28850);
				textView.setText(item.keyword);
				textView.setSingleLine();
				textView.setBackgroundResource(R.drawable.hot_search_bg);
				textView.setGravity(Gravity.CENTER);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.startAnimation(AnimationUtils.loadAnimation(McResourceSearchActivity.this, R.anim.hot_word_scale_out));
						searchEditText.setText(item.keyword);
						searchKeyword=item.keyword;
						// The search is posted 500 ms later, so the scale-out animation starts
						// before doSearch hides the hot-word layout; the edit box shows the
						// keyword at once.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pageIndex = 1;
								resetPage = true;
								doSearch(false);

							}
						},500);

						if(getWindow().peekDecorView()!=null){
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
							searchEditText.clearFocus();
						}
					}
				});
				float w= UiUtil.getTextWidth(textView,item.keyword)+itemPadding*2+addPadding;

		        LinearLayout.LayoutParams params   = new LinearLayout.LayoutParams((int)w, itemHeight);

				params.rightMargin=itemMargin;

				if ( lineWidth  + w + itemMargin > totalWidth - paddingRight){
					// at most three lines are shown
					if(lineIndex>=2) {
						// Returning here leaves out all later chips, even a short one that might
						// still fit on the last row, and also skips the invalidate calls at the
						// end.
						return;
					}
					lineIndex++;
					// A new row starts with only the chip's width; the margin is counted when the
					// next chip joins that row.
					lineWidth = w;
				}else{
					lineWidth += w + itemMargin;
				}

				switch (lineIndex){
					case 0:
						// Rows are made visible only when they receive a chip, so a row with no
						// chips keeps the visibility it had before.
						if(this.hotWordLine1.getVisibility()!=View.VISIBLE){
							this.hotWordLine1.setVisibility(View.VISIBLE);
						}

						line = this.hotWordLine1;
						break;
					case 1:
						if(this.hotWordLine2.getVisibility()!=View.VISIBLE){
							this.hotWordLine2.setVisibility(View.VISIBLE);
						}
						line = this.hotWordLine2;
						break;
					case 2:
						if(this.hotWordLine3.getVisibility()!=View.VISIBLE){
							this.hotWordLine3.setVisibility(View.VISIBLE);
						}
						line = this.hotWordLine3;
						break;
					default:
						continue;
				}

				line.addView(textView,params);
			}
		}
		this.hotWordLine1.invalidate();
		this.hotWordLine2.invalidate();
		this.hotWordLine3.invalidate();
	}



	public View topTipView;
	public View forbiddenLayer;


	/**
	 * Switches the body to history mode: the history list, clear button and hot words are shown
	 * and the result area is hidden. showSearchResult does the reverse and writes a count text
	 * from resultCount.
	 */
	private void showSearchHistory(){
		topTipView.setVisibility(View.VISIBLE);
		searchTipText.setText(R.string.search_history);
		this.searchClearText.setVisibility(View.VISIBLE);
		this.historyListView.setVisibility(View.VISIBLE);
		hotWordLayout.setVisibility(View.VISIBLE);

        searchFragmentView.setVisibility(View.GONE);
	}
	
	private void showSearchResult(){
		topTipView.setVisibility(View.GONE);
		searchTipText.setText(getResources().getString(R.string.search_result_count, resultCount));
		this.searchClearText.setVisibility(View.GONE);
		this.historyListView.setVisibility(View.GONE);
		hotWordLayout.setVisibility(View.GONE);
        searchFragmentView.setVisibility(View.VISIBLE);
	}
	
	protected void showToast(int textId) {
		ToastUtil.show(getApplicationContext(),
				textId);
	}

	/**
	 * Failure of the resource search from doSearch. It removes the overlay and the spinner, clears
	 * isLoading so another search can start, and still switches to the result view before showing
	 * the server's error text.
	 */
	@Override
	public void onFailure(int resultCode, String error) {
		forbiddenLayer.setVisibility(View.GONE);
		hideLoading();
		isLoading = false;
		showSearchResult();
		ToastUtil.showMessage(getApplicationContext(),error);
	}

	/**
	 * Reply to searchResources. mc data goes to page 0 and perw data goes to page 1. perw is used
	 * only for the Map and Skin codes, which are the codes that give the pager two pages. A page
	 * is filled only if the pager has already created it.
	 */
	@Override
	public void onSuccess(ResourceSearchRespone resourceSearchRespone) {
        forbiddenLayer.setVisibility(View.GONE);
		// The overlay is hidden before this check, so a reply that arrives after onDestroy still
		// removes it.
		if(activity==null)return;
		hideLoading();
		isLoading = false;
		historyListView.setVisibility(View.GONE);
		connectLayout.setVisibility(View.GONE);
		if (resourceSearchRespone != null && (resourceSearchRespone.mc != null || resourceSearchRespone.perw != null)) {
			if (resourceSearchRespone.mc != null && resourceSearchRespone.mc.getDataItems() != null) {
			if (resultFragment != null) {
					// Moves back to the first page so the new results are in view.
					viewPager.setCurrentItem(0);
				resultFragment.showResults(baseTypeId, resourceSearchRespone.mc.getDataItems(), searchKeyword);
			}
			}

			if (resourceSearchRespone.perw != null && resourceSearchRespone.perw.getDataItems() != null && (baseTypeId == McResourceBaseTypeEnums.Map.getCode() || baseTypeId == McResourceBaseTypeEnums.Skin.getCode())) {
			if (secondResultFragment != null) {
				secondResultFragment.showResults(baseTypeId, resourceSearchRespone.perw.getDataItems(), searchKeyword);
			}
		}
		}
		showSearchResult();
	}


	/**
	 * Headline version of the search. It calls the headline API with hotSubType as the category
	 * and page 1, and passes the items to page 0 through showHeadlines. Unlike the resource path,
	 * it leaves forbiddenLayer hidden, and its failure branch shows no message.
	 */
	private void loadHeadlineResults(){
		showLoading();
		isLoading = true;
		ApiClient.getHeadlineApi().searchHeadlines(this.hotSubType, 1, searchKeyword, new ApiCallback2<HeadlineItemsListEntity>() {

			@Override
			public void onFailure(int i, String errorString) {
				hideLoading();
				isLoading = false;
				showSearchResult();
			}

			@Override
			public void onSuccess(HeadlineItemsListEntity mgsListEntity) {
                if(activity==null)return ;
				hideLoading();
				isLoading = false;
				historyListView.setVisibility(View.GONE);
				connectLayout.setVisibility(View.GONE);
				hotWordLayout.setVisibility(View.GONE);
				if (mgsListEntity!=null && mgsListEntity.dataItems != null) {
					if (resultFragment != null) {
						viewPager.setCurrentItem(0);
						resultFragment.showHeadlines(mgsListEntity.dataItems,searchKeyword, hotSubType);
					}
				}
				showSearchResult();
			}

			@Override
			public boolean isCanceled() {
				return isFinishing();
			}
		});
	}


	/**
	 * Answers the ApiCallback2 cancel query with isFinishing(), as the other callbacks in this
	 * package do.
	 */
	@Override
	public boolean isCanceled() {
		return isFinishing();
	}

	private void hideLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}

	/**
	 * Makes the result area visible first so the spinner inside it can be seen. It looks up the
	 * views again if they are missing, then runs round_loading with a linear interpolator so the
	 * animation keeps a constant speed.
	 */
	public void showLoading() {
		searchFragmentView.setVisibility(View.VISIBLE);
		if (loadingView == null) {
			loadingView = this.findViewById(R.id.loading);
			loadingImage = (ImageView) this.findViewById(R.id.img);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			loadingImage.startAnimation(operatingAnim);
		}
	}
	
	/**
	 * Main search entry used by the buttons, history, hot words and spinners. It takes
	 * searchKeyword from the edit box only when searchKeyword is blank, records the keyword in
	 * history, then either shows the no-network panel or sends one request (headline or resource)
	 * unless one is already running. isLoadMore false sets hasMore back to true; when hasMore is
	 * false the call stops with a toast after the history update.
	 */
	public void doSearch(boolean isLoadMore) {
	    if(isLoadMore==false){
	        hasMore=true;
	    }
		// An existing searchKeyword is kept, so new text in the box is used only through
		// onSearchClicked, which sets searchKeyword before calling here.
		if(StringUtil.isBlank(searchKeyword)){
			searchKeyword=searchEditText.getText().toString();
		}
		if (StringUtil.isBlank(searchKeyword)  ) {
			ToastUtil.show(getApplicationContext(),
					R.string.label_search_null);
			this.searchEditText.requestFocus();
			return;
		}
		historyListView.setVisibility(View.GONE);
		hotWordLayout.setVisibility(View.GONE);
		// New keywords go to the front. With ten stored, index 9 is removed first, so the count
		// goes 10 to 9 and back to 10 with the new keyword on top. A keyword already in the list
		// is not moved.
		if(!searchHistory.contains(searchKeyword)){
			if(searchHistory.size()>9){
				searchHistory.remove(9);
			}
			searchHistory.add(0, searchKeyword);
			historyAdapter.notifyDataSetChanged();
			AppUtil.saveSearchHistory(searchHistory, 6);
		}
		
	    if(hasMore==false){
	        showToast(R.string.no_more_data);
	        return ;
	    }

	    
		if(NetToolUtil.isNetworkAvailable(activity)){
			connectLayout.setVisibility(View.GONE);
			// A call that arrives while a request is still running stops here, after the history
			// update above has already been done.
			if(isLoading){
				return;
			}
			if (baseTypeId==10086) {
				loadHeadlineResults();
			}else{
			showLoading();
			isLoading=true;
			// Positions 0 to 4 map to Map, Script, Texture, Skin and Addon, the order in which
			// initActionBar adds the names. The texture and skin positions also create their
			// managers once; the download handlers use those managers to apply downloads.
			int spinnerPosition=this.typeSpinner.getSelectedItemPosition();
			if(spinnerPosition==0){
				this.baseTypeId=McResourceBaseTypeEnums.Map.getCode();
			}else if(spinnerPosition==1){
				this.baseTypeId=McResourceBaseTypeEnums.Script.getCode();
			}else if(spinnerPosition==2){
				this.baseTypeId=McResourceBaseTypeEnums.Texture.getCode();
				if(textureManager==null){
					textureManager=TexturePackManager.getInstance(activity);	
				}
			}else if(spinnerPosition==3){
					this.baseTypeId=McResourceBaseTypeEnums.Skin.getCode();
					if(skinManager==null){
						skinManager = new SkinManager(this);
						skinManager.init();
					}
			}else if(spinnerPosition==4){
				this.baseTypeId=McResourceBaseTypeEnums.Addon.getCode();
			}
				// The overlay stays up until onSuccess or onFailure hides it.
				forbiddenLayer.setVisibility(View.VISIBLE);
			// The reply comes back to this activity's onSuccess or onFailure.
			ApiClient.getResourceApi().searchResources(baseTypeId, 0, searchKeyword,1,this);
			}
		}else{
			// Offline: hides the history and the results and shows the connect panel, whose retry
			// button calls doSearch(false) again.
			hideLoading();
			historyListView.setVisibility(View.GONE);
			searchFragmentView.setVisibility(View.GONE);
			showToast( R.string.connect_net);
			topTipView.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			this.findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			if(connectDescText!=null){
				connectDescText.setText(activity.getResources().getString(R.string.no_wifi_map));
			}
		}

	}
	
	

	/**
	 * Unregisters the current receiver and sets the field to null. This lets onResume register a
	 * new one, and a second call does nothing.
	 */
	public void unregisterDownloadReceiver() {
		if(downloadReceiver!=null){
			activity.unregisterReceiver(downloadReceiver);
			downloadReceiver=null;
		}
	}

    private ResourcePagerAdapter pagerAdapter = null;
    McViewPager viewPager;
    private MyHorizontalScrollView tabBar;
	public McResourcesDao dbHelper;
	public SkinManager skinManager;
	public TexturePackManager textureManager;
	/**
	 * Id list with ';' before and after each id, for example ";12;34;". loadSelectedIds rebuilds
	 * it and mapDownloadHandler appends to it.
	 */
	public String selectedIds = ";";

	/**
	 * Builds the custom action-bar search view and the type spinner. In headline mode the spinner
	 * lists SearchClassify titles and sets hotSubType. Otherwise it lists the five resource type
	 * names, is preselected from baseTypeId, and a change of selection switches baseTypeId, the
	 * pager, the download receiver and the hot words.
	 */
	public void initActionBar() {
		actionBar = getSupportActionBar();

		View view = LayoutInflater.from(this).inflate(
				R.layout.action_bar_search, null);

		ActionBar.LayoutParams actionBarLp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		


		searchEditText=(EditText) view.findViewById(R.id.search_txt);


		// The custom hint is set only for the five resource codes; other modes keep the hint from
		// the layout.
		if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()
				|| baseTypeId == McResourceBaseTypeEnums.Script.getCode()
				|| baseTypeId == McResourceBaseTypeEnums.Texture.getCode()
				|| baseTypeId == McResourceBaseTypeEnums.Addon.getCode()
				|| baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			searchEditText.setHint("请输入要搜索的资源");
		}


		searchButton = view.findViewById(R.id.search_action);
		actionBar.setCustomView(view, actionBarLp);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchClicked();
			
			}
		});
		
		// The keyboard's search action runs the same path as the search button; returning true
		// consumes every editor action.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
	        @Override        
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {        
	            switch (actionId) {        
	               case EditorInfo.IME_ACTION_SEARCH:        
	                  onSearchClicked();
	               default:        
	                   break;        
	            }        
	            return true;        
	        }        
	    });
		
		
		// Tapping the edit box brings back the history view, even when results are showing.
		searchEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchHistory();
			}
		});

		view.findViewById(R.id.spinner_parent_layout).setVisibility(View.VISIBLE);

		typeSpinner=(Spinner) view.findViewById(R.id.action_bar_spinner);
		// The order of spinnerItems defines each spinner position; doSearch and the listener below
		// expect Map, Script, Texture, Skin and Addon at positions 0 to 4.
		if(baseTypeId==10086){
			for(final SearchClassify classify:MyApplication.getInstence().searchClassifies){
				spinnerItems.add(classify.title);
			}
		}else{
			spinnerItems.add(McResourceBaseTypeEnums.Map.getName());
			spinnerItems.add(McResourceBaseTypeEnums.Script.getName());
			spinnerItems.add(McResourceBaseTypeEnums.Texture.getName());
			spinnerItems.add(McResourceBaseTypeEnums.Skin.getName());
			spinnerItems.add(McResourceBaseTypeEnums.Addon.getName());
		}
		SimpleListAdapter typeAdapter =  new SimpleListAdapter(this, R.layout.search_spinner_layout ,spinnerItems);

		typeAdapter.setDropDownLayout(R.layout.search_spinner_item);
		typeSpinner.setAdapter(typeAdapter);
		
	
		
		if(baseTypeId==10086){
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					// The classify is found by title, so when two classifies share a title the
					// first one wins.
					for(final SearchClassify classify:MyApplication.getInstence().searchClassifies){
						if(classify.title.equals(spinnerItems.get(position))){
							hotSubType = classify.typeId;
							break;
						}
					}

					viewPager.setCanScroll(false);
					// Hot words reload only when the selection actually changed, so a repeated
					// event for the same item does not fetch again.
					if(lastSpinnerPosition!=position){

                        loadHotWords();
					}
					lastSpinnerPosition=position;

					String content=searchEditText.getText().toString();
					// If the box has text, the search runs again under the newly chosen category.
					if(content!=null && !content.equals("")){
						onSearchClicked();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else {
			// Preselects the spinner to match the incoming baseTypeId; an unknown code leaves the
			// spinner at its default position.
			if (this.baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
				typeSpinner.setSelection(0);
			} else if (this.baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
				typeSpinner.setSelection(1);
			} else if (this.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
				typeSpinner.setSelection(2);
			} else if (this.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
				typeSpinner.setSelection(3);
			} else if (this.baseTypeId == McResourceBaseTypeEnums.Addon.getCode()) {
				typeSpinner.setSelection(4);
			}

			typeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
							int spinnerPosition = typeSpinner.getSelectedItemPosition();
							// originType holds the previous code so the block below runs only when
							// the selection really changes the type.
							int originType = baseTypeId;
							if (spinnerPosition == 0) {
								baseTypeId = McResourceBaseTypeEnums.Map.getCode();
							} else if (spinnerPosition == 1) {
								baseTypeId = McResourceBaseTypeEnums.Script
										.getCode();
							} else if (spinnerPosition == 2) {
								baseTypeId = McResourceBaseTypeEnums.Texture
										.getCode();
							} else if (spinnerPosition == 3) {
								baseTypeId = McResourceBaseTypeEnums.Skin.getCode();
							} else if (spinnerPosition == 4) {
								baseTypeId = McResourceBaseTypeEnums.Addon.getCode();
							}
							// On a real type change, the pager recounts its pages and the receiver
							// is replaced by one bound to the new type's handler and broadcast
							// action.
							if (originType != baseTypeId) {
								pagerAdapter.notifyDataSetChanged();

								unregisterDownloadReceiver();
								String action = null;
								// Codes 1, 2, 4, 6 and 77 pair with the map, skin, texture, js and
								// addon handlers, the same pairs used in onResume.
								switch (baseTypeId) {
									case 1:
										downloadReceiver = new ResourceDownloadBrocast(
												mapDownloadHandler);
										action = "PROGRESS_DOWNLOAD_MAP";
										break;
									case 2:
										downloadReceiver = new ResourceDownloadBrocast(
												skinDownloadHandler);
										action = "PROGRESS_DOWNLOAD_SKIN";
										break;
									case 4:
										downloadReceiver = new ResourceDownloadBrocast(
												textureDownloadHandler);
										action = "PROGRESS_DOWNLOAD_TEXTURE";
										break;
									case 6:
										downloadReceiver = new ResourceDownloadBrocast(
												jsDownloadHandler);
										action = "PROGRESS_DOWNLOAD_JS";
										break;
									case 77:
										downloadReceiver = new ResourceDownloadBrocast(
												addonDownloadHandler);
										action = "PROGRESS_DOWNLOAD_ADDON";
										break;
									default:
										break;
								}
								activity.registerReceiver(downloadReceiver,
										new IntentFilter(action));
							}

							// The search runs before the tab bar and hot words are updated for the
							// new type.
							String content = searchEditText.getText().toString();
							if (content != null && !content.equals("")) {
								onSearchClicked();
							}
							if (baseTypeId == 1 || baseTypeId == 2) {
								tabBar.setVisibility(View.VISIBLE);
								viewPager.setCanScroll(true);
							} else {
								tabBar.setVisibility(View.GONE);
								viewPager.setCanScroll(false);
							}
							if(lastSpinnerPosition!=position){
								loadHotWords();
							}
							lastSpinnerPosition=position;

							// Each page that already exists is given the new type with null
							// results and the current keyword.
							if (resultFragment != null) {
								viewPager.setCurrentItem(0);
								resultFragment.showResults(baseTypeId, null,
										searchKeyword);
							}
							if (secondResultFragment != null) {
								secondResultFragment.showResults(baseTypeId, null,
										searchKeyword);
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
	}

	/**
	 * Entry point for the search button and the keyboard action. It rejects blank or
	 * whitespace-only text, hides the keyboard, always takes the box text (untrimmed) as the new
	 * keyword, and runs a fresh search. It then logs a statistics event named for headline or
	 * resource mode.
	 */
	public void onSearchClicked() {
		pageIndex = 1;
		resetPage = true;
		String searchTxt = searchEditText.getText().toString();
		if (searchTxt == null || searchTxt.trim().length() == 0) {
			ToastUtil.show(getApplicationContext(),
					R.string.label_search_null);
			searchEditText.requestFocus();
			return;
		}else {
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			searchEditText.clearFocus();
		}
		this.searchKeyword = searchTxt;
		doSearch(false);
		StatisticsUtil.onEvent(activity, baseTypeId == 10086?"headline_search":"resource_search",
				null);
	}

	/**
	 * Rebuilds selectedIds from the local database for the ChinaGame install type, or from the
	 * world folders otherwise; for example, ids 12 and 34 give ";12;34;". If the list is null,
	 * selectedIds stays ";".
	 */
	public void loadSelectedIds(){
		selectedIds = ";";
		if(GameWorldManager.getInstallType()== InstallGameTypeEnums.ChinaGame.getCode()) {
			List<McResources> selectedMaps = dbHelper.listByBaseTypeFromSource(1);
			if(selectedMaps==null){
				return;
			}
			for(McResources resources:selectedMaps){
				selectedIds+=resources.getId()+";";
			}
		}else{
			List<WorldItem> mapItems = GameWorldManager.listWorldsByFolderTime(activity);
			if(mapItems == null){
				return ;
			}
			for(WorldItem item:mapItems){
				selectedIds+=item.getId()+";";
			}
		}
	}

	/**
	 * Download handler for the js receiver. arg1 -1 shows a failure toast. arg1 1 expects obj as
	 * "id;title;url"; only a complete triple with a numeric id goes to PluginVersionManager
	 * together with openedJsIds and gets a success toast. Any other arg1 only refreshes page 0.
	 */
	Handler jsDownloadHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( activity == null){
				return ;
			}
			if(msg != null){
				switch(msg.arg1){
				case -1 :
					ToastUtil.show(activity, getResources().getString(R.string.toast_download_faild));
					break;
				case 1:
					String resultInfo = msg.obj != null?msg.obj.toString():"";
					String[] resultParts = resultInfo.split(";");
					String pluginTitle = null;
					String url = null;
					Long id = null;
					if(resultParts != null && resultParts.length > 0){
						id = StringUtil.parseLongOrDefault(resultParts[0], null);
						pluginTitle = resultParts.length>1?resultParts[1]:null;
						url = resultParts.length>2?resultParts[2]:null;
					}
					if(id!=null&&pluginTitle!=null&&url!=null){
						PluginVersionManager.getInstance().addIfSupported(activity, id, pluginTitle, openedJsIds, url);
						ToastUtil.show(activity, getResources().getString(R.string.toast_download_success));
					}
					break;
				}
				if(resultFragment!=null){
					resultFragment.refreshData();
				}
			}
		}
	};

	/**
	 * arg1 1 parses the first ';' field of obj as the id, appends it to selectedIds and shows a
	 * success toast even if no id was parsed. arg1 -1 shows a failure toast. Every message
	 * refreshes both pages.
	 */
	Handler mapDownloadHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( activity == null){
				return ;
			}
			if(msg != null){
				int type = msg.arg1;
				String ids = msg.obj != null?msg.obj.toString():"";
				String[] idsArray = ids.split(";");
				Long id = null;
				if(idsArray != null && idsArray.length > 0){

					id = StringUtil.parseLongOrDefault(idsArray[0], null);
				}

				if(type == 1){
					if(id!=null){
						selectedIds+=id+";";
					}
					ToastUtil.show(getApplicationContext(), R.string.toast_download_success);
				}else if(type == -1){
					ToastUtil.show(getApplicationContext(),R.string.toast_download_faild);
				}

				if(resultFragment!=null){
					resultFragment.refreshData();
				}
				if(secondResultFragment!=null){
					secondResultFragment.refreshData();
				}
			}
		}
	};
	
	
	
	/**
	 * On success obj is "id;title;path". The skin manager, if doSearch created it, applies the
	 * path, and the title goes into mapNames, the map that onResume fills with skin titles. Both
	 * pages are refreshed afterwards.
	 */
	Handler skinDownloadHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( activity == null){
				return ;
			}
			if(msg != null){
				switch(msg.arg1){
				case -1 :
					ToastUtil.show(getApplicationContext(), R.string.toast_download_faild);
					break;
				case 1:
					String[] resultParts = (msg.obj != null?msg.obj.toString():"").split(";");
					Long id = null;
					String path = null;
					String title = null;
					if(resultParts != null && resultParts.length > 0){
						id = StringUtil.parseLongOrDefault(resultParts[0], null);
						title = resultParts.length>1?resultParts[1]:null;
						path = resultParts.length>2?resultParts[2]:null;
					}
					if(skinManager!=null&&id!=null){
						skinManager.applyVersionSkin(id, path);
					}
					if(mapNames!=null&&id!=null){
						mapNames.put(id, title);
					}
					ToastUtil.show(getApplicationContext(), R.string.toast_download_success);
					break;
				}
				if(resultFragment!=null){
					resultFragment.refreshData();
				}
				if(secondResultFragment!=null){
					secondResultFragment.refreshData();
				}
			}
		}
	};
	
	
	/**
	 * Uses the same "id;title;path" format as the skin handler. textureManager, which only
	 * doSearch creates, applies the download, and the title goes into textureNames. Only page 0 is
	 * refreshed.
	 */
	Handler textureDownloadHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( activity == null){
				return ;
			}
			if(msg != null){
				switch(msg.arg1){
				case -1 :
					ToastUtil.show(getApplicationContext(), R.string.toast_download_faild);
					break;
				case 1:
					String[] resultParts = (msg.obj != null?msg.obj.toString():"").split(";");
					Long id = null;
					String path = null;
					String title = null;
					if(resultParts != null && resultParts.length > 0){
						id = StringUtil.parseLongOrDefault(resultParts[0], null);
						title = resultParts.length>1?resultParts[1]:null;
						path = resultParts.length>2?resultParts[2]:null;
					}
					if(textureManager!=null&&id!=null){
						textureManager.applyIfCompatible(id, path);
					}
					if(textureNames!=null&&id!=null){
						textureNames.put(id, title);
					}
					ToastUtil.show(getApplicationContext(), R.string.toast_download_success);
					break;
				}
				if(resultFragment!=null){
					resultFragment.refreshData();
				}
			}
		}
	};
	
	/**
	 * arg1 0 is ignored. -1 and 1 show a failure or success toast, and success also stores the
	 * title in addonNames. Any other value is turned into text by DownloadResultType.getName and
	 * shown if it is not blank. Page 0 is refreshed after every message.
	 */
	Handler addonDownloadHandler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.arg1;
			switch (type) {
			case 0:
				break;
			case -1:
				ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_faild);
				break;
			case 1:
				String taskId = msg.obj != null?msg.obj.toString():"";
				String[] idsArray = taskId.split(";");
				Long id = null;
				String path = null;
				String title = null;
				if(idsArray != null && idsArray.length > 0){
					id = StringUtil.parseLongOrDefault(idsArray[0], null);
					title = idsArray.length>1?idsArray[1]:null;
					path = idsArray.length>2?idsArray[2]:null;
				}
				if(id!=null){
					addonNames.put(id, title);
				}
				ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_success);
				break;
			default:
				String info = ResourceDownloadTask.DownloadResultType.getName(type);
				if(!StringUtil.isBlank(info)){
					ToastUtil.showMessage(activity.getApplicationContext(), info);
				}
				break;
			}
			if(resultFragment!=null){
				resultFragment.refreshData();
			}
		}
	};

	public void onPageScrollStateChanged(int state) {
	}

	
	/**
	 * Creates the result pages on demand and stores them in resultFragment and
	 * secondResultFragment. The page count follows the current baseTypeId, so the spinner listener
	 * calls notifyDataSetChanged after it changes that value.
	 */
	class ResourcePagerAdapter extends FragmentPagerAdapter {

		public ResourcePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()
					|| baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 return null.
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Headline mode builds page 0 with the value hotSubType has at the moment the page
				// is created.
				if(baseTypeId==10086){
					fragment=new ResourceSearchFragment( baseTypeId, hotSubType);
				}else {
				fragment = new ResourceSearchFragment( baseTypeId, selectMode, sortId);
				}
				resultFragment=(ResourceSearchFragment)fragment;
				break;
			case 1:
				fragment = new ResourceSearchFragment(  baseTypeId, selectMode, sortId, 2);
				secondResultFragment=(ResourceSearchFragment) fragment;
				break;
			}

			return fragment;
		}

	

	}
	
	
	

    /**
     * The receiver is dropped on every pause and rebuilt in onResume, so download broadcasts are
     * handled only while the activity is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        MobclickAgent.onPause(this);
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	


	@Override
	public void onPageSelected(int position) {
		tabBar.setCurrentItem(position);
	}

    /**
     * Registers the receiver for baseTypeId when none is active; headline mode (10086) and codes
     * without a case register none. Each case first reloads its local state: selected map ids,
     * skin, texture or addon titles from the database, or the opened js ids from the launcher
     * preferences. Exceptions during this setup are printed and swallowed, so the screen still
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        searchEditText.clearFocus();
        MobclickAgent.onResume(this);
        try {
            if(downloadReceiver==null&&baseTypeId!=10086){
                switch(baseTypeId){
                case 1:
                	loadSelectedIds();
                    downloadReceiver = new ResourceDownloadBrocast(mapDownloadHandler);
                    activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_MAP"));
                    break;
                case 2:
    					 List<McResources> skinActivityMcResources=dbHelper.listByBaseType(2);
    				mapNames.clear();
    					 if(skinActivityMcResources!=null){
    						 for(McResources mcResources:skinActivityMcResources){
    							 mapNames.put(mcResources.getId(), mcResources.getTitle());
    						 }
    					 }
                    downloadReceiver = new ResourceDownloadBrocast(skinDownloadHandler);
                    activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_SKIN"));
                    break;
                case 4:

   					 List<McResources> textuartActivityMcResources=dbHelper.listByBaseType(4);
    				textureNames.clear();
   					 if(textuartActivityMcResources!=null){
   						 for(McResources texturesMcResources:textuartActivityMcResources){
   							textureNames.put(texturesMcResources.getId(), texturesMcResources.getTitle());
   						 }
   					 }
                    downloadReceiver = new ResourceDownloadBrocast(textureDownloadHandler);
                    activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_TEXTURE"));
                    break;
                case 6:
                    
                    SharedPreferences prefs = LauncherUtil.getPrefs(0);
                    String value = null;
                    if(prefs!=null){
                        value = prefs.getString("js_opened", null);
                    }
                   // openedJsIds and the plugin flag change only when the preference holds text;
                   // for example "3,7" gives two ids and enables plugins.
                   if(!StringUtil.isBlank(value)){
                       openedJsIds.clear();
                       String[] vas = value.split(",");
                       for(String v:vas){
                           openedJsIds.add(v);
                       }
                       if(openedJsIds.size()>0){
                           SettingsStore.setPluginEnable(activity, true);
                       }else{
                           SettingsStore.setPluginEnable(activity, false);
                       }
                   }
                   downloadReceiver = new ResourceDownloadBrocast(jsDownloadHandler);
                   activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_JS"));
                    break;
                case 77:

  					 List<McResources> addonActivityMcResources=dbHelper.listByBaseType(77);
                   addonNames.clear();
  					 if(addonActivityMcResources!=null){
  						 for(McResources addonMcResources:addonActivityMcResources){
                           addonNames.put(addonMcResources.getId(), addonMcResources.getTitle());
  						 }
  					 }
                   downloadReceiver = new ResourceDownloadBrocast(addonDownloadHandler);
                   activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_ADDON"));
                   break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameUtils.restoreFloatWindow(activity);
    }


    /**
     * Any message refreshes whichever result pages exist.
     */
    Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(resultFragment!=null){
                resultFragment.refreshData();
            }
			if(secondResultFragment!=null){
				secondResultFragment.refreshData();
			}
        }
    };

    /**
     * Ids read from the js_opened preference in onResume and passed to PluginVersionManager on
     * each js download.
     */
    private ArrayList<String> openedJsIds = new ArrayList<String>();
    
    /**
     * Saves the same keys that onCreate reads back; baseTypeId and selectMode come from the intent
     * instead.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("typeId", typeId);
		outState.putString("attributeId", attributeId);
		outState.putString("title", title);
		outState.putString("search", searchKeyword);
		outState.putString("sortId", sortId);
		outState.putBoolean("isShowTime", isShowTime);
		super.onSaveInstanceState(outState);
	}
	
    
	/**
	 * Back finishes the activity directly; any other key returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return false;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		if(item.getItemId()==android.R.id.home){
			finish();
			return true;
		}
 	  return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onDestroy() {
		// activity is cleared before super so that pending callbacks and handlers can detect the
		// destroyed screen.
		activity = null;
		super.onDestroy();
	}
	
}
