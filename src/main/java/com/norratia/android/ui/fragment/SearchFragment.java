/*
 * Shows video search results in a grid and loads them page by page through SearchVideosTask. Each
 * task is given the shared videos list, the query, the sort model, a metadata list and a cursor.
 * startSearch clears the results and requests the first page, and the scroll listener requests
 * later pages with the stored cursor. The loading and endOfResults flags gate paging. The task
 * reports back through onSearchSuccess or onSearchFailure, which update the cursor, the footers
 * and the tag filter. The sort spinner and facet tags appear only for one runtime build ID; for
 * any other build the filter bar is hidden.
 */
package com.norratia.android.ui.fragment;

import lib.ui.base.fragment.ContentFragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.NorratiaTag;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet.FacetValue;
import com.norratia.android.server.model.sdk.metadata.MetadataType;
import com.norratia.android.ui.feed.ScrollTranslationListener;
import com.norratia.android.ui.feed.VideoAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.SearchVideosTask;
import com.norratia.android.ui.views.FlowLayout;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.media.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Search screen showing a grid of videos fetched page by page through SearchVideosTask. Results are
 * filtered by a free-text query, a sort order and a set of tags. As the task's listener it
 * receives each page's cursor and facets. As a global-layout listener it tracks the height of the
 * filter bar.
 */
public final class SearchFragment extends ContentFragment implements ViewTreeObserver.OnGlobalLayoutListener, SearchVideosTask.SearchListener {
    private View rootView;
    PullToRefreshGridView gridView;
    private ViewGroup filterContainer;
    private Spinner sortSpinner;
    EditText queryEditText;

    private FrameLayout loadingFooter;
    private TextView errorFooter;

    SearchVideosTask searchTask;
    /**
     * Free-text query sent with each request. It is null until the user submits the field or an
     * initial tag sets it to empty.
     */
    String query;
    NorratiaSortModel sortModel = NorratiaSortModel.TRENDING;
    /**
     * Tag strings sent as NorratiaTag metadata. They come from toggled facet tags, the initial tag
     * and the "tags" entries of initialMetadata.
     */
    Set<String> selectedTags = new HashSet<String>();
    /**
     * Facet values from the latest successful page, shown as toggle tags. Values equal to
     * initialTag are left out.
     */
    private List<FacetValue> facetValues = new ArrayList<FacetValue>();
    private String initialTag = null;
    private String headerTitle = null;
    VideoAdapter adapter;
    List<VideoModel> videos = new ArrayList<VideoModel>();
    private boolean hasHeader = false;
    /**
     * True while a request is in flight, so scrolling does not start a second one.
     */
    boolean loading = false;
    /**
     * Starts true, so scrolling requests no page until a success returns a non-null cursor.
     */
    boolean endOfResults = true;
    /**
     * Cursor for the next page. Null means start from the first page; after a success it means no
     * more pages exist.
     */
    String cursor = null;
    /**
     * Grid scroll offset saved in onPause and restored when the view is recreated. startSearch
     * resets it to 0.
     */
    private int scrollPosition = 0;
    /**
     * Extra metadata added to every request after the tags. Entries keyed "tags" are moved out in
     * onCreateView.
     */
    List<NorratiaMetadata> initialMetadata;

    /**
     * Maps the sort spinner's item text to a sort model, so these keys must match the
     * norratiaSortOptions entries exactly. An unmatched label yields null.
     */
    final HashMap<String, NorratiaSortModel> sortModels = new HashMap<String, NorratiaSortModel>() {
        {
            put("Popular", NorratiaSortModel.POPULAR);
            put("Recent", NorratiaSortModel.RECENT);
            put("Trending", NorratiaSortModel.TRENDING);
        }
    };

    public SearchFragment() {

    }

    /**
     * Opens already filtered by one tag. hasHeader stays false, so the query field and back button
     * remain and headerTitle is not displayed.
     */
    public SearchFragment(String initialTag) {
        this.initialTag = initialTag;
        this.headerTitle = initialTag;
    }

