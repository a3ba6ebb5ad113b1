/*
 * Shows the user's contribution records in two lists on one screen, switched by a radio group: a
 * state list of resources and a theme list, each paged from ApiClient and drawn by its own inner
 * adapter. reloadCurrentTab resets the checked tab's page counter to 1 and starts a load. Each
 * reply moves the counter on from the page it asked for, clears the rows when that page was 1 and
 * appends otherwise, then updates the shared no-record view and notifies the adapter. Scrolling to
 * the end of either list asks for the next page while that list's has-more flag is set. onResume
 * and a visible hint both reload the checked tab and ask again whether the tab group should show.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeThemeDataItem;
import com.selbezo.model.entity.personalworkspace.ContributeNewStateListResult;
import com.selbezo.model.entity.personalworkspace.ContributeStateDetailItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeThemeStateListResult;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list's load-more callback for the state list only; the theme list gets its own
 * anonymous listener in onActivityCreated with the same branches.
 */
public class ContributeStateListFragment extends BaseLoadingFragment implements LoadMoreListview.OnLoadMoreListener {
    /**
     * Host activity, cast in onActivityCreated and used as the Context for inflating rows, toasts
     * and intents; it stays null until that method runs.
     */
    private MyContributeActivity activity;
    private View noRecordView;
    private LoadMoreListview stateList;
    private StateAdapter stateAdapter;
    /**
     * Backing rows for StateAdapter; loadStateList clears it on a page-1 reply and appends to it
     * on later pages.
     */
    private List<ContributeStateDetailItem> stateItems = new ArrayList<ContributeStateDetailItem>();

    private LoadMoreListview themeList;
    private ThemeAdapter themeAdapter;
    /**
     * Backing rows for ThemeAdapter, filled by loadThemeList under the same page-1 rule as
     * stateItems.
     */
    private List<ContributeThemeDataItem> themeItems = new ArrayList<ContributeThemeDataItem>();
    /**
     * Next state page to request, starting at 1; reloadCurrentTab resets it to 1, and a reply
     * whose item list is present sets it to one past the page that was asked for.
     */
    private int statePage = 1;
    private RadioGroup tabGroup;
    /**
     * Set from the last state reply: true when it held at least one item, false when it held none
     * or no list. While false, load-more shows a no-more-data toast instead of requesting.
     */
    private boolean hasMoreState;
    /**
     * True only when the last non-null theme reply had hasPage equal to 1; it gates the theme
     * list's load-more the same way hasMoreState gates the state list.
     */
    private boolean hasMoreTheme;
    /**
     * Next theme page to request; like statePage it starts at 1 and only a reply moves it forward.
     */
    private int themePage = 1;

    /**
     * Colors a two-step indicator: the first argument gets #80c269 and the second #ddc4a2, so
     * callers pass the step to mark first.
     */
    private void setTwoTabColors(TextView defaul, TextView pressed) {
        defaul.setTextColor(Color.parseColor("#80c269"));
        pressed.setTextColor(Color.parseColor("#ddc4a2"));
    }

    /**
     * Four-label form of the same rule: only the first argument gets #80c269 and the other three
     * get #ddc4a2. Example: setFourTabColors(tvResult, tvReview, tvSuccess, tvPre) marks only the
     * result label.
     */
    private void setFourTabColors(TextView defaul, TextView pressed, TextView pressed2, TextView pressed3) {
        defaul.setTextColor(Color.parseColor("#80c269"));
        pressed.setTextColor(Color.parseColor("#ddc4a2"));
        pressed2.setTextColor(Color.parseColor("#ddc4a2"));
        pressed3.setTextColor(Color.parseColor("#ddc4a2"));
    }

