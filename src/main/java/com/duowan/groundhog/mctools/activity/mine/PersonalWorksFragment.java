/*
 * Shows a paged list of works in one of three modes: a workshop's works when workshopId is 0 or
 * more, the logged-in user's own works, or another user's works, each filtered by baseTypeId.
 * loadData picks the API call for the mode and passes this fragment as the callback, so results
 * arrive in onApiSuccess or onApiFailure. onApiSuccess flattens each returned group into the
 * shared items list as a String timestamp header followed by that group's summaries.
 * WorksListAdapter reads the same list and draws Strings as header text and summaries as work
 * rows. The 1-based page rises in onLoadMore, falls back on a failed later page, and is reset to 1
 * by onActivityResult for a full reload.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.duowan.groundhog.mctools.activity.community.TopicDetailActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.compat.ReadwUi;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.personalworkspace.PersonalWorksGroup;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;

public class PersonalWorksFragment extends ConnectLoadingFragment implements LoadMoreListview.OnLoadMoreListener,ApiCallback2<PersonalWorksListResult> {

    /**
     * Set in onActivityCreated, after any restored userId is in place; true only when userId
     * equals the logged-in id and a user is logged in. loadData uses it to choose loadMyWorks.
     */
    private boolean isSelf;
    /**
     * -1 means "not a workshop" because isWorkshop tests for 0 or more; only the workshop
     * constructor or a restored bundle changes it.
     */
    private long workshopId = -1;
    private long userId;
    private boolean isHomepage; //查看作者主页
    private Activity activity;
    private LoadMoreListview listView;
    private WorksListAdapter adapter;
    /**
     * Set by each successful response and true when that page held at least one work; onLoadMore
     * stops requesting once it is false.
     */
    private boolean hasMore;
    /**
     * Mixed list of String timestamps (section headers) and PersonalWorksSummary rows;
     * getItemViewType tells them apart only by instanceof String, so nothing else may be added.
     */
    private ArrayList<java.lang.Object> items = new ArrayList<java.lang.Object>();
    /**
     * 1-based page number sent with a fixed page size of 20.
     */
    private int page = 1;
    private int baseTypeId;

    public PersonalWorksFragment() {
    }

    /**
     * Workshop mode: workshopId is set, so loadData asks the workshop API whatever isSelf is.
     */
    public PersonalWorksFragment(long workshopId,int baseTypeId) {
        this.workshopId = workshopId;
        this.baseTypeId = baseTypeId;
    }
    /**
     * User mode: workshopId stays -1, so loadData chooses between the own-works and other-user
     * calls by isSelf.
     */
    public PersonalWorksFragment(boolean anIsHomepage,long userId,int baseTypeId) {
        this.userId = userId;
        this.baseTypeId = baseTypeId;
        this.isHomepage = anIsHomepage;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_works_tab_layout, container, false);
    }

    /**
     * Android re-creates fragments through the no-argument constructor, which leaves these fields
     * at their defaults, so they are read back from the keys written in onSaveInstanceState before
     * anything uses them.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            workshopId = savedInstanceState.getLong("workshopId");
            userId = savedInstanceState.getLong("userId");
            baseTypeId = savedInstanceState.getInt("baseTypeId");
            isHomepage = savedInstanceState.getBoolean("isHomepage");
        }
        activity = getActivity();
        isSelf = userId == ((MyApplication)activity.getApplication()).getLoginUserId() && ((MyApplication)activity.getApplication()).isLogin();
        listView = (LoadMoreListview) getView().findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        adapter = new WorksListAdapter();
        listView.setAdapter(adapter);
        // Colour 0 is fully transparent, so the loading and connect placeholders show whatever
        // lies behind this tab.
        getView().findViewById(R.id.loading).setBackgroundColor(0);
        getView().findViewById(R.id.connect).setBackgroundColor(0);
        // Retry after the offline placeholder: if the network is still down only a toast appears;
        // otherwise the placeholder gives way to the loading state and the current page is
        // requested.
        setConnectClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                    return;
                }
                hideConnect();
                showLoading();
                loadData();
            }
        });
        // Offline on first show: the connect placeholder stays up and nothing is requested until
        // the retry listener above runs.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showDefaultConnect();
            return;
        }
        showLoading();
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("workshopId", workshopId);
        outState.putLong("userId", userId);
        outState.putInt("baseTypeId", baseTypeId);
        outState.putBoolean("isHomepage", isHomepage);
        super.onSaveInstanceState(outState);
    }

    public boolean isWorkshop() {
        return workshopId >= 0;
    }

    @Override
    public void onLoadMore() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            listView.finishLoading();
            ToastUtil.showToastRes(activity.getApplicationContext(), R.string.connect_net);
            return;
        }
        if (hasMore) {
            // The page is advanced before the request; onApiFailure steps it back so a retry asks
            // for the same page again.
            page++;
            loadData();
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity, "没有更多了");
        }

    }

    /**
     * The mode is checked in a fixed order: workshop first, then own works, then another user.
     * Each call asks for 20 items of page and reports back to this fragment.
     */
    public void loadData() {
        if (isWorkshop()) {
            ApiClient.getWorkshopApi().loadWorkshopWorks(workshopId, baseTypeId, page, 20, this);
        } else if (isSelf) {
            ApiClient.getPersonalWorksApi().loadMyWorks(baseTypeId, page, 20, this);
        } else {
            ApiClient.getPersonalWorksApi().loadUserWorks(userId, baseTypeId, page, 20, this);
        }
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    @Override
    public void onApiSuccess(PersonalWorksListResult result) {
        if (isAdded()) {
            if (page == 1)
                items.clear();
            int totalCount = 0;
            if (result != null && result.items != null && result.items.size() > 0) {
                for (PersonalWorksGroup group : result.items) {
                    if (StringUtil.isBlank(group.timestamp) || group.dataItems == null || group.dataItems.size() <= 0)
                        continue;
                    items.add(group.timestamp);
                    items.addAll(group.dataItems);
                    totalCount += group.dataItems.size();
                }
            }
            // Paging is not judged against the page size of 20: a page of 5 works still leaves
            // hasMore true, and only a following page with 0 works turns it off.
            hasMore = totalCount > 0;
            listView.finishLoading();
            adapter.notifyDataSetChanged();
            hideLoading();
        }
    }

    @Override
    public void onApiFailure(int errCode, String errMsg) {
        if (page > 1)
            page--;
        if (isAdded()) {
            hideLoading();
            listView.finishLoading();
            ToastUtil.showToast(activity, errMsg);
        }
    }

    private class WorksListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public java.lang.Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return (items.get(position) instanceof String) ? 0 : 1;

        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                int type = getItemViewType(i);
                if (type == 0) {//显示时间
                    TextView theTimeStampView = null;
                    // Only a recycled TextView can be reused as a header; anything else leads to a
                    // newly styled one.
                    if (view instanceof TextView) {
                        theTimeStampView = (TextView) view;
                    }
                    if (theTimeStampView == null) {
                        theTimeStampView = new TextView(activity);
                        theTimeStampView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        theTimeStampView.setTextColor(0xffc3b294);
                        theTimeStampView.setPadding(DensityUtil.dipToPx(activity, 16), DensityUtil.dipToPx(activity, 10), DensityUtil.dipToPx(activity, 16), 0);

                    }
                    // Headers never respond to clicks.
                    theTimeStampView.setOnClickListener(null);
                    theTimeStampView.setText((String) items.get(i));
                    return theTimeStampView;
                }
                View rowView = null;
                WorkViewHolder viewHolder = null;
                // A recycled view is reused only when its tag holds a WorkViewHolder, which is set
                // only on inflated work rows.
                if (view != null && view.getTag() != null && view.getTag() instanceof WorkViewHolder) {
                    viewHolder = (WorkViewHolder) view.getTag();
                    rowView = view;
                }
                if (rowView == null) {
                    rowView = LayoutInflater.from(activity).inflate(R.layout.personal_works_item, null);
                    viewHolder = new WorkViewHolder();
                    viewHolder.coverImage = (ImageView) rowView.findViewById(R.id.cover_image);
                    viewHolder.cornerIcon = (ImageView) rowView.findViewById(R.id.corner_icon);
                    viewHolder.version = (TextView) rowView.findViewById(R.id.version);
                    viewHolder.label = (TextView) rowView.findViewById(R.id.label);
                    viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                    viewHolder.type = (TextView) rowView.findViewById(R.id.type);
                    viewHolder.downloadNumber = (TextView) rowView.findViewById(R.id.download_number);
                    viewHolder.commend = (TextView) rowView.findViewById(R.id.commend);
                    rowView.setTag(viewHolder);
                }
                // The cast holds because onApiSuccess only ever adds timestamps, which are type 0,
                // and summaries to items.
                final PersonalWorksSummary personalWorksSummary = (PersonalWorksSummary) items.get(i);
                if (personalWorksSummary != null) {
                    RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) viewHolder.coverImage.getLayoutParams();
                    // Skin covers are drawn as a 70x70dp square; every other type uses 110x65dp.
                    // The size is set on every bind because recycled rows keep the previous item's
                    // params.
                    if (personalWorksSummary.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                        logoLayoutParams.width = DensityUtil.dipToPx(activity, 70);
                        logoLayoutParams.height = DensityUtil.dipToPx(activity, 70);
                    } else {
                        logoLayoutParams.width = DensityUtil.dipToPx(activity, 110);
                        logoLayoutParams.height = DensityUtil.dipToPx(activity, 65);
                    }
                    viewHolder.coverImage.setLayoutParams(logoLayoutParams);

                    if (!StringUtil.isBlank(personalWorksSummary.coverImage)) {
                        // The width just chosen is passed to the loader as the target width; a
                        // blank cover clears the drawable so a recycled row does not show the old
                        // image.
                        ImageLoader.displayImage(activity, ImageLoader.getImageUrl(personalWorksSummary.coverImage), viewHolder.coverImage, logoLayoutParams.width, 0, true);
                    } else {
                        viewHolder.coverImage.setImageDrawable(null);
                    }
                    // A skin whose ext1 equals "1" shows a fixed green label in the version slot;
                    // every other item lets ResourceCache fill the slot from its versions.
                    if (personalWorksSummary.baseTypeId == McResourceBaseTypeEnums.Skin.getCode() && personalWorksSummary.ext1 != null && personalWorksSummary.ext1.equals("1")) {
                        viewHolder.version.setBackgroundColor(getResources().getColor(R.color.green));
                        viewHolder.version.setText("双层");
                        viewHolder.version.setVisibility(View.VISIBLE);
                    } else {
                        ResourceCache.showVersions(personalWorksSummary.versions, personalWorksSummary.baseTypeId, viewHolder.version);
                    }
                    // Only textures show the definitions label; it is hidden for other types
                    // because holders are shared between types.
                    if (personalWorksSummary.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
                        ResourceCache.showDefinitions(personalWorksSummary.definitions, viewHolder.label);
                    } else {
                        viewHolder.label.setVisibility(View.GONE);
                    }
                    // The corner badge appears only when markLabel exists and has a non-blank
                    // attributeIcon.
                    if(personalWorksSummary.markLabel == null || StringUtil.isBlank(personalWorksSummary.markLabel.attributeIcon)){
                        viewHolder.cornerIcon.setVisibility(View.GONE);
                    }else{
                        viewHolder.cornerIcon.setVisibility(View.VISIBLE);
                        ImageLoader.displayIcon(activity, ImageLoader.getImageUrl(personalWorksSummary.markLabel.attributeIcon), viewHolder.cornerIcon, true);
                    }
                    viewHolder.title.setText(personalWorksSummary.title);
                    viewHolder.type.setText(personalWorksSummary.typeName);
                    // recommend == 1 wins over collect, so an item that is both shows only the
                    // recommend badge; with neither, any badge left from a recycled row is
                    // cleared.
                    if (personalWorksSummary.recommend == 1) {
                        viewHolder.type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.official_recommend, 0, 0, 0);
                    } else if (personalWorksSummary.collect) {
                        viewHolder.type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.official_contribute, 0, 0, 0);
                    } else {
                        viewHolder.type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    // A missing statDl gives empty text. encryptType 2 makes the count INVISIBLE
                    // rather than GONE, so the row keeps its layout space.
                    viewHolder.downloadNumber.setText(personalWorksSummary.statDl == null ? "" : GameUtils.formatDownloadCount(personalWorksSummary.statDl.getTotalCount()));
                    viewHolder.downloadNumber.setVisibility(personalWorksSummary.encryptType == 2 ? View.INVISIBLE : View.VISIBLE);
                    viewHolder.commend.setText(personalWorksSummary.briefDesc);
                    // A new listener on every bind captures this row's summary, so reused views
                    // never open the previous item.
                    rowView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The analytics event depends on the mode; workshop is checked before
                            // homepage, and the rest counts as the user's own list.
                            if (isWorkshop()) {
                                StatisticsUtil.onEvent(activity, "workshop_homepage_work_to_detail", null);
                            } else if (isHomepage) {
                                StatisticsUtil.onEvent(activity, "homepage_work_to_detail", null);
                            } else {
                                StatisticsUtil.onEvent(activity, "mywork_to_detail", null);
                            }
                            openWorkDetail(personalWorksSummary);
                        }
                    });
                    rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The edit menu appears only outside workshop and homepage modes, and
                            // never for encryptType 99 entries, which openWorkDetail treats as
                            // posts. Returning false leaves other long presses unhandled.
                            if (!isWorkshop() && !isHomepage && personalWorksSummary.encryptType != 99) {
                                try {
                                    // Errors from building or showing the dialog are swallowed,
                                    // and the long press still counts as handled.
                                    new AlertDialog.Builder(activity).setTitle(personalWorksSummary.title)
                                            .setItems(new String[]{"编辑内容"}, new DialogInterface.OnClickListener() {

                                                // 用户选择不同条目触发的操作
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ReadwUi.openEditContent(activity, personalWorksSummary.id,
                                                            personalWorksSummary.baseTypeId);

                                                }

                                            }).setNegativeButton("取消", null).show();
                                } catch (Throwable e) {
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
                return rowView;
            } catch (Throwable e) {
                try {
                    Log.e("READW", "作品列表行异常: " + e, e);
                } catch (Throwable ee) {
                }
                // Fallback when binding failed and no recycled view was passed in; a plain View is
                // used if even a TextView cannot be built.
                if (view == null) {
                    try {
                        view = new TextView(activity);
                    } catch (Throwable e1) {
                        view = new View(activity);
                    }
                }
            }
            return view;
        }
    }

    private class WorkViewHolder {
        private TextView commend;
        private ImageView coverImage;
        private ImageView cornerIcon;
        private TextView title;
        private TextView version;
        private TextView downloadNumber;
        private TextView label;
        private TextView type;
    }

    /**
     * encryptType 99 entries are posts: they open TopicDetailActivity with the id as a String and
     * forum id 0. Other entries log a type-specific event, using the workshop or personal name,
     * and start the resource detail screen from this fragment, so its result returns to
     * onActivityResult.
     */
    public void openWorkDetail(PersonalWorksSummary summary) {
        if (summary.encryptType == 99) {//帖子
            Intent intent = new Intent(activity, TopicDetailActivity.class);
            intent.putExtra("postId", String.valueOf(summary.id));
            intent.putExtra("forumId", 0L);
            activity.startActivity(intent);
            return;
        }
        if (summary.baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
            StatisticsUtil.onEvent(activity, isWorkshop() ? "workshop_res_detail_map" : "personal_map_detail", null);
        } else if (summary.baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
            StatisticsUtil.onEvent(activity, isWorkshop() ? "workshop_res_detail_mod" : "personal_mod_detail", null);
        } else if (summary.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
            StatisticsUtil.onEvent(activity, isWorkshop() ? "workshop_res_detail_texture" : "personal_texture_detail", null);
        } else if (summary.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
            StatisticsUtil.onEvent(activity, isWorkshop() ? "workshop_res_detail_skin" : "personal_skin_detail", null);
        }
        ResourceDetailActivity.startDetailFromFragment(this, summary.baseTypeId, summary.id, summary.resourcesId);
    }

    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 100 and RESULT_OK reloads from page 1, and onApiSuccess then
        // replaces the items. When offline nothing happens and the current list stays.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {//更新列表
            if (NetToolUtil.isNetworkAvailable(activity)) {
                showLoading();
                page = 1;
                loadData();
            }
        }
    }

    /**
     * Null until onActivityCreated has run.
     */
    public ListView getListView() {
        return listView;
    }
}
