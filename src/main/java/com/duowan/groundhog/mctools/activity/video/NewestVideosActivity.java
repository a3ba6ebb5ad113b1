/*
 * Shows a paged feed of videos split by category, with two tab rows above a ViewPager that holds
 * one list page per category. Categories live in typeList, which is restored from preferences or
 * seeded with the two defaults, and is replaced when the server list fetched in onCreate differs.
 * row1Items and row2Items are filtered views of typeList, and a type's index in typeList is its
 * pager position. selectType keeps both grids and the pager in step, whether it is called from a
 * tab click, a page swipe or a server refresh. Each category's videos, loading flag and end flag
 * are kept in pageStates by type id, and loadPage fills them twelve at a time as the user scrolls
 * to the bottom.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.fragment.McResourceSearchActivity;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.ArticalSubTypeItemsEntity;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最新视频
 * <p/>
 * 两行Tab，row1为顶级分类，row2为row1选中项按parentId筛选出的子分类。
 */
public class NewestVideosActivity extends BaseActionBarActivity {
    /**
     * Intent extra keys read back in onCreate; the id decides the first selected category, and the
     * entity is used only when no types are stored locally.
     */
    private static final String EXTRA_VIDEO_TYPE_ID = "EXTRA_VIDEO_TYPE_ID";
    private static final String EXTRA_VIDEO_TYPE_ENTITY = "EXTRA_VIDEO_TYPE_ENTITY";

