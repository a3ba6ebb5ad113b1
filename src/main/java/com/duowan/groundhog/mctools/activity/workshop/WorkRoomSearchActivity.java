/*
 * Studio search is driven by three pieces of shared state: keyword, pageIndex and hasMore.
 * submitSearch resets paging, checks the input and stores the keyword, then requestNextPage checks
 * hasMore and the network before fetchResults sends the request. Only a successful page with
 * non-null items moves pageIndex forward, replaces or extends results, and sets hasMore from the
 * server's page counts. onLoadMore calls fetchResults directly and skips the checks and loading
 * view that requestNextPage applies. SearchResultAdapter draws results as they stand and opens a
 * studio's home page on tap.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.workshop.WorkRoomListResult;
import com.selbezo.model.entity.workshop.WorkRoomSimpleItems;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;

/**
 * Searches studios by name with paged results. Tapping a result opens that studio's home page.
 */
public class WorkRoomSearchActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener{

    /**
     * Created by setupActionBar from the inflated action bar view, not from the content layout, so
     * it stays null until onCreate has called setupActionBar.
     */
    private EditText searchInput;
    private Activity activity;
    private LoadMoreListview listView;
    private SearchResultAdapter adapter;
    /**
     * Set to true by every new search, then updated from the server's page counts after each page.
     */
    private boolean hasMore;
    /**
     * Null until the first valid search. Every later page request, from load-more or the reload
     * button, uses this stored value.
     */
    private String keyword;
    /**
     * Made visible when requestNextPage finds no network, and hidden again before each load that
     * requestNextPage starts.
     */
    private View connectView;
    private Button reloadButton;
    /**
     * The list the adapter draws. It is cleared only when the first page of a new search arrives,
     * so the previous results stay on screen until then.
     */
    private ArrayList<WorkRoomSimpleItems> results = new ArrayList<WorkRoomSimpleItems>();
    /**
     * Next page to request. After the first successful page it is 2, which is how the first page
     * of a search is recognised.
     */
    private int pageIndex =1;
    /**
     * Its visibility changes only after a successful page with items. Before the first search it
     * keeps whatever state the layout gives it.
     */
    private View emptyTip;