    /**
     * Opens with a fixed header instead of the query field. metadataJson is parsed as a JSON list
     * of NorratiaMetadata. sortModel is an ordinal into NorratiaSortModel.values(), so a value
     * outside that range throws ArrayIndexOutOfBoundsException here.
     */
    public SearchFragment(String headerTitle, String metadataJson, int sortModel){
        this.headerTitle = headerTitle;
        // Makes onCreateView hide the back button and the query field, and show a close button
        // that finishes the host activity.
        this.hasHeader=true;
        // The anonymous TypeToken subclass keeps the generic element type, so the parser can build
        // a List of NorratiaMetadata rather than untyped objects.
        java.lang.reflect.Type objectType = new TypeToken<List<NorratiaMetadata>>(){}.getType();
        Gson mapper = new Gson();
        initialMetadata = mapper.fromJson(metadataJson, objectType);
        this.sortModel = NorratiaSortModel.values()[sortModel];
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts and view IDs are looked up by name through MediaUtils.getResourceId.
        rootView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_search"), container, false);

        queryEditText = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "query_edit_text"));
        filterContainer = (ViewGroup) rootView.findViewById(MediaUtils.getResourceId("id", "sortFilterView"));
        sortSpinner = (Spinner) rootView.findViewById(MediaUtils.getResourceId("id", "sortSpinner"));
        gridView = (PullToRefreshGridView) rootView.findViewById(MediaUtils.getResourceId("id", "list"));
        // With a header, only the close button is active, and it finishes the whole host activity.
        // Without one, the back button uses the shared back listener.
        if(hasHeader) {
            (rootView.findViewById(MediaUtils.getResourceId("id", "header_back"))).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(MediaUtils.getResourceId("id", "header_close"))).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getHostActivity().finish();
                        }
                    });
        } else {
            (rootView.findViewById(MediaUtils.getResourceId("id", "header_close"))).setVisibility(View.GONE);
            (rootView.findViewById(MediaUtils.getResourceId("id", "header_back"))).setOnClickListener(
                    UrlBuilder.createBackListener());
        }
        // A null or empty title shows the generic norratia_header view instead of text.
        if(hasHeader){
            if(headerTitle==null || headerTitle.isEmpty()){
                queryEditText.setVisibility(View.GONE);
                (rootView.findViewById(MediaUtils.getResourceId("id", "norratia_header"))).setVisibility(View.VISIBLE);
            } else {
                queryEditText.setVisibility(View.GONE);
                TextView title = (TextView) rootView.findViewById(MediaUtils.getResourceId("id", "header_text"));
                title.setVisibility(View.VISIBLE);
                title.setText(headerTitle);
            }
        }


        // Submitting from the keyboard copies the field into query and restarts from page one. The
        // listener returns true for every action, so other editor actions are consumed with no
        // effect.
        queryEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            query = queryEditText.getText().toString();

                            startSearch();
                        }
                        return true;
                    }
                });

        // The clicked position indexes videos directly. The player receives the current sort,
        // query and tags.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UrlBuilder.createVideoPlayerFragment(videos.get(position),
                        sortModel, getHostActivity(), queryEditText, query, selectedTags);
            }
        });

        // The adapter reads the same videos list that every SearchVideosTask is given. This class
        // only clears that list and calls notifyDataSetChanged, so new rows appear when a task
        // reports success.
        adapter = new VideoAdapter(getHostActivity(), videos, false, null, null);

        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount;
            private int currentFirstVisibleItem;
            private int currentTotalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.currentTotalItemCount = totalItemCount;

                // A next page loads when the last visible item reaches the end. Example: first
                // visible 10, 6 visible and 16 total gives 16 >= 16, so a page loads. A
                // visibleItemCount of 0 is skipped, because before layout 0 + 0 >= 0 would fire.
                if (!loading && !endOfResults) {
                    if ((this.currentFirstVisibleItem + this.currentVisibleItemCount) >= this.currentTotalItemCount && this.currentVisibleItemCount != 0) {
                        loading = true;
                        // Unlike startSearch, this keeps the current videos and passes the stored
                        // cursor, so results are appended. The metadata list is built the same
                        // way, tags first and then initialMetadata.
                        searchTask = new SearchVideosTask(videos, SearchFragment.this, query, sortModel, new ArrayList<NorratiaMetadata>() {
                            {
                                for (String tag : selectedTags) {
                                    add(new NorratiaTag(tag));
                                }
                                if (initialMetadata != null) {
                                    for(NorratiaMetadata metadata : initialMetadata){
                                        add(metadata);
                                    }
                                }
                            }
                        }, cursor);
                        searchTask.execute();
                    }
                }
            }
        });

        // Pull-to-refresh is turned off. A new search comes only from the query field, the sort
        // spinner or the tags.
        gridView.setRefreshable(false);
        gridView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));
        // A non-null cursor means the view is being recreated with more pages pending, so the
        // loading footer is rebuilt for the new grid.
        if (cursor != null) {
            gridView.removeFooterView(loadingFooter);
            loadingFooter = new FrameLayout(getHostActivity());
            loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            loadingFooter.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));

            UrlBuilder.showLoading(loadingFooter);
            gridView.addFooterView(loadingFooter);
        }

        // Restores the offset saved in onPause.
        gridView.setScrollY(scrollPosition);


        // The filter bar is set up only when the runtime build ID equals this constant; for any
        // other build it is hidden.
        if (NorratiaRuntime.getBuildId() == 382815495l) {
            // Forces the next onGlobalLayout to apply the filter height even if the height has not
            // changed.
            lastFilterHeight = -1;

            // mutate() gives this spinner its own drawable state, so the grey tint does not spread
            // to other views sharing the same background.
            sortSpinner.getBackground().mutate().setColorFilter(Color.parseColor("#dddddd"), PorterDuff.Mode.MULTIPLY);
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this.getHostActivity(),
                    MediaUtils.getResourceId("array", "norratiaSortOptions"),
                    MediaUtils.getResourceId("layout", "z_norratia_view_sort_item")
                    );
            sortAdapter.setDropDownViewResource(MediaUtils.getResourceId("layout", "z_norratia_view_sort_dropdown_item"));
            sortSpinner.setAdapter(sortAdapter);
            // The initial selection uses the ordinal, so the array order must match
            // NorratiaSortModel's declaration order.
            sortSpinner.setSelection(sortModel.ordinal());
            // A selected label is mapped through sortModels and a new search starts from page one.
            // A label missing from the map sets sortModel to null.
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    sortModel = sortModels.get(parent.getItemAtPosition(position).toString());
                    startSearch();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Rebuilds the tag cloud only when results survived view recreation; otherwise
            // onSearchSuccess builds it.
            if (videos.size() > 0) {
                updateFilterTags();
            }
        } else {
            filterContainer.setVisibility(View.GONE);
        }

        // With nothing to search yet, the query field gets focus and the soft keyboard is forced
        // open.
        if ((query == null || query.isEmpty()) && initialTag == null) {
            queryEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }



        // Under that build, an initial tag replaces any selected tags, and the search runs with an
        // empty query.
        if(NorratiaRuntime.getBuildId() == 382815495l && initialTag != null){
            query = "";
            selectedTags.clear();
            selectedTags.add(initialTag);
            startSearch();
        }

        // Entries keyed "tags" move from initialMetadata into selectedTags, so they are sent once
        // as NorratiaTag items. The remaining entries stay and are added to every request.
        // Iterator.remove keeps the loop valid while removing.
        if(initialMetadata!=null){
            for(Iterator<NorratiaMetadata> iterator = initialMetadata.iterator(); iterator.hasNext();){
                NorratiaMetadata metadata = iterator.next();
                if(metadata.getKey().equals("tags")){
                    iterator.remove();
                    selectedTags.add(metadata.getValue()); // set the tag in the UI

                }
            }
            // Runs whenever initialMetadata is non-null, even if the list is now empty.
            // startSearch cancels any task started just above.
            startSearch();
        }

        return rootView;
    }

    @Override
    public final void onSearchFailure(StatusModel statusModel) {
        Norratia.Logger.log("Something went wrong when trying to fetch feed page.");
        if (statusModel != null) {
            Norratia.Logger.log("  code: " + statusModel.status_code);
            Norratia.Logger.log("  reason: " + statusModel.status_reason);
        }
        endOfResults = true;
        // Both footers are removed before the new one is added, so repeated failures leave a
        // single error footer.
        gridView.removeFooterView(loadingFooter);
        gridView.removeFooterView(errorFooter);

        errorFooter = new TextView(getHostActivity());
        errorFooter.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        errorFooter.setPadding(
                MediaUtils.getDimenResource("norratiaWatchPadding"),
                MediaUtils.getDimenResource("norratiaWatchPadding"),
                MediaUtils.getDimenResource("norratiaWatchPadding"),
                MediaUtils.getDimenResource("norratiaWatchPadding"));
        errorFooter.setGravity(Gravity.CENTER);
        errorFooter.setText(MediaUtils.getStringResource("norratiaErrorRetrievingFeed"));
        errorFooter.setTextColor(Color.BLACK);

        gridView.addFooterView(errorFooter);
        facetValues.clear();
    }

    @Override
    public final void onSearchSuccess(String cursor, List<MetadataFacet> meta_facets) {
        adapter.notifyDataSetChanged();
        loading = false;
        this.cursor = cursor;

        if (NorratiaRuntime.getBuildId() == 382815495l) {
            facetValues.clear();
            // Only STRING facets become tags. Example: facet values "cats" and "dogs" with
            // initialTag "cats" give one tag, "dogs". With no initialTag both are kept, because
            // equals(null) is false.
            for(MetadataFacet facet : meta_facets) {
                if(facet.type == MetadataType.STRING) {
                    for(FacetValue facetValue : (List<FacetValue>) facet.values) {
                        if(!((String) facetValue.value).equals(initialTag)) {
                            facetValues.add(facetValue);
                        }
                    }
                }
            }
            updateFilterTags();
        }

        // A null cursor marks the last page: paging stops and the loading footer is removed. If
        // nothing was found at all, a footer with the no-results text replaces any error footer.
        if (cursor == null) {
            endOfResults = true;
            gridView.removeFooterView(loadingFooter);
            if (videos.size() == 0) {
                gridView.removeFooterView(errorFooter);

                errorFooter = new TextView(getHostActivity());
                errorFooter.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
                errorFooter.setPadding(
                        MediaUtils.getDimenResource("norratiaWatchPadding"),
                        MediaUtils.getDimenResource("norratiaWatchPadding"),
                        MediaUtils.getDimenResource("norratiaWatchPadding"),
                        MediaUtils.getDimenResource("norratiaWatchPadding"));
                errorFooter.setGravity(Gravity.CENTER);
                errorFooter.setText(MediaUtils.getStringResource("norratiaNoSearchResults"));
                errorFooter.setTextColor(Color.BLACK);
                gridView.addFooterView(errorFooter);
            }
        } else {
            // A non-null cursor re-enables paging by scrolling.
            endOfResults = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        scrollPosition = gridView.getScrollY();
        MediaUtils.hideKeyboard(getHostActivity(), queryEditText);
    }

    /**
     * -1 means no height has been applied yet. A measured height is never -1, so the first layout
     * pass always sets the offsets.
     */
    private int lastFilterHeight = -1;
    /**
     * Moves the filter bar as the grid scrolls. It is created on the first updateFilterTags and
     * pointed at the current filterContainer on later calls.
     */
    ScrollTranslationListener filterHelper;

    /**
     * Rebuilds the tag cloud from facetValues. With no facets, the label and cloud are hidden, but
     * the container stays visible for the sort spinner.
     */
    private void updateFilterTags() {
        filterContainer.setVisibility(View.VISIBLE);

        TextView filterText = (TextView) filterContainer.findViewById(MediaUtils.getResourceId("id", "filterText"));
        final FlowLayout tagCloud = (FlowLayout) filterContainer.findViewById(MediaUtils.getResourceId("id", "tagCloud"));
        tagCloud.removeAllViews();
        if(facetValues.size() == 0) {
            filterText.setVisibility(View.GONE);
            tagCloud.setVisibility(View.GONE);
        } else {
            filterText.setVisibility(View.VISIBLE);
            tagCloud.setVisibility(View.VISIBLE);
            
            // Each facet becomes a ToggleButton with the same text on and off. The button is
            // checked when its value is in selectedTags.
            for(final FacetValue facetValue : facetValues) {
                String stringValue = (String) facetValue.value;
                LayoutInflater inflater = (LayoutInflater) SearchFragment.this.getHostActivity().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ToggleButton tag = (ToggleButton) inflater.inflate(
                        MediaUtils.getResourceId("layout", "z_norratia_view_tag"), tagCloud, false);
                tag.setLayoutParams(tagCloud.generateDefaultLayoutParams());

                tag.setText(stringValue);
                tag.setTextOn(stringValue);
                tag.setTextOff(stringValue);

                // The checked state is set before the listener is attached, so restoring it does
                // not start a search.
                if (selectedTags.contains(stringValue)) {
                    tag.setChecked(true);
                } else {
                    tag.setChecked(false);
                }

                // Toggling adds or removes the tag and restarts the search from page one.
                tag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String tagString = ((String) facetValue.value);
                        if (isChecked) {
                            selectedTags.add(tagString);
                        } else {
                            selectedTags.remove(tagString);
                        }

                        startSearch();
                    }
                });

                tagCloud.addView(tag);
            }
        }

        if (filterHelper == null) {
            filterHelper = new ScrollTranslationListener(filterContainer, 0);
        } else {
            filterHelper.setTranslatedView(filterContainer);
        }
        // Removing before adding keeps this fragment registered once on the observer, however
        // often the tags are rebuilt.
        filterContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        filterContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        filterHelper.resetTranslation();
    }

    @Override
    public void onGlobalLayout() {
        // filterHelper is null until updateFilterTags first runs.
        if (filterHelper != null) {
            int newFilterHeight = filterContainer.getMeasuredHeight();
            if (lastFilterHeight != newFilterHeight) {
                filterHelper.setMaxOffset(newFilterHeight);
                gridView.setPullBarTopMargin(newFilterHeight);
                filterHelper.snapToNearest();
                lastFilterHeight = newFilterHeight;
            }
        }
    }

     /**
      * Starts a fresh search: it shows a loading footer, empties the results and cancels any
      * running task. It then requests the first page with the current query, sort and metadata.
      * Every filter change calls this, so rapid changes each cancel the previous request.
      */
     final void startSearch() {
         gridView.removeFooterView(loadingFooter);
         gridView.removeFooterView(errorFooter);
         loadingFooter = new FrameLayout(getHostActivity());
         loadingFooter.setLayoutParams(new AbsListView.LayoutParams(
                 ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.WRAP_CONTENT,
                 Gravity.CENTER));
         loadingFooter.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
         UrlBuilder.showLoading(loadingFooter);
         gridView.addFooterView(loadingFooter);

         // Clearing and notifying before the new task starts keeps the grid from showing results
         // of the old filter.
         videos.clear();
         adapter.notifyDataSetChanged();

         loading = true;

         if (searchTask != null) {
             searchTask.cancel(true);
         }

         // A null cursor requests the first page.
         cursor = null;
         ArrayList<NorratiaMetadata> meta = new ArrayList<NorratiaMetadata>();
         // Re-adds the initial tag on each search under that build. Its facet is never shown as a
         // toggle, so it stays part of every request.
         if(NorratiaRuntime.getBuildId() == 382815495l && initialTag != null){
             selectedTags.add(initialTag);
         }
         // An empty set sends no tag metadata.
         if (selectedTags != null && !selectedTags.isEmpty()) {
             for (String tag : selectedTags) {
                 meta.add(new NorratiaTag(tag));
             }
         }


         if(initialMetadata!=null && !initialMetadata.isEmpty()){
             for(NorratiaMetadata metadata : initialMetadata){
                 meta.add(metadata);
             }
         }

         searchTask = new SearchVideosTask(videos, SearchFragment.this, query, sortModel, meta, cursor);
         searchTask.execute();

         // New results start at the top, so the saved offset is dropped.
         scrollPosition=0;
         MediaUtils.hideKeyboard(getHostActivity(), queryEditText);
     }
}
