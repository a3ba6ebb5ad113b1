/*
 * Shows search results for one resource kind inside a McResourceSearchActivity, either headline
 * items or resource entries. The activity hands over the first page through showResults or
 * showHeadlines, which reset the page counter and the shared lists. Later pages come from
 * onLoadMore, which calls search; its callbacks append to the same lists only if the query and
 * type still match the current search. The four inner adapters all read resourceList directly. On
 * each resume, loadLocalData reads local resources, pending reviews and worlds on a background
 * executor and passes them to the addon dialog on the UI thread.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.addon.adapter.ResourceItemView;
import com.duowan.groundhog.mctools.activity.headlines.adapter.HeadlineListAdapter;
import com.duowan.groundhog.mctools.activity.map.resource.ResourceListAdapter;
import com.duowan.groundhog.mctools.activity.plug.ResourceDetailPlugin;
import com.duowan.groundhog.mctools.activity.skin.adapter.SkinResourceItem;
import com.duowan.groundhog.mctools.activity.texture.handler.TextureDetailPanel;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面的结果显示
 */
public class ResourceSearchFragment extends MyWalletBuyableFragment implements LoadMoreListview.OnLoadMoreListener {

	private LoadMoreListview listView;
	private LayoutInflater inflater;
	/**
	 * Shared backing list for the four inner adapters, and handed to the map adapter through
	 * setResources; it is cleared by showResults and appended to by search callbacks.
	 */
	private List<ResourceDetailEntity> resourceList = new ArrayList<ResourceDetailEntity>();//资源，包括除头条以外的
	/**
	 * Backing list for headline mode, cleared by showHeadlines and appended to by the headline
	 * search callback.
	 */
	private List<HeadlineEntity> headlines = new ArrayList<HeadlineEntity>();//头条

	private AddonApplyDialog addonHelper;
	private AddonManager addonProvider;

	/**
	 * These three lists are filled by loadLocalData on a worker thread and then passed to
	 * addonHelper on the UI thread; a null result from a source is replaced by an empty list.
	 */
	private List<McResources> localResources;//本地资源
	private List<TBReview> reviews;//待审核资源
	private List<WorldItem> worldItems;//地图

	private McResourcesDao resourceDao;
	private ReviewDao reviewDao;

	/**
	 * Passed to every ScriptAdapter row binding; nothing in this class adds to it.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	private String sortId;//分类id

	private boolean selectMode;

	/**
	 * Redraws the current rows when the wallet controller reports a change; before
	 * onActivityCreated the adapter is null and nothing happens.
	 */
	@Override
	public void onRefreshUi(MyWalletBuyController data) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	BaseAdapter adapter;
	boolean hasMore;
	View emptyView;
	String searchContent;
	/**
	 * One-based page of the current search: onLoadMore increments it, a failed load decrements it,
	 * and showResults or showHeadlines reset it to 1.
	 */
	int page = 1;
	/**
	 * In headline mode this is the type sent to the server, and callbacks compare against it to
	 * drop responses from an older search.
	 */
	int classifyId = 0; //二级分类阶段Id
	private int baseTypeId;
	private McResourceSearchActivity activity;
	private int fragmentType;

	/**
	 * Leaves fragmentType at 0, so onActivityCreated registers this instance as the activity's
	 * secondResultFragment.
	 */
	public ResourceSearchFragment(int baseType, int classifyId) {
		this.baseTypeId = baseType;
		this.classifyId = classifyId;
	}

	public ResourceSearchFragment(int baseType, boolean selectMode, String sortId) {
		this.baseTypeId = baseType;
		this.selectMode = selectMode;
		this.sortId = sortId;
		this.fragmentType = 1;
	}

	public ResourceSearchFragment(int baseType, boolean selectMode, String sortId, int fragmentType) {
		this.baseTypeId = baseType;
		this.selectMode = selectMode;
		this.sortId = sortId;
		this.fragmentType = fragmentType;
	}

	/**
	 * Used when the system recreates the fragment; the fields are then read back from the saved
	 * Bundle in onActivityCreated.
	 */
	public ResourceSearchFragment() {

	}