    /**
     * Paging is reset before validation. Blank or whitespace-only input is refused with a toast
     * and the input regains focus.
     */
    private void submitSearch() {
        pageIndex = 1;
        hasMore = true;
        String key = searchInput.getText().toString();
        if (key == null || key.trim().length() == 0) {
            ToastUtil.showToast(getApplicationContext(), R.string.label_search_null);
            searchInput.requestFocus();
            return;
        }
        // The keyboard is hidden only after the input passes validation, so a refused search
        // leaves the keyboard up with focus in the input.
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();

        // Kept untrimmed. Load-more and reload reuse this query even if the input is edited later.
        keyword = key;
        requestNextPage();
    }
    /**
     * Shared by search and the reload button. When offline it shows the connection view instead of
     * loading.
     */
    private void requestNextPage() {
        // Clearing the list's loading state here stops the load-more indicator from spinning when
        // there is nothing more to fetch.
        if(!hasMore) {
            ToastUtil.showToast(getApplicationContext(), R.string.no_more_data);
            listView.finishLoading();
            return;
        }
        // Offline, the loading view is hidden and the connection view shown. The current results
        // and paging state are left as they are, so a later reload asks for the same page.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            hideLoading();
            connectView.setVisibility(View.VISIBLE);
            return;
        }
        connectView.setVisibility(View.GONE);
        showLoading();
        fetchResults();

    }

    private void fetchResults() {
        // pageIndex is read when the request is sent. It only advances in onSuccess, so after a
        // failed request the next attempt asks for the same page again.
        ApiClient.getInstance().searchWorkRooms(keyword, -1L, pageIndex,

                new ApiCallback2<ApiResponse<WorkRoomListResult>>(){

                    @Override
                    public void onFailure(int code, String msg) {
                        // Failure changes neither pageIndex nor hasMore. It only ends the loading
                        // states.
                        ToastUtil.showToast(activity, msg);
                        hideLoading();
                        listView.finishLoading();
                    }
                    @Override
                    public void onSuccess(ApiResponse<WorkRoomListResult> searchModSubResult) {
                        listView.finishLoading();
                        hideLoading();
                        if (searchModSubResult != null) {
                            WorkRoomListResult result = searchModSubResult.getResult();
                            // When the result or its items are null, the response is ignored apart
                            // from ending the loading states: pageIndex, results and hasMore stay
                            // unchanged.
                            if (result != null && result.items != null) {
                                Page page = searchModSubResult.getPage();
                                // A new search starts at 1, becomes 2 here and clears the previous
                                // results. Later pages only append.
                                pageIndex++;
                                if (pageIndex == 2)
                                    results.clear();
                                results.addAll(result.items);
                                // For example, when a new search's first page has zero items,
                                // results has just been cleared, so the size is 0 and the empty
                                // tip is shown.
                                if (results.size() > 0)
                                    emptyTip.setVisibility(View.GONE);
                                else emptyTip.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                                // For example, pageCount 3 with pageIndex 2 allows another load,
                                // while 3 of 3 stops paging.
                                if (page.getPageCount() > page.getPageIndex())
                                    hasMore = true;
                                else hasMore = false;
                            }
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }
                }

        );
    }


    /**
     * A custom search bar replaces the title. Its category spinner is hidden.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Inflated with no parent. Its size comes from the layout params passed to setCustomView
        // below.
        View myView = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        View spinnerCategory_parent = myView.findViewById(R.id.spinner_parent_layout);
        spinnerCategory_parent.setVisibility(View.GONE);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        searchInput = (EditText) myView.findViewById(R.id.search_txt);
        searchInput.setHint("工作室名称");
        View searchAction = myView.findViewById(R.id.search_action);
        actionBar.setCustomView(myView, layout);
        // Home, up and title are all turned off so the custom search view takes the whole bar.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The back button in the search bar finishes the screen directly and sets no result.
        myView.findViewById(R.id.back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WorkRoomSearchActivity.this.finish();
                    }
                });
        searchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key and the search button both go through submitSearch, so
                // both follow the same validation and paging reset.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    submitSearch();
                // Returns true for every editor action, but only the search action submits.
                return true;
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Unlike requestNextPage, this path shows neither the loading view nor the connection
        // view. When offline it only shows a toast.
        if (NetToolUtil.isNetworkAvailable(activity))
            fetchResults();
        else ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No search runs at start-up. The list stays empty until the user submits a keyword.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workroom_search_list);
        activity = this;
        emptyTip = findViewById(R.id.no_work_tip);
        listView = (LoadMoreListview)findViewById(R.id.listview);
        adapter = new SearchResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);

        // setupActionBar must run before any search can be submitted, because it creates
        // searchInput.
        setupActionBar();
        connectView = findViewById(R.id.connect_view);
        reloadButton = (Button) findViewById(R.id.reflash);
        // Goes through requestNextPage, so it checks the network again and hides the connection
        // view once a load starts.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the current page with the stored keyword.
                requestNextPage();
            }
        });
    }
    class SearchResultAdapter extends BaseAdapter {

        public WorkRoomSimpleItems getResultAt(int index) {
            return results == null ? null : results.get(index);
        }

        @Override
        public int getCount() {
            // Reports the current size of results, so each notifyDataSetChanged after a page load
            // redraws the appended or replaced rows.
            return results == null ? 0 : results.size();
        }

        @Override
        public Object getItem(int position) {
            return getResultAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Item id is the position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SearchResultViewHolder viewHolder;
            // Rows are recycled. The holder stored in the tag saves looking up the child views
            // again on each bind.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_workroom_main_hot_list, null);
                viewHolder = new SearchResultViewHolder();
                viewHolder.titleView = (TextView) view
                        .findViewById(R.id.title);
                viewHolder.numberView = (TextView) view
                        .findViewById(R.id.number);
                viewHolder.fansNumView = (TextView) view
                        .findViewById(R.id.fans_num);
                viewHolder.iconView = (ImageView) view
                        .findViewById(R.id.icon);
                viewHolder.hotNumView = (TextView) view
                        .findViewById(R.id.hot_num);
                viewHolder.briefView=(TextView)view.findViewById(R.id.brief);

                view.setTag(viewHolder);
            } else {
                viewHolder = (SearchResultViewHolder) view.getTag();
            }
            final WorkRoomSimpleItems item = results.get(position);
            if(item!=null){
                // A blank icon URL clears the image, so a recycled row does not keep the previous
                // studio's icon.
                if(!StringUtil.isBlank(item.iconUrl)){
                    ImageLoader.displayImage(activity, ImageLoader.getImageUrl(item.iconUrl),viewHolder.iconView,true);
                } else {
                    viewHolder.iconView.setImageDrawable(null);
                }
                if(!StringUtil.isBlank(item.name)){
                    viewHolder.titleView.setText(item.name);
                } else {
                    viewHolder.titleView.setText("");
                }
                // memberCounts is shown in the fans count view. The number view found above is
                // never filled here.
                viewHolder.fansNumView.setText(""+item.memberCounts);
                viewHolder.hotNumView.setText(GameUtils.formatLongCount(item.dlCounts, "%1$s"));
                if(!StringUtil.isBlank(item.brief)){
                    viewHolder.briefView.setText(item.brief);
                } else {
                    viewHolder.briefView.setText("");
                }
                // The listener is replaced on every bind so a recycled row opens the studio it
                // shows now, not the one it showed before.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The studio's id is passed as workshopId.
                        activity.startActivity(new Intent(activity,WorkshopHomePageActivity.class).putExtra("workshopId",item.id));
                    }
                });
            }
            return view;
        }

        class SearchResultViewHolder{
            TextView titleView;
            TextView numberView;
            TextView fansNumView;
            ImageView iconView;
            TextView briefView;
            TextView hotNumView;

        };
    }


}
