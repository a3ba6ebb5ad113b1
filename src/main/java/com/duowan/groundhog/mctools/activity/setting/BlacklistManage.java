/*
 * Shows the logged-in user's blacklist as a paged list and lets each entry be removed from it.
 * `loadBlacklist` requests the page number held in `page`, and `showUserResult` merges the
 * returned users into `items`, which `BlacklistAdapter` renders row by row. `page` and `hasMore`
 * are shared pagination state. `onResume`, `onLoadMore` and the retry button read them, and only
 * `showUserResult` or the retry button changes them. On failure or when offline, the list is
 * swapped for a hint layout with a retry button.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BlacklistManage extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener {

    private BlacklistAdapter adapter;
    private LoadMoreListview listView;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    private View loadingView;
    private ImageView loadingImage;
    /**
     * Next page number to request, starting at 1; it advances only after a result reports more
     * pages, and the retry button sets it back to 1.
     */
    private int page = 1;
    /**
     * Starts true so the first resume loads; once a result reports no further pages it stays false
     * until the retry button resets it.
     */
    private boolean hasMore = true;
    /**
     * Backing list read directly by the adapter and by the unblock callback; pages are appended
     * here, and it is cleared only for a result treated as the first page.
     */
    private List<UserItem> items = new ArrayList<UserItem>();
    /**
     * Consulted only when no pages remain, to skip the "no more" toast while it reports throttled.
     */
    ClickThrottle moreChecker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist_layout);
        // Created before `initViews` registers the load-more listener, so `onLoadMore` never sees
        // it null.
        moreChecker = new ClickThrottle();

        initViews();
        setTitleText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return to the screen; while `hasMore` is true, each
        // resume requests the page currently held in `page`, so coming back after the last page
        // sends no request.
        if (hasMore) {
            loadBlacklist();
        }
    }

    private void initViews() {
        listView = (LoadMoreListview) findViewById(R.id.list);
        // Scrolling to the list end calls `onLoadMore` on this activity.
        listView.setOnLoadMoreListener(this);
        adapter = new BlacklistAdapter();
        listView.setAdapter(adapter);
        connectLayout = (LinearLayout) findViewById(R.id.connect);
        connectDesc = (TextView) findViewById(R.id.connnet_desc);
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets pagination so the next load counts as the first page and shows the
                // full-screen spinner again.
                page =1;
                hasMore = true;
                loadBlacklist();
            }
        });

    }

    @Override
    public void onLoadMore() {

        // Every branch that sends no request calls `finishLoading` itself, so the list's footer
        // never stays in the loading state.
        if (NetToolUtil.isNetworkAvailable(this)) {

            if (hasMore) {
                loadBlacklist();
            } else {
                listView.finishLoading();
                if(moreChecker.isThrottled()){
                    return;
                }
                Toast.makeText(this, "没有更多黑名单了", Toast.LENGTH_SHORT).show();
            }
        } else {
            listView.finishLoading();
            Toast.makeText(this, getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载列表
     */
    public void loadBlacklist() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            // 第一页显示加载的进度条
            if (page == 1) {
                showLoading();
            }

            // Asks for page `this.page` of relation type 5 for the logged-in user; both callback
            // paths below hide the spinner and finish the list's load-more state before anything
            // else.
            ApiClient.getUserApi().getRelationUsers(5L, true, MyApplication.getInstance().getLoginUserId(), this.page, new ApiCallback2<ApiResponse<UserResult>>() {

                @Override
                public boolean isCanceled() {
                    // Reports the activity's finishing state as the cancel state for this request.
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<UserResult> result) {
                    String msg = "";
                    hideLoading();
                    listView.finishLoading();
                    if (result != null && result.isSuccess()) {
                        showUserResult(result.getResult());
                    } else {
                        if (result != null) {
                            msg = result.getMsg();
                        }
                        // A null or empty server message is normalized to an empty string before
                        // it is shown.
                        if (msg != null && msg.length() > 0) {
                        } else {
                            msg = "";
                        }
                        Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                        // Hides the list even when earlier pages were already loaded, and offers
                        // the retry button.
                        showEmptyMessage(msg, true);
                    }
                }

                @Override
                public void onApiFailure(int failedCode, String failedMsg) {
                    hideLoading();
                    listView.finishLoading();
                    if (failedMsg != null && failedMsg.length() > 0) {
                    } else {
                        failedMsg = "";
                    }
                    Toast.makeText(MyApplication.getInstance(), failedMsg, Toast.LENGTH_SHORT).show();
                    showEmptyMessage(failedMsg, true);

                }

            });

        } else {
            // Offline: the request is skipped and the no-network hint with its retry button
            // replaces the list.
            showEmptyMessage(getResources().getString(R.string.no_wifi_map), true);
        }

    }

    /**
     * Merges one page into `items` and updates paging. For example, pageIndex 1 with pageCount 3
     * keeps `hasMore` true and moves `page` from 1 to 2, while pageIndex 3 of 3 sets `hasMore` to
     * false. A result with no page info, or whose pageIndex is null or ≤0, is treated as the first
     * page and clears existing items before appending.
     */
    public void showUserResult(UserResult result) {
        if (result != null) {
            List<UserItem> datas = result.items;

            boolean isFirst = false;
            if (result.page != null) {
                if (result.page.getPageIndex() == null || result.page.getPageIndex() <= 0) {
                    isFirst = true;
                }
            } else {
                isFirst = true;
            }
            if (isFirst) {
                this.items.clear();
            }

            if (datas != null && datas.size() > 0) {
                readwListState(true); // listview可见
                this.items.addAll(datas);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
                // An empty page still leaves the list visible if earlier pages filled `items`; the
                // empty hint appears only when nothing is loaded at all.
                if (this.items.size() == 0) {
                    readwListState(false); // 没有数据，listview不可见
                }
            }
            // When page info is absent, `hasMore` and `page` keep their previous values.
            if (result.page != null) {
                if (result.page.getPageCount() != null && result.page.getPageIndex() != null
                        && result.page.getPageCount() > result.page.getPageIndex()) {
                    hasMore = true;// 可以翻页
                    this.page++;
                } else { // 不能翻页
                    hasMore = false;
                }
            }
        } else if (this.items.size() == 0) {
            readwListState(false); // 没有数据
        }
    }

    /**
     * True shows the list and hides the hint layout. False shows the hint with the fixed
     * empty-blacklist text and hides the retry button, because an empty blacklist is not an error.
     * In the false case the text and button change only when `connectDesc` was found.
     */
    private void readwListState(boolean isRead) {
        if (listView != null) {
            listView.setVisibility(isRead ? View.VISIBLE : View.GONE);// listview可见
        }
        if (connectLayout != null)// 提示View不可见
        {
            connectLayout.setVisibility(isRead ? View.GONE : View.VISIBLE);
        }
        if (isRead) {
            View connectButton = findViewById(R.id.btn_conect);
            if (connectButton != null) {
                connectButton.setVisibility(View.GONE);
            }
        } else {
            if (connectDesc != null) {
                connectDesc.setText("黑名单还是空的\n在对方主页右上角可以把 TA 拉黑");
                View connectButton = findViewById(R.id.btn_conect);
                if (connectButton != null) {
                    connectButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 错误信息的提示
     */
    private void showEmptyMessage(String desc, boolean showLogin) {
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (connectLayout != null) {
            connectLayout.setVisibility(View.VISIBLE);
        }
        if (connectDesc != null) {
            connectDesc.setText(desc);
        }
        // `showLogin` controls the retry button; every caller in this class passes true, so each
        // error state offers a retry.
        View connectButton = findViewById(R.id.btn_conect);
        if (connectButton != null) {
            connectButton.setVisibility(showLogin ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLoading() {
        // The loading views are looked up once and then reused by later calls and by
        // `hideLoading`.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // The rotation is restarted on every call; the linear interpolator keeps the spin at a
            // constant speed.
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(hyperspaceJumpAnimation);
        }
    }

    @Override
    public void hideLoading() {
        // Does nothing if `showLoading` never found the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip the `findViewById`
     * lookups.
     */
    private class BlacklistItemHolder {
        public ImageView avatar;
        public ImageView authImage;
        public TextView nameView;
        public Button sexAgeButton;
        public TextView signatureView;
        public Button actionButton;
        public View relationStatus;

        public BlacklistItemHolder(ImageView avatar, ImageView authImage, TextView nameView, Button sexAgeButton,
                                   TextView signatureView, Button actionButton, View relationStatus) {
            super();
            this.avatar = avatar;
            this.authImage = authImage;
            this.nameView = nameView;
            this.sexAgeButton = sexAgeButton;
            this.signatureView = signatureView;
            this.actionButton = actionButton;
            this.relationStatus = relationStatus;
        }
    }

    private class BlacklistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the activity's `items` directly, so every change to that list must be followed
            // by `notifyDataSetChanged`.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BlacklistItemHolder holder;
            // Only newly inflated rows build a holder; recycled rows take the one stored in their
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(BlacklistManage.this).inflate(R.layout.blacklist_item, null);

                ImageView avatarView = (ImageView) convertView.findViewById(R.id.profile);
                ImageView authImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                TextView nameView = (TextView) convertView.findViewById(R.id.name);
                Button sexAgeButton = (Button) convertView.findViewById(R.id.sexAge);
                TextView signatureVew = (TextView) convertView.findViewById(R.id.signature);
                Button actionButton = (Button) convertView.findViewById(R.id.btn);
                View rs = convertView.findViewById(R.id.relation_status);

                holder = new BlacklistItemHolder(avatarView, authImage, nameView, sexAgeButton, signatureVew, actionButton, rs);

                convertView.setTag(holder);
            } else {
                holder = (BlacklistItemHolder) convertView.getTag();
            }

            final UserItem userItem = items.get(position);
            // The fields below are bound only when both the item and its user exist.
            if (userItem != null && userItem.user != null) {

                if (!StringUtil.isBlank(userItem.user.getNickName())) {
                    holder.nameView.setText(userItem.user.getNickName());
                } else {
                    // Blank values are cleared explicitly, because a recycled row would otherwise
                    // keep the previous user's text.
                    holder.nameView.setText("");
                }
                if (!StringUtil.isBlank(userItem.user.getAvatarUrl())) {
                    ImageLoader.loadAvatar(BlacklistManage.this, userItem.user.getAvatarUrl(), holder.avatar);
                } else {
                    // Same reason as the name: a recycled row without an avatar URL would
                    // otherwise keep the previous user's picture.
                    holder.avatar.setImageResource(R.drawable.defaut_image);
                }
                // The badge is shown only when the user is authed and a badge URL is present;
                // otherwise it is hidden for recycled rows.
                if (userItem.user.isAuthed() && !StringUtil.isBlank(userItem.user.authTypeImgUrl)) {
                    ImageLoader.loadImage(BlacklistManage.this, userItem.user.authTypeImgUrl, holder.authImage);
                    holder.authImage.setVisibility(View.VISIBLE);
                } else {
                    holder.authImage.setVisibility(View.GONE);
                }

                if (!StringUtil.isBlank(userItem.user.getSignature())) {
                    holder.signatureView.setText(userItem.user.getSignature());
                } else {
                    holder.signatureView.setText("");
                }
                // Shown only when both sex and birthday are non-zero; the birthday is read as
                // milliseconds for `Date`. Age is the current calendar year minus the birth year,
                // so a difference of 25 shows "25" whatever the month. Sex 1 gets the male
                // background, and any other non-zero value gets the female one.
                if (userItem.user.getSex() != 0 && userItem.user.getBirthday() != 0) {

                    long time = userItem.user.getBirthday();
                    Date date = new Date(time);
                    // The current year is read before `setTime`, because the same `Calendar` is
                    // then reused for the birthday.
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);

                    cal.setTime(date);
                    int age = year - cal.get(Calendar.YEAR);
                    holder.sexAgeButton.setText(age + "");
                    holder.sexAgeButton
                            .setBackgroundResource(userItem.user.getSex() == 1 ? R.drawable.male : R.drawable.female);
                    holder.sexAgeButton.setVisibility(View.VISIBLE);
                } else {
                    holder.sexAgeButton.setVisibility(View.GONE);
                }

                // The marker is visible only when both `attend` and `attended` are 1.
                if (userItem.userRela != null && userItem.userRela.attend == 1 && userItem.userRela.attended == 1) {
                    holder.relationStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.relationStatus.setVisibility(View.GONE);
                }

                // A new listener is set on each bind and captures this row's `userItem`, so a
                // recycled button acts on the user it currently shows.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the relation of type 5 (the same type the list is loaded with)
                        // for this user.
                        ApiClient.getUserApi().removeRelation(5, userItem.user.getUserId(), new ApiCallback2<ApiResponse>() {

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse result) {
                                if (result.isSuccess()) {
                                    // On success the user is dropped from the shared `items` and
                                    // the list redraws; `page` and `hasMore` are left unchanged.
                                    items.remove(userItem);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(getApplicationContext(), "解除黑名单成功", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(getApplicationContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onApiFailure(int failedCode, String failedMsg) {
                                Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();

                            }

                        });

                    }
                });
            }
            // A row click opens the user's home page, and each relation flag is sent as 0 when
            // `userRela` is missing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BlacklistManage.this, UserHomePageActivity.class);
                    i.putExtra("userId", userItem.user.getUserId());
                    i.putExtra("attent", userItem.userRela == null ? 0 : userItem.userRela.attend);
                    i.putExtra("attented", userItem.userRela == null ? 0 : userItem.userRela.attended);
                    i.putExtra("black", userItem.userRela == null ? 0 : userItem.userRela.black);
                    startActivity(i);
                }
            });

            return convertView;
        }

    }
}