	/**
	 * For base type 1 with a map adapter, reapplies the activity's current selectedIds before
	 * redrawing so the rows reflect selections made elsewhere.
	 */
	public void refreshData(){
		if (baseTypeId == 1 && adapter instanceof ResourceListAdapter) {
			((ResourceListAdapter) adapter).setSeparator(activity.selectedIds);
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Requests the current page for typeId and content, then picks the headline service when
	 * baseTypeId is 10086 and the resource service otherwise. Every callback first checks that the
	 * fragment is still attached and that typeId and content still match the fields set by the
	 * last showResults or showHeadlines, so a response to an abandoned query never touches the
	 * lists.
	 */
	public void search(final int typeId, final String content) {
		try {
			// Shows the layer while the request is running; only the callbacks below hide it
			// again.
			activity.forbiddenLayer.setVisibility(View.VISIBLE);
			if (baseTypeId == 10086) {//头条

				ApiClient.getHeadlineService().search(typeId, page, content, new ApiCallback2<HeadlineItemsListEntity>() {
					@Override
					public boolean isCanceled() {
						// Reports the request as canceled once the fragment is no longer added to
						// its activity.
						return !isAdded();
					}

					@Override
					public void onApiSuccess(HeadlineItemsListEntity data) {
						try {
							if (getActivity() != null && isAdded() && typeId == classifyId && content.equals(searchContent)) {
								// When page is 1 the response is discarded, since page 1 comes
								// from showHeadlines, which resets page when a new search is
								// shown.
								if (page == 1) {
									return;
								}
								activity.forbiddenLayer.setVisibility(View.GONE);
								listView.finishLoading();
								if (data != null && data.dataItems != null && data.dataItems.size() > 0) {
									List<HeadlineEntity> newList = data.dataItems;

									// A full page of 20 sets hasMore: 20 items gives true, 13
									// gives false.
									if (newList.size() >= 20) {
										hasMore = true;
									} else {
										hasMore = false;
									}
									headlines.addAll(newList);

									((HeadlineListAdapter) adapter).setItems(headlines);
									adapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onApiFailure(int errorCode, String msg) {
						try {
							if (getActivity() != null && isAdded() && typeId == classifyId && content.equals(searchContent)) {
								if (page == 1) {
									return;
								}
								// Undoes the increment from onLoadMore so the next load asks for
								// the same page again: a failed page 3 sets page back to 2, and
								// the next onLoadMore requests 3 once more.
								page--;
								activity.forbiddenLayer.setVisibility(View.GONE);
								ToastUtil.show(activity, msg);
								listView.finishLoading();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// fragmentType 1 reads the result from the response's mc list, and any other value
				// reads it from perw; the request itself passes fragmentType to the server.
				if (fragmentType == 1) {

					ApiClient.getResourceService().search(typeId, fragmentType, content, page, new ApiCallback2<ResourceSearchRespone>() {
						@Override
						public boolean isCanceled() {
							return !isAdded();
						}

						@Override
						public void onApiSuccess(ResourceSearchRespone respone) {
							try {
								if (getActivity() != null && isAdded() && typeId == baseTypeId && content.equals(searchContent)) {
									if (page == 1) {
										return;
									}
									activity.forbiddenLayer.setVisibility(View.GONE);
									listView.finishLoading();
									if (respone != null && respone.mc != null && respone.mc.getDataItems() != null && respone.mc.getDataItems().size() > 0) {
										if (respone.mc.getDataItems().size() < 20) {
											hasMore = false;
										} else {
											hasMore = true;
										}
										resourceList.addAll(respone.mc.getDataItems());
										// Only the base type 1 adapter keeps its own list
										// reference, so it is handed resourceList again; the inner
										// adapters already read resourceList.
										if (baseTypeId == 1) {
											((ResourceListAdapter) adapter).setResources(resourceList);
										}
										adapter.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onApiFailure(int errorCode, String msg) {
							try {
								if (getActivity() != null && isAdded() && typeId == baseTypeId && content.equals(searchContent)) {
									if (page == 1) {
										return;
									}
									// Rolls page back as in the headline case; this branch shows
									// no toast for the error.
									page--;
									activity.forbiddenLayer.setVisibility(View.GONE);
									listView.finishLoading();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {

					ApiClient.getResourceService().search(typeId, fragmentType, content, page, new ApiCallback2<ResourceSearchRespone>() {
						@Override
						public boolean isCanceled() {
							return !isAdded();
						}

						@Override
						public void onApiSuccess(ResourceSearchRespone respone) {
							try {
								if (getActivity() != null && isAdded() && typeId == baseTypeId && content.equals(searchContent)) {
									if (page == 1) {
										return;
									}
									activity.forbiddenLayer.setVisibility(View.GONE);
									listView.finishLoading();
									if (respone != null && respone.perw != null && respone.perw.getDataItems() != null && respone.perw.getDataItems().size() > 0) {
										if (respone.perw.getDataItems().size() < 20) {
											hasMore = false;
										} else {
											hasMore = true;
										}
										resourceList.addAll(respone.perw.getDataItems());
										if (baseTypeId == 1) {
											((ResourceListAdapter) adapter).setResources(resourceList);
										}
										adapter.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onApiFailure(int errorCode, String msg) {
							try {
								if (getActivity() != null && isAdded() && typeId == baseTypeId && content.equals(searchContent)) {
									if (page == 1) {
										return;
									}
									page--;
									activity.forbiddenLayer.setVisibility(View.GONE);
									listView.finishLoading();
									// Unlike the fragmentType 1 branch, this failure also shows
									// the server's message.
									ToastUtil.show(activity, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the shown results with the first page of a new search. Base type, query and page
	 * are reset here, and search callbacks check against them. A new adapter is built for each
	 * known base type; for any other type the previous adapter stays in place.
	 */
	public void showResults(int _baseTypeId, List<ResourceDetailEntity> result, String metaStr) {
		resourceList.clear();
		page = 1;
		if (result != null && result.size() > 0) {
			emptyView.setVisibility(View.GONE);
			resourceList.addAll(result);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		if (_baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
			// Built with a different constructor from the one in onActivityCreated, then given the
			// current selections and the fresh list before it is attached.
			adapter = new ResourceListAdapter(activity, this, selectMode, sortId, false, true);
			((ResourceListAdapter) adapter).setSeparator(activity.selectedIds);
			((ResourceListAdapter) adapter).setResources(resourceList);
		} else if (_baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			adapter = new SkinAdapter();
		} else if (_baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
			adapter = new ScriptAdapter();
		} else if (_baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
			adapter = new TextureAdapter();
		} else if (_baseTypeId == McResourceBaseTypeEnums.Addon.getCode()) {
			adapter = new AddonAdapter();
		}
		if (adapter != null) {
			listView.setAdapter(adapter);
			// Scrolls back to the top through the handler after the new adapter is set.
			refreshHandler.sendEmptyMessage(0);
		}
		// Set after the adapter swap; callbacks from a search still in flight that carry the old
		// query now fail the content check and are dropped.
		this.searchContent = metaStr;
		this.baseTypeId = _baseTypeId;
	}

	/**
	 * Headline counterpart of showResults. It casts the existing adapter, so it relies on
	 * onActivityCreated having built a HeadlineListAdapter, which happens only when baseTypeId was
	 * 10086.
	 */
	public void showHeadlines(List<HeadlineEntity> result, String metaStr, int searchClassifyId) {
		headlines.clear();
		page = 1;
		if (result != null && result.size() > 0) {
			emptyView.setVisibility(View.GONE);
			headlines.addAll(result);
			((HeadlineListAdapter) adapter).setItems(headlines);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();

		refreshHandler.sendEmptyMessage(0);
		this.searchContent = metaStr;
		// Later headline callbacks compare their typeId against this value, so it must change with
		// the query.
		this.classifyId = searchClassifyId;
	}

	/**
	 * 加载更多回调方法
	 */
	@Override
	public void onLoadMore() {
		if (NetToolUtil.isNetworkAvailable(activity)) {
			page++;
			// Headline mode sends the classify id as the type, and other modes send the base type:
			// with baseTypeId 10086 and classifyId 5 this calls search(5, searchContent).
			search(baseTypeId == 10086 ? classifyId : baseTypeId, searchContent);
		} else {
			ToastUtil.show(activity, getResources().getString(R.string.connect_net));
		}
	}

	/**
	 * Created on the thread that builds the fragment, so setSelection runs from that thread's
	 * message queue after the current work, including setAdapter, has finished.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			listView.setSelection(0);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keys match those written in onSaveInstanceState; page is not saved, so a restored
		// fragment starts from page 1 again.
		if (savedInstanceState != null) {
			baseTypeId = savedInstanceState.getInt("baseTypeId");
			selectMode = savedInstanceState.getBoolean("selectMode");
			sortId = savedInstanceState.getString("sortId");
			fragmentType = savedInstanceState.getInt("fragment_type");
			classifyId = savedInstanceState.getInt("searchClassifyId");
			searchContent = savedInstanceState.getString("searchContent");
			page = 1;
		}
		activity = (McResourceSearchActivity) getActivity();
		// Registers this instance in one of the activity's two result slots, which the activity
		// presumably uses to route results; fragmentType 1 takes resultFragment and any other
		// value takes secondResultFragment.
		if (fragmentType == 1) {
			activity.resultFragment = this;
		} else {
			activity.secondResultFragment = this;
		}
		emptyView = getView().findViewById(R.id.no_work_tip);
		resourceDao = new McResourcesDao(activity);
		reviewDao = new ReviewDao(activity);
		addonHelper = new AddonApplyDialog(activity);
		// addonHelper and addonProvider must exist before any AddonAdapter row is inflated,
		// because each new row stores them.
		addonProvider = AddonHelper.getManager(activity);
		listView = (LoadMoreListview) getView().findViewById(R.id.listview);
		listView.setOnLoadMoreListener(this);

		// Picks the adapter from the base type; 10086 marks headline mode. For an unmatched type
		// the adapter stays null and the list is given no adapter.
		if (baseTypeId == 10086) {//头条
			adapter = new HeadlineListAdapter(activity, "", true);
		} else {
			if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
				adapter = new ResourceListAdapter(activity, this, selectMode, sortId, true);
			} else if (baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
				adapter = new SkinAdapter();
			} else if (baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
				adapter = new ScriptAdapter();
			} else if (baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
				adapter = new TextureAdapter();
			} else if (baseTypeId == McResourceBaseTypeEnums.Addon.getCode()) {
				adapter = new AddonAdapter();
			}
		}
		listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; views are looked up later in onActivityCreated through
		// getView().
		View view = inflater.inflate(R.layout.resource_search_fragment, null);
		this.inflater = inflater;

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads local data on every resume so the addon dialog sees resources, reviews and
		// worlds that changed while the fragment was hidden.
		loadLocalData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("baseTypeId", baseTypeId);
		outState.putBoolean("selectMode", selectMode);
		outState.putString("sortId", sortId);
		outState.putInt("fragment_type", fragmentType);
		outState.putInt("searchClassifyId", classifyId);
		// Together these keys let the no-argument constructor rebuild the same search mode; the
		// listed results themselves are not saved.
		outState.putString("searchContent", searchContent);
		super.onSaveInstanceState(outState);
	}


	//Adapter

	class SkinAdapter extends BaseAdapter {

		/**
		 * Reads the shared resourceList, so any change made through showResults or search shows
		 * once notifyDataSetChanged runs.
		 */
		public ResourceDetailEntity getResourceAt(int position) {
			return resourceList == null ? null : resourceList.get(position);
		}

		@Override
		public int getCount() {
			return resourceList == null ? 0 : resourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return getResourceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SkinResourceItem view;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.skin_download_item, null);
				view = new SkinResourceItem();
				view.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
				view.initViews(convertView);
				convertView.setTag(view);
			} else {
				view = (SkinResourceItem) convertView.getTag();
			}
			final ResourceDetailEntity obj = getResourceAt(position);
			try {
				// Binds with the activity's shared skin manager, refresh handler and map names, so
				// those must be set on the activity before rows are drawn.
				view.init(activity, ResourceSearchFragment.this, selectMode, obj, activity.skinManager, activity.refreshHandler, activity.mapNames, sortId, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}


	class TextureAdapter extends BaseAdapter {

		public ResourceDetailEntity getResourceAt(int position) {
			return resourceList == null ? null : resourceList.get(position);
		}

		@Override
		public int getCount() {
			return resourceList == null ? 0 : resourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return getResourceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextureDetailPanel panel;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.texture_download_item, null);
				panel = new TextureDetailPanel();
				panel.initViews(convertView);
				panel.descriptionView = (TextView) convertView.findViewById(R.id.label);
				panel.statusIcon = (ImageView) convertView.findViewById(R.id.check_icon);
				panel.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
				convertView.setTag(panel);
			} else {
				panel = (TextureDetailPanel) convertView.getTag();
			}
			final ResourceDetailEntity obj = getResourceAt(position);
			try {
				panel.bindItem(activity, ResourceSearchFragment.this, selectMode, obj, activity.textureNames, activity.textureManager, activity.refreshHandler, sortId, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * 插件
	 */
	class ScriptAdapter extends BaseAdapter {

		public ResourceDetailEntity getResourceAt(int position) {
			return resourceList == null ? null : resourceList.get(position);
		}

		@Override
		public int getCount() {
			return resourceList == null ? 0 : resourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return getResourceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResourceDetailPlugin plugin;

			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.plugin_download_item, null);
				plugin = new ResourceDetailPlugin();
				plugin.statusImage = (ImageView) convertView.findViewById(R.id.check_icon);
				plugin.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
				plugin.typeText = (TextView) convertView.findViewById(R.id.modtxt);
				plugin.initViews(convertView);
				convertView.setTag(plugin);
			} else {
				plugin = (ResourceDetailPlugin) convertView.getTag();
			}
			try {
				final ResourceDetailEntity obj = getResourceAt(position);
				plugin.bind(activity, ResourceSearchFragment.this, selectMode, obj, sortId, false, tags, activity.dbHelper, activity.refreshHandler, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	class AddonAdapter extends BaseAdapter {

		public ResourceDetailEntity getResourceAt(int position) {
			return resourceList == null ? null : resourceList.get(position);
		}

		@Override
		public int getCount() {
			return resourceList == null ? 0 : resourceList.size();
		}

		@Override
		public Object getItem(int position) {
			return getResourceAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResourceItemView item;

			if (convertView == null) {

				convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_recommend_item, null);
				item = new ResourceItemView();
				item.setAddonManager(addonProvider);
				item.setMapAdapter(addonHelper);
				item.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
				item.initViews(convertView);
				convertView.setTag(item);
			} else {
				item = (ResourceItemView) convertView.getTag();
			}
			ResourceDetailEntity obj = getResourceAt(position);
			try {
				// Passes false where the other adapters pass selectMode, so addon rows are always
				// bound with that flag off.
				item.bindEntity(activity, ResourceSearchFragment.this, false, obj, activity.addonNames, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Runs the database and world reads on the Engine executor, away from the UI thread, and then
	 * posts the results back to it. Only the UI-thread step touches addonHelper, and it is skipped
	 * while addonHelper is null.
	 */
	public void loadLocalData() {
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Local resources and reviews are both read for base type 1.
				localResources = resourceDao.listByBaseTypeNewest(1);
				if (localResources == null) {
					localResources = new ArrayList<McResources>();
				}
				reviews = reviewDao.listByBaseType(1);
				if (reviews == null) {
					reviews = new ArrayList<TBReview>();
				}
				worldItems = GameWorldManager.listWorldsByLevelTime(activity);
				if (worldItems == null) {
					worldItems = new ArrayList<WorldItem>();
				}
				// activity is assigned in onActivityCreated; the check skips the UI update if it
				// has not been set yet.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (addonHelper != null) {
								// Passes the lists in one call and then refreshes, so the dialog
								// updates from one consistent set of resources, reviews and
								// worlds.
								addonHelper.setData(worldItems, localResources, reviews, reviewDao);
								addonHelper.refresh();
							}
						}
					});
				}
			}
		});
	}


}