    GridView typeGrid;          // row1 type grid
    /**
     * Built in code by buildRow2Grid rather than taken from the layout, and hidden until a row1
     * item with children is selected.
     */
    GridView subTypeGrid;       // row2 subType grid（动态插入）
    ViewPager viewPager;
    /**
     * Reports POSITION_NONE for every page, so notifyDataSetChanged rebuilds all pages after the
     * type list changes.
     */
    PagerAdapter pagerAdapter;
    // row1 的 adapter
    BaseAdapter typeAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return row1Items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(NewestVideosActivity.this).inflate(R.layout.item_grid_video_type, viewGroup, false);
            }
            TextView text = (TextView) view.findViewById(R.id.txt_type_name);
            text.setText(row1Items.get(i).getName());
            return view;
        }
    };
    BaseAdapter subTypeAdapter;
    /**
     * Cleared in onDestroy; the API callbacks check it for null to drop results that arrive after
     * the activity is destroyed.
     */
    Context context;

    // 所有的视频子类型：[-1 全部，0 推荐，...]
    final ArrayList<ArticalSubTypeItemsEntity> typeList = new ArrayList<ArticalSubTypeItemsEntity>();

    // 每个类型id对应的页面状态
    final HashMap<Long, PageState> pageStates = new HashMap<Long, PageState>();
    /**
     * Type id requested by the launching intent, kept until selectType succeeds with it and then
     * reset to -1; if the id is not yet in typeList, onTypesLoaded retries it after the server
     * list arrives.
     */
    long pendingTypeId = -1;

    /**
     * Top tab row: the entries with id <= 0 plus every type whose parentId is 10, in typeList
     * order; rebuilt by buildRow1.
     */
    final ArrayList<ArticalSubTypeItemsEntity> row1Items = new ArrayList<ArticalSubTypeItemsEntity>();
    /**
     * Children of the checked row1 type, filled by showSubTypes; when it is empty the second grid
     * is hidden.
     */
    final ArrayList<ArticalSubTypeItemsEntity> row2Items = new ArrayList<ArticalSubTypeItemsEntity>();

    // 当前选中的类型id
    long currentTypeId = Long.MIN_VALUE;

    /**
     * The entity is attached only when non-null; onCreate adds it after the defaults only when
     * nothing was stored locally.
     */
    public static void start(Context context, long typeId, ArticalSubTypeItemsEntity entity) {
        Intent intent = new Intent(context, NewestVideosActivity.class);
        intent.putExtra(EXTRA_VIDEO_TYPE_ID, typeId);
        if (entity != null) {
            intent.putExtra(EXTRA_VIDEO_TYPE_ENTITY, entity);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        context = this;

        setTitleText("最新视频");
        addIconButtonWithPadding(R.drawable.ic_video_history_record, DensityUtil.dp2px(this, 5), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NewestVideosActivity.this, VideoPlayRecordsActivity.class));
            }
        });
        addIconButton(R.drawable.white_search_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RuleApiBridge.setVideoSearchOnly(true);
                Intent intent = new Intent(NewestVideosActivity.this, McResourceSearchActivity.class);
                intent.putExtra("baseTypeId", 10086);
                startActivity(intent);
            }
        });

        // The default of -1 matches the 全部 entry added by addDefaultTypes.
        long typeId = pendingTypeId = getIntent().getLongExtra(EXTRA_VIDEO_TYPE_ID, -1);
        ArticalSubTypeItemsEntity pendingEntity = (ArticalSubTypeItemsEntity) getIntent().getSerializableExtra(EXTRA_VIDEO_TYPE_ENTITY);

        //从本地恢复视频分类，如果没有则需要添加默认的"全部"和"推荐"
        restoreTypes();
        // Without stored types, the list is the two defaults plus the launching entity if one was
        // given, so the requested type can be selected before the server answers.
        if (typeList == null || typeList.isEmpty()) {
            addDefaultTypes();
            if (pendingEntity != null) {
                addType(pendingEntity);
            }
        }
        typeGrid = (GridView) findViewById(R.id.types_grid_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // ---- row1 + row2 网格 ----
        buildRow1();
        // Must run after typeGrid is found, because the second grid is inserted into typeGrid's
        // parent.
        buildRow2Grid();

        // 从服务器拉视频分类
        ApiClient.getArticleApi().loadSubTypes("68", new ApiCallback2<ArticalSubTypeItems>() {
            // Reports the call as canceled once the activity is finishing.
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ArticalSubTypeItems result) {
                if (context == null) return;
                // Replaces the local types only when the server list differs; see onTypesLoaded.
                onTypesLoaded(result);
            }

            @Override
            public void onApiFailure(int errorResultCode, String message) {
                // On failure the restored or default types stay in place.
                if (context == null) return;
            }
        });

        //视频分类的gridview，row1
        typeGrid.setAdapter(typeAdapter);
        // Single choice mode lets selectType mark the current row1 tab with setItemChecked, and
        // lets onTypesLoaded read it back with getCheckedItemPosition.
        typeGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries with a null id are ignored, and any exception from the click path is
                // swallowed.
                try {
                    ArticalSubTypeItemsEntity entity = row1Items.get(position);
                    StatisticsUtil.onEvent(NewestVideosActivity.this, "click_classified_tab|" + entity.getId(), "");
                    if (entity.getId() != null) {
                        selectType(entity.getId());
                    }
                } catch (Throwable ignored) {
                }
            }
        });

        //视频内容的viewpager，一个类型一页
        setupPager();

        if (typeList.isEmpty()) return;
        // typeId may not be in typeList yet; selectType then does nothing and pendingTypeId stays
        // set for onTypesLoaded.
        selectType(typeId);
    }

    /** 构建 row1 */
    void buildRow1() {
        row1Items.clear();

        for (int i = 0; i < typeList.size(); i++) {
            ArticalSubTypeItemsEntity e = typeList.get(i);
            Integer id = e.getId();
            Integer parentId = e.getParentId();

            if (id == null) continue;  // id<=0（全部、推荐）也放到row1
            // Example: 全部 (-1) and 推荐 (0) always pass; id 5 with parentId 10 passes; id 7 with
            // parentId 5 is skipped here and appears in row2 under 5.
            if (id > 0 && !(parentId != null && parentId == 10)) continue;

            row1Items.add(e);
        }

        // typeAdapter is a field initializer, so it already exists when onCreate calls this before
        // setting the adapter on the grid.
        if (typeAdapter != null) typeAdapter.notifyDataSetChanged();
    }

    /** 构建 row2 */
    void buildRow2Grid() {
        try {
            // getItemId returns the position, unlike the row1 adapter; either way, clicks read
            // row2Items by position.
            subTypeAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return row2Items.size();
                }
                @Override
                public Object getItem(int position) {
                    return null;
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(NewestVideosActivity.this)
                                .inflate(R.layout.item_grid_video_type, parent, false);
                    }
                    TextView text = (TextView) convertView.findViewById(R.id.txt_type_name);
                    text.setText(row2Items.get(position).getName());
                    return convertView;
                }
            };

            // Five stretched columns with no spacing; the 36dp single-row height given below is
            // replaced by showSubTypes with one 36dp step per row.
            subTypeGrid = new GridView(this);
            subTypeGrid.setNumColumns(5);
            subTypeGrid.setHorizontalSpacing(0);
            subTypeGrid.setVerticalSpacing(0);
            subTypeGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            subTypeGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            subTypeGrid.setBackgroundResource(R.drawable.video_type_list_bg);
            subTypeGrid.setVisibility(View.GONE);
            subTypeGrid.setAdapter(subTypeAdapter);
            subTypeGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            subTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ArticalSubTypeItemsEntity entity = row2Items.get(position);
                        StatisticsUtil.onEvent(NewestVideosActivity.this, "click_classified_subtab|" + entity.getId(), "");
                        if (entity.getId() != null) {
                            selectType(entity.getId());
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            // Inserted as child 1 of typeGrid's parent; if typeGrid has no parent, the grid is
            // built but not added to any layout.
            ViewGroup typeParent = (ViewGroup) typeGrid.getParent();
            if (typeParent != null) {
                int h = DensityUtil.dp2px(this, 36);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                typeParent.addView(subTypeGrid, 1, lp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** 显示指定 row1 的 row2 */
    void showSubTypes(long parentId) {
        row2Items.clear();

        // Only positive parent ids have children; for the default entries (-1, 0), row2 stays
        // empty and the grid is hidden.
        if (parentId > 0) {
            for (int i = 0; i < typeList.size(); i++) {
                ArticalSubTypeItemsEntity e = typeList.get(i);

                Integer pid = e.getParentId();
                // Collects every entry whose parentId equals this id, in typeList order.
                if (pid != null && pid == parentId) {
                    row2Items.add(e);
                }
            }
        }

        if (subTypeGrid == null) return;

        // 没有row2，隐藏 subTypeGrid
        if (row2Items.isEmpty()) {
            subTypeGrid.setVisibility(View.GONE);
            return;
        }

        // 每行 5 列，每行高 36dp
        int rows = (row2Items.size() + 4) / 5;

        // Ceiling of size over five: for example, 7 children give (7 + 4) / 5 = 2 rows, so the
        // grid becomes 72dp tall.
        ViewGroup.LayoutParams lp = subTypeGrid.getLayoutParams();
        if (lp != null) {
            lp.height = DensityUtil.dp2px(this, rows * 36);
            subTypeGrid.setLayoutParams(lp);
        }

        // 显示 row2，并刷新 row2
        subTypeGrid.setVisibility(View.VISIBLE);
        // Drops the previous row2 check; selectType re-checks the matching child after this
        // returns.
        subTypeGrid.clearChoices();
        subTypeAdapter.notifyDataSetChanged();
    }

    void setupPager() {
        // Creates an empty PageState for every current type, keyed by idAt, so entries without an
        // id share the -999 key.
        for (int i = 0; i < typeList.size(); i++) {
            pageStates.put(idAt(i), new PageState());
        }

        pagerAdapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return typeList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ListView lv = createPageView(position);
                lv.setAdapter(createAdapter(position));
                // The ListView itself is the page's key object, and isViewFromObject compares it
                // by identity.
                container.addView(lv);
                return lv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes go through selectType so that both tab rows follow the pager.
                selectType(idAt(position));
            }
        });
    }

    ListView createPageView(final int position) {
        // pageId is fixed when the page is built and the click handler uses it, while onScroll
        // recomputes the id from the position on each call.
        final long pageId = idAt(position);
        ListView lv = new ListView(this);
        int padding = DensityUtil.dp2px(this, 14);
        lv.setPadding(padding, 0, padding, 0);
        lv.setDivider(new ColorDrawable(Color.parseColor("#fedda9")));
        lv.setDividerHeight(1);
        lv.setVerticalScrollBarEnabled(false);
        // The tag lets loadPage find this list with findViewWithTag(pageId) and refresh its
        // adapter when results arrive.
        lv.setTag(new Long(pageId));
        lv.setAdapter(createAdapter(position));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int clickPos, long id) {
                try {
                    PageState ps = pageStates.get(pageId);
                    // clickPos indexes the page's video list directly; exceptions from a missing
                    // state or an out-of-range position are swallowed.
                    openVideo(ps.videos.get(clickPos));
                } catch (Throwable e) {
                }
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                PageState ps = pageStates.get(idAt(position));
                if (ps == null) return;
                // True when the last row is visible and also on an empty list (0 + 0 == 0), so
                // this both fetches the first batch and pages further; the loading and noMore
                // flags in loadPage stop repeat requests from repeated scroll callbacks.
                if (firstVisibleItem + visibleItemCount == ps.videos.size()) {
                    loadPage(position);
                }
            }
        });
        return lv;
    }

    VideoSimpleAdapter createAdapter(int position) {
        long pageId = idAt(position);
        // Creates the state on demand so the adapter is always given the state's videos list, the
        // same list that loadPage later appends to.
        if (!pageStates.containsKey(pageId)) {
            pageStates.put(pageId, new PageState());
        }
        return new VideoSimpleAdapter(-1L, pageStates.get(pageId).videos);
    }

    void addDefaultTypes() {
        ArticalSubTypeItemsEntity all = new ArticalSubTypeItemsEntity();
        // Ids -1 and 0 have no parentId, so buildRow1 keeps them in row1 and showSubTypes shows no
        // row2 for them; onTypesLoaded counts on exactly these two entries when comparing sizes.
        all.setId(-1);
        all.setName("全部");
        typeList.add(all);

        ArticalSubTypeItemsEntity recommended = new ArticalSubTypeItemsEntity();
        recommended.setId(0);
        recommended.setName("推荐");
        typeList.add(recommended);
    }

    void addType(ArticalSubTypeItemsEntity type) {
        typeList.add(type);
    }

    /**
     * 接收来自网络上的视频类型数据
     * 和本地的类型id完全一致时不做更改
     */
    void onTypesLoaded(ArticalSubTypeItems videoTypes) {
        if (videoTypes == null) return;
        if (videoTypes.getItems() == null || videoTypes.getItems().isEmpty()) {
            return;
        }
        // 上面先校验异常数据
        // 判断是否和本地一样(判断的依据，看id是否在本地都能找到)
        boolean isItemsChange = false;
        // The local list includes the two defaults, so 10 server items match only a local list of
        // 12; the check then looks up each server id in the local list.
        if (videoTypes.getItems().size() + 2 == typeList.size()) {

            for (ArticalSubTypeItemsEntity item : videoTypes.getItems()) {
                boolean isTheSame = false;
                for (int i = 0; i < typeList.size(); i++) {
                    ArticalSubTypeItemsEntity local = typeList.get(i);
                    if (sameId(local, item)) {
                        isTheSame = true;
                        break;
                    }
                }
                if (!isTheSame) {
                    isItemsChange = true;
                    break;
                }
            }
        } else {
            isItemsChange = true;
        }

        // 如果不同就处理更新
        if (isItemsChange) {

            // 记住之前选中的 row1 id
            int oldRow1Pos = typeGrid.getCheckedItemPosition();
            // Id of the checked row1 tab, or -1 if none, used as the fallback selection after the
            // list is rebuilt.
            long oldRow1Id = -1;
            if (oldRow1Pos >= 0 && oldRow1Pos < row1Items.size()) {
                ArticalSubTypeItemsEntity old = row1Items.get(oldRow1Pos);
                if (old.getId() != null) {
                    oldRow1Id = old.getId();
                }
            }
            // Rebuilt as the defaults followed by the server items in server order, which becomes
            // the new pager order.
            typeList.clear();
            addDefaultTypes();
            if (videoTypes.getItems() != null) {
                typeList.addAll(videoTypes.getItems());
            }

            // 确保页面状态存在
            for (int i = 0; i < typeList.size(); i++) {
                // Existing states are kept, so videos already loaded survive a refresh for ids
                // that remain.
                Integer it = typeList.get(i).getId();
                if (it != null) {
                    long id = it;
                    if (!pageStates.containsKey(id)) {
                        pageStates.put(id, new PageState());
                    }
                }
            }

            // Stored so that the next launch restores this list and the size and id check finds no
            // change.
            saveTypes();

            buildRow1();

            // 刷新 row1 与 pager
            typeAdapter.notifyDataSetInvalidated();
            // Because of POSITION_NONE, every page is recreated for the new order.
            pagerAdapter.notifyDataSetChanged();

            // 强制重新选择（防止 currentTypeId 卡住）
            currentTypeId = Long.MIN_VALUE;
            // currentTypeId was just reset so the same id is not skipped; a launch id that was not
            // found earlier gets another try, otherwise the previous row1 tab is reselected by id,
            // which may now sit at a different index.
            if (pendingTypeId >= 0) {
                selectType(pendingTypeId);
            } else {
                selectType(oldRow1Id);
            }
        }
    }

    /** 两个类型的 id 都不为空且相等 */
    private static boolean sameId(ArticalSubTypeItemsEntity first, ArticalSubTypeItemsEntity second) {
        Integer firstId = (first == null ? null : first.getId());
        Integer secondId = (second == null ? null : second.getId());
        // Compares int values, because == on two Integer objects would compare references.
        return firstId != null && secondId != null && firstId.intValue() == secondId.intValue();
    }

    /**
     * 某个位置的类型id
     */
    long idAt(int i) {
        // -999 marks an out-of-range index or a type without an id; callers use it as an ordinary
        // key, so such positions share one PageState.
        if (i < 0 || i >= typeList.size()) return -999;
        Integer it = typeList.get(i).getId();
        return (it != null ? it : -999);
    }

    void selectType(long typeId) {
        // Selecting the current id again does nothing, which also ends the chain started when
        // setCurrentItem fires onPageSelected.
        if (typeId == currentTypeId) return;
        int indexOfType = -1;
        // 在 typeList 中查找位置
        for (int i = 0; i < typeList.size(); i++) {
            Integer it = typeList.get(i).getId();
            if (it != null && typeId == it) {
                indexOfType = i;
                break;
            }
        }
        // Unknown ids are ignored and leave currentTypeId and pendingTypeId unchanged.
        if (indexOfType < 0) return;

        currentTypeId = typeId;
        pendingTypeId = -1;

        // ---- 计算 row1 的父类id ----
        Integer my_parentId = typeList.get(indexOfType).getParentId();
        // Example: type 7 with parentId 5 gives row1 id 5; type 5 with parentId 10 gives 5 itself;
        // 全部 has no parentId, so its parent counts as 0 and its row1 id is its own -1.
        long my_parentId_long = my_parentId == null ? 0 : my_parentId;
        // 本身是 row2 时（parentId>0 且不为10），取 parentId 作为 row1 的id；本身是 row1 时取自身id
        long row1_long = (my_parentId_long > 0 && my_parentId_long != 10) ? my_parentId_long : typeId;

        // ---- row1 选中 + 展开 row2 ----
        int idxRow1 = -1;
        for (int i = 0; i < row1Items.size(); i++) {
            Integer it = row1Items.get(i).getId();
            if (it != null && row1_long == it) {
                idxRow1 = i;
                break;
            }
        }
        // If the row1 parent is not in row1Items, both grids keep their old state and only the
        // pager moves.
        if (idxRow1 >= 0) {
            typeGrid.setItemChecked(idxRow1, true);
            // Scrolls row1 to the tab only when the selected type is itself a row1 entry.
            if (typeId == row1_long) {
                typeGrid.setSelection(idxRow1);
            }

            // 展开子类型
            showSubTypes(row1_long);

            // row2 选中状态
            if (subTypeGrid != null && !row2Items.isEmpty()) {
                // Checks the child matching typeId; when a row1 type is selected, no child matches
                // and none is checked.
                for (int i = 0; i < row2Items.size(); i++) {
                    Integer rowId = row2Items.get(i).getId();
                    if (rowId != null && typeId == rowId) {
                        subTypeGrid.setItemChecked(i, true);
                        break;
                    }
                }
            }
        }

        // If this moves the pager, onPageSelected calls back with the same id and stops at the
        // currentTypeId check.
        viewPager.setCurrentItem(indexOfType);
        // A fetch starts here only for an id without a PageState; ids already registered rely on
        // the list's onScroll to fetch their first batch.
        if (pageStates.containsKey(typeId)) return;
        loadPage(indexOfType);
    }

    void loadPage(int position) {
        final long pageId = idAt(position);
        if (!pageStates.containsKey(pageId)) {
            pageStates.put(pageId, new PageState());
        }
        final PageState ps = pageStates.get(pageId);
        if (ps.noMore || ps.loading) return;
        final ArrayList<VideoSimpleInfo> videos = ps.videos;
        // Batches of twelve: for example, 24 loaded videos request page 3 with the last video's id
        // as lastId, and an empty list sends page 1 with lastId 0.
        int page = (videos.size() / 12) + 1;
        long lastId = videos.isEmpty() ? 0 : videos.get(videos.size() - 1).id;
        // Set before the request so that scroll callbacks during the call return early.
        ps.loading = true;
        ApiClient.getVideoApi().loadTypeVideos(pageId, page, 12, lastId, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoSimpleInfo>> result) {
                if (context == null) return;
                ps.loading = false;
                ArrayList<VideoSimpleInfo> videos = ps.videos;
                // A null or empty batch ends paging for this type for the rest of the activity's
                // life.
                if (result.items == null || result.items.isEmpty()) {
                    ps.noMore = true;
                    return;
                }
                // The page is refreshed only if its ListView is found by its Long tag; a page that
                // is not built at the moment gets the same list later through createAdapter.
                videos.addAll(result.items);
                // find id
                int updateViewPos = -1;
                for (int i = 0; i < typeList.size(); i++) {
                    if (idAt(i) == pageId) {
                        updateViewPos = i;
                        break;
                    }
                }
                if (updateViewPos != -1) {
                    ListView lv = (ListView) viewPager.findViewWithTag(pageId);
                    if (lv != null) {
                        VideoSimpleAdapter sa = (VideoSimpleAdapter) lv.getAdapter();
                        sa.setItems(videos);
                        sa.notifyDataSetChanged();
                    }
                }
                // A batch of fewer than 12 is taken as the last one.
                if (result.items.size() < 12) {
                    ps.noMore = true;
                }
            }

            @Override
            public void onApiFailure(int errorResultCode, String message) {
                if (context == null) return;
                // Only the loading flag is reset, so the next scroll to the bottom retries.
                ps.loading = false;
            }
        });
    }

    /**
     * videoFlag is checked before topicFlag, so an item with both set opens as a video; ids are
     * narrowed to int for the two headline screens.
     */
    void openVideo(VideoSimpleInfo videoInfo) throws Throwable {
        //视频
        if (videoInfo.videoFlag != 0) {
            VideoDetailActivity.start(this, videoInfo.id);
            return;
        }

        //专题
        if (videoInfo.topicFlag == 1) {
            HeadlineNavigator.getInstance().openProject(
                    NewestVideosActivity.this,
                    videoInfo.title,
                    (int) videoInfo.id);
            return;
        }

        //资讯详情
        HeadlineNavigator.getInstance().openWebDetail(
                NewestVideosActivity.this,
                (int) videoInfo.id,
                videoInfo.title,
                videoInfo.coverImage,
                videoInfo.typeId);
    }

    void saveTypes() {
        Gson gson = new Gson();
        // The whole typeList, including the two defaults, is written as JSON.
        String value = gson.toJson(typeList);
        AppPreferences.VideoDefinitionPrefs.setVideoTypesList(this, value);
    }

    void restoreTypes() {
        Gson gson = new Gson();
        String typesJson = AppPreferences.VideoDefinitionPrefs.getVideoTypesList(this);
        ArrayList<ArticalSubTypeItemsEntity> localTypeList = gson.fromJson(typesJson,
                new TypeToken<ArrayList<ArticalSubTypeItemsEntity>>() {
                }.getType());

        // A null parse result leaves typeList as it was; at onCreate it is still empty, so
        // onCreate then adds the defaults.
        if (localTypeList != null) {
            typeList.clear();
            typeList.addAll(localTypeList);
        }
    }

    /**
     * Per-type paging state, shared by the page's adapter, its scroll listener and the callback in
     * loadPage.
     */
    static class PageState {
        final ArrayList<VideoSimpleInfo> videos = new ArrayList<VideoSimpleInfo>();   //一个页面的数据本地实体
        boolean loading = false;        //标记此页面的视频是否已在加载
        boolean noMore = false;         //没有更多数据了，已经到达最底部。
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes pending API callbacks return without touching views, and clears the search-only
        // flag set by the search button.
        context = null;
        RuleApiBridge.setVideoSearchOnly(false);
    }
}