    /**
     * Restarts only the checked tab from page 1 when a network is available, or shows the
     * connection view otherwise. The other tab keeps its page counter and rows.
     */
    private void reloadCurrentTab() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            // Hides the connection view first, so it does not stay shown after an earlier offline
            // attempt made it visible.
            getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
            showLoading();
            // Any checked id other than btn_contribute, including -1 when no button is checked,
            // loads the theme list.
            if (tabGroup.getCheckedRadioButtonId() == R.id.btn_contribute) {
                statePage = 1;
                loadStateList();
            } else {
                themePage = 1;
                loadThemeList();
            }
        } else {
            // Offline, no request is made and showLoading is not called, so the page counters and
            // rows stay as they were.
            showConnectNetToast();
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the page held in statePage. The reply moves statePage forward, not this call, so a
     * failed request leaves it unchanged and the same page is asked for again next time.
     */
    private void loadStateList() {
        // The page is copied before the async call so the reply works from the page it actually
        // asked for.
        final int requestedPage = statePage;
        ApiClient.getInstance().getContributeStateList(requestedPage, new ApiCallback2<ContributeNewStateListResult>() {
            @Override
            public void onFailure(int code, String msg) {
                // A reply that arrives after the fragment is detached touches no views or state.
                if (!isAdded()) {
                    return;
                }

                // Ends both the loading shown by reloadCurrentTab and the list's load-more state,
                // since either path can have started this request.
                hideLoading();
                stateList.finishLoading();
                ToastUtil.showToast(activity, msg);
            }

            @Override
            public void onSuccess(ContributeNewStateListResult result) {
                if (!isAdded()) {
                    return;
                }

                hideLoading();
                stateList.finishLoading();
                // A null result ends the loading but leaves rows, flags, page and the no-record
                // view untouched.
                if (result != null) {
                    if (result.items != null) {
                        // An empty page is read as the end of the data. Example: page 3 returns 0
                        // items, so hasMoreState becomes false and the next scroll to the end
                        // toasts instead of asking for page 4.
                        if (result.items.size() > 0) {
                            hasMoreState = true;
                        } else {
                            hasMoreState = false;
                        }
                        // Example: a reply for page 2 sets statePage to 3, whatever statePage held
                        // while the request was in flight.
                        statePage = requestedPage + 1;
                        // A reply for page 1 is a fresh load from reloadCurrentTab, so the old
                        // rows are replaced instead of appended. Example: 15 rows are shown, a
                        // reload sets statePage to 1, the reply for page 1 raises it to 2, and the
                        // 15 rows are cleared before the new ones are added.
                        if (requestedPage == 1) {
                            stateItems.clear();
                        }
                        stateItems.addAll(result.items);
                    } else {
                        // A reply with no item list stops paging but keeps statePage and the rows
                        // already shown.
                        hasMoreState = false;
                    }

                    // noRecordView is shared with the theme list, so whichever reply arrives last
                    // sets its visibility.
                    if (stateItems.size() == 0) {
                        noRecordView.setVisibility(View.VISIBLE);
                    } else {
                        noRecordView.setVisibility(View.GONE);
                    }
                    stateAdapter.notifyDataSetChanged();
                }
            }

            // Reports the request as cancelled once the fragment is no longer added; the callbacks
            // above also check the same condition themselves.
            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * Asks for theme page 1 only to decide whether the tab group shows. The reply is not stored,
     * so themeItems, themePage and the theme list are left alone.
     */
    public void loadTabVisibility() {
        ApiClient.getInstance().getContributeThemeStateList(1, new ApiCallback2<ContributeThemeStateListResult>() {
            @Override
            public void onFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }

                // On failure the tab group keeps whatever visibility it had.
                ToastUtil.showToast(activity, msg);
            }

            @Override
            public void onSuccess(ContributeThemeStateListResult result) {
                if (!isAdded()) {
                    return;
                }

                // Shows the tabs when at least one theme item exists; a null result, a missing
                // list or an empty list hides them.
                if (result != null && result.dataItems != null && result.dataItems.size() > 0) {
                    tabGroup.setVisibility(View.VISIBLE);
                } else {
                    tabGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * Wires both lists, the tab group and the retry button. Every lookup goes through getView, so
     * this depends on onCreateView having returned the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast means this fragment must be hosted by MyContributeActivity; any other host
        // throws ClassCastException here.
        activity = (MyContributeActivity) getActivity();
        noRecordView = getView().findViewById(R.id.no_record);
        // The listeners below reach fields both through this reference and directly through the
        // enclosing instance; both point at the same fragment.
        final ContributeStateListFragment fragment = this;
        stateList = (LoadMoreListview) getView().findViewById(R.id.map_list);
        stateAdapter = new StateAdapter();
        stateList.setAdapter(stateAdapter);
        stateList.setOnLoadMoreListener(this);
        stateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewP, int position, long id) {
                // Positions at or past the end of stateItems start nothing, so only real rows open
                // the detail screen.
                if (fragment.stateItems.size() > position) {
                    Intent intent = new Intent(fragment.activity, PublishDetailsActivity.class);
                    // id and resourceId are sent as strings, while baseTypeId is put with its own
                    // type.
                    intent.putExtra("id", String.valueOf(stateItems.get(position).id));
                    intent.putExtra("resourceId", String.valueOf(stateItems.get(position).resourceId));
                    intent.putExtra("baseTypeId", stateItems.get(position).baseTypeId);
                    fragment.activity.startActivity(intent);
                }
            }
        });

        themeList = (LoadMoreListview) getView().findViewById(R.id.theme_list);
        themeAdapter = new ThemeAdapter();
        themeList.setAdapter(themeAdapter);
        // Theme list load-more: the same branches as onLoadMore for the state list, but it uses
        // hasMoreTheme and loadThemeList.
        themeList.setOnLoadMoreListener(new LoadMoreListview.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(fragment.activity)) {
                    if (fragment.hasMoreTheme) {
                        loadThemeList();
                    } else {
                        // finishLoading is called on every branch that starts no request; when a
                        // request does start, its callbacks end the loading.
                        themeList.finishLoading();
                        ToastUtil.showToast(fragment.activity, getResources().getString(R.string.contribute_no_more_data));
                    }
                } else {
                    themeList.finishLoading();
                    ToastUtil.showToast(fragment.activity, getResources().getString(R.string.connect_net));
                }
            }
        });
        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same bounds check as the state list. The theme detail screen gets isTheme set to
                // true, the theme name, the id as a string resourceId, the base type and the
                // auditing position.
                if (themeItems.size() > position) {
                    Intent intent = new Intent(activity, ActivityDetailsActivity.class);
                    intent.putExtra("isTheme", true);
                    intent.putExtra("themeName", themeItems.get(position).themeName);
                    intent.putExtra("resourceId", String.valueOf(themeItems.get(position).getId()));
                    intent.putExtra("baseTypeId", themeItems.get(position).getBaseTypeId());
                    intent.putExtra("auditingPos", themeItems.get(position).getAuditingPos());
                    activity.startActivity(intent);
                }
            }
        });

        // tabGroup is assigned after both lists; setUserVisibleHint treats it being non-null as
        // the sign that this method has run.
        tabGroup = (RadioGroup) getView().findViewById(R.id.tab_group);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs swaps which list is visible; INVISIBLE keeps the hidden list's
                // space in the layout.
                if (checkedId == R.id.btn_contribute) {
                    stateList.setVisibility(View.VISIBLE);
                    themeList.setVisibility(View.INVISIBLE);
                    // A tab with no rows yet is loaded from page 1. A tab that has rows is shown
                    // as it is, and the shared no-record view is hidden, since the other tab may
                    // have left it shown.
                    if (stateItems.size() == 0) {
                        reloadCurrentTab();
                    } else {
                        noRecordView.setVisibility(View.GONE);
                    }
                } else {
                    stateList.setVisibility(View.INVISIBLE);
                    themeList.setVisibility(View.VISIBLE);
                    if (themeItems.size() == 0) {
                        reloadCurrentTab();
                    } else {
                        noRecordView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The retry button reloads whichever tab is checked and checks the network again first.
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadCurrentTab();
            }
        });
    }

    /**
     * Returns the layout in which onActivityCreated later finds the lists, tab group, no-record
     * view, connection view and retry button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contribute_state_list_fragment, null);
    }

    /**
     * State list load-more: asks for statePage only while hasMoreState is set and a network is
     * available. Otherwise it ends the list's loading and explains why with a toast.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMoreState) {
                loadStateList();
            } else {
                stateList.finishLoading();
                ToastUtil.showToast(activity, getResources().getString(R.string.contribute_no_more_data));
            }
        } else {
            stateList.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    /**
     * Requests themePage and follows the same reply rules as loadStateList, except that the
     * has-more flag comes from result.hasPage and themePage moves on whenever the result is
     * non-null, even if its data list is null.
     */
    public void loadThemeList() {
        final int requestedPage = themePage;
        ApiClient.getInstance().getContributeThemeStateList(requestedPage, new ApiCallback2<ContributeThemeStateListResult>() {
            @Override
            public void onFailure(int code, String msg) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                themeList.finishLoading();
                ToastUtil.showToast(activity, msg);
            }

            @Override
            public void onSuccess(ContributeThemeStateListResult result) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                themeList.finishLoading();
                if (result != null) {
                    // Example: hasPage 1 keeps paging on; 0 or any other value stops it.
                    hasMoreTheme = result.hasPage == 1;
                    themePage = requestedPage + 1;
                    // Same rule as the state list: a reply for page 1 drops the earlier rows.
                    if (requestedPage == 1) {
                        themeItems.clear();
                    }
                    // A null data list adds nothing, but on page 1 the old rows have already been
                    // cleared, so the no-record view then shows.
                    if (result.dataItems != null) {
                        themeItems.addAll(result.dataItems);
                    }
                    if (themeItems.size() == 0) {
                        noRecordView.setVisibility(View.VISIBLE);
                    } else {
                        noRecordView.setVisibility(View.GONE);
                    }
                    themeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the checked tab from page 1 and asks again about the tab group, so
        // both lists and the tabs are refreshed whenever the fragment resumes.
        reloadCurrentTab();
        loadTabVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs an entry event each time the fragment becomes visible to the user. The hint can
        // arrive before onActivityCreated, so reloading waits until tabGroup exists.
        if (isVisibleToUser) {
            StatisticsUtil.onEvent((Context) activity, "contribute_state_enter", (String) null);
            if (tabGroup != null) {
                reloadCurrentTab();
                loadTabVisibility();
            }
        }
    }

    /**
     * Renders stateItems. Each row has a type label, a title, an official flag and one of two step
     * indicators: a four-step one for official items other than scripts and textures, and a
     * two-step one for the rest.
     */
    class StateAdapter extends BaseAdapter {
        /**
         * Returns the element at position; only a null element makes getView draw the placeholder
         * row.
         */
        public ContributeStateDetailItem getStateItem(int position) {
            return stateItems == null ? null : stateItems.get(position);
        }

        @Override
        public int getCount() {
            return stateItems == null ? 0 : stateItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getStateItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when a page-1 reply replaces the rows.
            return position;
        }

        /**
         * Caches a row's views so a recycled row skips findViewById; getView stores it in the
         * row's tag.
         */
        class ViewHolder {
            TextView typeText;
            TextView titleText;
            TextView officialFlag;

            ImageView preIcon;
            ImageView successIcon;
            ImageView reviewIcon;
            ImageView resultIcon;

            TextView tvPre;
            TextView tvSuccess;
            TextView tvReview;
            TextView tvResult;

            ImageView preNormalIcon;
            ImageView resultNormalIcon;

            TextView tvNormalPre;
            TextView tvNormalResult;

            View officialLayout;

            View normalLayout;

        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View stateListItem = convertView;
            ViewHolder holder;
            // convertView is a recycled row; only a new row is inflated and has its views looked
            // up.
            if (stateListItem == null) {
                stateListItem = LayoutInflater.from(activity).inflate(R.layout.item_contribute_state_list_normal, null);
                holder = new ViewHolder();
                holder.typeText = (TextView) stateListItem.findViewById(R.id.type);
                holder.titleText = (TextView) stateListItem.findViewById(R.id.title);
                holder.officialFlag = (TextView) stateListItem.findViewById(R.id.official_flag);

                holder.preIcon = (ImageView) stateListItem.findViewById(R.id.iv_pre);
                holder.successIcon = (ImageView) stateListItem.findViewById(R.id.iv_success);
                holder.reviewIcon = (ImageView) stateListItem.findViewById(R.id.iv_review);
                holder.resultIcon = (ImageView) stateListItem.findViewById(R.id.iv_result);

                holder.tvPre = (TextView) stateListItem.findViewById(R.id.tv_pre);
                holder.tvSuccess = (TextView) stateListItem.findViewById(R.id.tv_success);
                holder.tvReview = (TextView) stateListItem.findViewById(R.id.tv_review);
                holder.tvResult = (TextView) stateListItem.findViewById(R.id.tv_result);

                holder.preNormalIcon = (ImageView) stateListItem.findViewById(R.id.pre_normal);
                holder.resultNormalIcon = (ImageView) stateListItem.findViewById(R.id.result_normal);

                holder.tvNormalPre = (TextView) stateListItem.findViewById(R.id.tv_normal_pre);
                holder.tvNormalResult = (TextView) stateListItem.findViewById(R.id.tv_normal_result);

                holder.normalLayout = stateListItem.findViewById(R.id.state_normal_layout);
                holder.officialLayout = stateListItem.findViewById(R.id.state_official_layout);
                stateListItem.setTag(holder);
            } else {
                holder = (ViewHolder) stateListItem.getTag();
            }

            ContributeStateDetailItem item = getStateItem(position);

            // Binding runs inside try, so any exception while filling a row is printed and the row
            // is still returned as bound so far.
            try {
                if (item != null) {
                    String typeText = "";
                    // Maps baseTypeId to a label; a type not listed here leaves the label empty.
                    if (item.baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
                        typeText = activity.getResources().getString(R.string.label_map);
                    } else if (item.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                        typeText = activity.getResources().getString(R.string.label_skin);
                    } else if (item.baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
                        typeText = activity.getResources().getString(R.string.label_plugin);
                    } else if (item.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
                        typeText = activity.getResources().getString(R.string.label_texture);
                    }

                    // Items with isContribute equal to 1 show the bare label; any other value
                    // appends a fixed suffix to it.
                    if (item.isContribute == 1) {
                        holder.typeText.setText(typeText);
                    } else {
                        holder.typeText.setText(typeText + "发布");
                    }
                    holder.titleText.setText(item.title);
                    if (item.isContribute == 1) {
                        holder.officialFlag.setVisibility(View.VISIBLE); // 官方资源
                        // Official scripts and textures use the two-step layout with their own
                        // step labels. The early return keeps the four-step code below from
                        // running for them.
                        if (item.baseTypeId == McResourceBaseTypeEnums.Script.getCode()
                                || item.baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
                            holder.officialLayout.setVisibility(View.GONE);
                            holder.normalLayout.setVisibility(View.VISIBLE);
                            holder.tvNormalPre.setText("官方审核");
                            holder.tvNormalResult.setText("结果");
                            // Each listed status picks which of the two labels gets the first
                            // color and which icons show. Example: status 8 marks the result
                            // label, shows contribute_list_state_pass and turns the first step's
                            // icon off. Statuses not listed change neither colors nor icons.
                            switch (item.verifyStatus) {
                                case -1:
                                    setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_reject);
                                    break;
                                case 1:
                                    setTwoTabColors(holder.tvNormalPre, holder.tvNormalResult);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_on);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_default);
                                    break;
                                case 8:
                                    setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_pass);
                                    break;
                                case 9:
                                    setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_reject);
                                    break;
                                case 10:
                                    setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_review);
                                    break;
                                case 13: // 推荐
                                    setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                    holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                    holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_recommand);
                                    break;
                                default:
                                    break;
                            }
                            return stateListItem;
                        } else {
                            holder.officialLayout.setVisibility(View.VISIBLE);
                            holder.normalLayout.setVisibility(View.GONE);
                        }
                        // tvSuccess gets its default text before the switch because statuses 20
                        // and 29 overwrite it, and a recycled row would otherwise keep their text.
                        holder.tvSuccess.setText("发布成功");
                        // Four-step official indicator. Statuses -1, 8, 9, 10 and 13 mark the
                        // result step with the pre and review icons off. Status 1 marks the review
                        // step, 20 marks the pre step with the other icons default, 28 marks the
                        // success step, and 29 marks it with the failed icon.
                        switch (item.verifyStatus) {
                            case -1:// 拒绝
                                // Example for status -1: tvResult gets #80c269, the other three
                                // labels get #ddc4a2, and the result icon is the reject drawable.
                                setFourTabColors(holder.tvResult, holder.tvReview, holder.tvSuccess, holder.tvPre);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_reject);
                                break;
                            case 1:
                                setFourTabColors(holder.tvReview, holder.tvPre, holder.tvSuccess, holder.tvResult);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_on);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_default);
                                break;
                            case 8:
                                setFourTabColors(holder.tvResult, holder.tvReview, holder.tvSuccess, holder.tvPre);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_pass);
                                break;
                            case 9:
                                setFourTabColors(holder.tvResult, holder.tvReview, holder.tvSuccess, holder.tvPre);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_reject);
                                break;
                            // Status 20 is the only state here with the pre step's icon on and the
                            // other three icons default.
                            case 20:
                                holder.tvSuccess.setText("发布");
                                setFourTabColors(holder.tvPre, holder.tvReview, holder.tvSuccess, holder.tvResult);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_on);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_default);
                                break;
                            case 10:
                                setFourTabColors(holder.tvResult, holder.tvPre, holder.tvSuccess, holder.tvReview);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_review);
                                break;
                            case 13:// 推荐
                                setFourTabColors(holder.tvResult, holder.tvReview, holder.tvSuccess, holder.tvPre);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_recommand);
                                break;
                            case 28:// 发布成功
                                setFourTabColors(holder.tvSuccess, holder.tvReview, holder.tvPre, holder.tvResult);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_default_on);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_default);
                                break;
                            case 29:// 发布失败
                                holder.tvSuccess.setText("发布");
                                setFourTabColors(holder.tvSuccess, holder.tvReview, holder.tvPre, holder.tvResult);
                                holder.preIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.successIcon.setImageResource(R.drawable.contribute_list_state_failed);
                                holder.reviewIcon.setImageResource(R.drawable.contribute_list_state_default);
                                holder.resultIcon.setImageResource(R.drawable.contribute_list_state_default);
                                break;
                            default:
                                break;
                        }
                    } else { // 用户
                        // Non-official items hide the flag and the four-step layout and use the
                        // two-step layout with their own labels.
                        holder.officialFlag.setVisibility(View.GONE);
                        holder.officialLayout.setVisibility(View.GONE);
                        holder.normalLayout.setVisibility(View.VISIBLE);
                        holder.tvNormalPre.setText("发布审核");
                        holder.tvNormalResult.setText("发布");
                        // Only statuses 20, 28 and 29 change this indicator: 20 marks the first
                        // step, while 28 and 29 mark the second with the success or failed icon.
                        switch (item.verifyStatus) {
                            case 20:
                                setTwoTabColors(holder.tvNormalPre, holder.tvNormalResult);
                                holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_on);
                                holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_default);
                                break;
                            case 28:// 发布成功
                                setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_success);
                                break;
                            case 29:// 发布失败
                                setTwoTabColors(holder.tvNormalResult, holder.tvNormalPre);
                                holder.preNormalIcon.setImageResource(R.drawable.contribute_list_state_default_off);
                                holder.resultNormalIcon.setImageResource(R.drawable.contribute_list_state_failed);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // A null element shows placeholder texts and hides both indicators.
                    holder.typeText.setText("null");
                    holder.titleText.setText("数据异常");
                    holder.officialFlag.setVisibility(View.GONE);
                    holder.officialLayout.setVisibility(View.GONE);
                    holder.normalLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stateListItem;
        }
    }

    /**
     * Renders themeItems as rows with a combined title, two timestamps and one state image. The
     * status that picks the image also colors the pre and result labels.
     */
    class ThemeAdapter extends BaseAdapter {
        public ContributeThemeDataItem getThemeItem(int position) {
            return themeItems == null ? null : themeItems.get(position);
        }

        @Override
        public int getCount() {
            return themeItems == null ? 0 : themeItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getThemeItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * View cache for theme rows, kept in the row's tag the same way as in StateAdapter.
         */
        class ThemeViewHolder {
            TextView titleText;
            TextView preText;
            TextView viewText;
            TextView resultText;
            TextView handleTimeText;
            TextView publishTimeText;
            ImageView stateIcon;
            TextView waitingPosText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultLayout = convertView;
            ThemeViewHolder holder;
            // As in StateAdapter, only a row that is not recycled is inflated and has its views
            // looked up.
            if (resultLayout == null) {
                resultLayout = LayoutInflater.from(activity).inflate(R.layout.contribute_theme_state_list_item, null);
                holder = new ThemeViewHolder();
                holder.titleText = (TextView) resultLayout.findViewById(R.id.title);
                holder.handleTimeText = (TextView) resultLayout.findViewById(R.id.handle_time);
                holder.publishTimeText = (TextView) resultLayout.findViewById(R.id.publish_time);
                holder.stateIcon = (ImageView) resultLayout.findViewById(R.id.state);
                holder.waitingPosText = (TextView) resultLayout.findViewById(R.id.waiting_pos);
                holder.preText = (TextView) resultLayout.findViewById(R.id.tv_pre);
                holder.viewText = (TextView) resultLayout.findViewById(R.id.tv_view);
                holder.resultText = (TextView) resultLayout.findViewById(R.id.tv_result);
                resultLayout.setTag(holder);
            } else {
                holder = (ThemeViewHolder) resultLayout.getTag();
            }
            try {
                ContributeThemeDataItem item = getThemeItem(position);
                if (item != null) {
                    // Example: theme name A and title B display as "A : B".
                    holder.titleText.setText(item.themeName + " : " + item.getTitle());
                    // A time of zero or less shows the label alone, without a formatted date.
                    if (item.lastUpdateTime > 0) {
                        holder.handleTimeText.setText(activity.getResources().getString(R.string.contribute_last_handle_time) + DateUtil.formatDashDateTime(item.lastUpdateTime));
                    } else {
                        holder.handleTimeText.setText(activity.getResources().getString(R.string.contribute_last_handle_time));
                    }
                    // Same rule for the creation time: only a positive value is formatted and
                    // appended.
                    if (item.getCreateTime() > 0) {
                        holder.publishTimeText.setText(activity.getResources().getString(R.string.contribute_publish_time) + DateUtil.formatDashDateTime(item.getCreateTime()));
                    } else {
                        holder.publishTimeText.setText(activity.getResources().getString(R.string.contribute_publish_time));
                    }
                    // The waiting-position text is always hidden and the view label always kept
                    // invisible, so neither shows in this list.
                    holder.waitingPosText.setVisibility(View.GONE);
                    holder.viewText.setVisibility(View.INVISIBLE);

                    // contribute_preview is the image for any status not listed below; those
                    // statuses also leave the label colors untouched.
                    int stateImg = R.drawable.contribute_preview;
                    // Statuses -1, 8 and 9 mark the result label, 1 marks the pre label and 10
                    // marks neither; each status also sets its own image.
                    switch (item.getVerifyStatus()) {
                    case 1:
                        holder.preText.setTextColor(Color.parseColor("#80c269"));
                        holder.resultText.setTextColor(Color.parseColor("#ddc4a2"));
                        stateImg = R.drawable.contribute_preview_b;
                        break;
                    case -1:
                        holder.preText.setTextColor(Color.parseColor("#ddc4a2"));
                        holder.resultText.setTextColor(Color.parseColor("#80c269"));
                        stateImg = R.drawable.contribute_preview_nopass_b;
                        break;
                    case 8:
                        holder.preText.setTextColor(Color.parseColor("#ddc4a2"));
                        holder.resultText.setTextColor(Color.parseColor("#80c269"));
                        stateImg = R.drawable.contribute_preview_pass_b;
                        break;
                    case 9:
                        holder.preText.setTextColor(Color.parseColor("#ddc4a2"));
                        holder.resultText.setTextColor(Color.parseColor("#80c269"));
                        stateImg = R.drawable.contribute_preview_lock_b;
                        break;
                    case 10:
                        holder.preText.setTextColor(Color.parseColor("#ddc4a2"));
                        holder.resultText.setTextColor(Color.parseColor("#ddc4a2"));
                        stateImg = R.drawable.contribute_preview_b;
                        break;
                    default:
                        break;
                    }
                    // Set after the switch so every bound row gets an image, the default one
                    // included.
                    holder.stateIcon.setImageResource(stateImg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultLayout;
        }
    }
}
