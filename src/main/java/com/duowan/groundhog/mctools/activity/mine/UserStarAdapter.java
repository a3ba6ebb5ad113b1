/*
 * Binds the fragment's users list to list rows and sends follow or unfollow requests from each
 * row's action control. Rows are recycled through a ViewHolder kept as the view tag. Items with a
 * request in flight are kept in an identity set, so each rebind draws the spinner for the item
 * rather than for the reused row. Each request callback writes the new attend value into the item,
 * drops the item from the set and calls notifyDataSetChanged, so every row rebinds. Tapping
 * anywhere else on a row opens the user's home page with the item's relation flags.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * getView reads fragment.context, which the fragment sets in onActivityCreated just before
 * initViews attaches this adapter to the list.
 */
class UserStarAdapter extends BaseAdapter {

    final
    UserStarFragment fragment;

    /**
     * Keyed by object identity, so an item counts as pending until its own callback removes it,
     * even if the list holds an equal item or its row view has since been reused.
     */
    private final Set<UserItem> pendingItems = Collections.newSetFromMap(new IdentityHashMap<UserItem, Boolean>());

    UserStarAdapter(UserStarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // The count tracks fragment.users live, so whoever changes that list must call
        // notifyDataSetChanged afterwards, as applyResult does.
        return fragment.users.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position; rows are read from
     * fragment.users by position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserStarFragment.ViewHolder viewHolder;

        View views;

        // A new row caches its ten child views in a ViewHolder tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            views = LayoutInflater.from(fragment.context).inflate(R.layout.my_activity_list_item, null);

            // ViewHolder is an inner class of the fragment, so it is built through the fragment
            // instance and its startLoading uses the fragment's context.
            viewHolder = fragment.new ViewHolder((ImageView) views.findViewById(R.id.profile),
                    (ImageView) views.findViewById(R.id.auth_type_image),
                    (TextView) views.findViewById(R.id.name),
                    (TextView) views.findViewById(R.id.signature),
                    views.findViewById(R.id.action),
                    views.findViewById(R.id.relation_status),
                    (ImageView) views.findViewById(R.id.attend_icon),
                    (TextView) views.findViewById(R.id.attend_txt),
                    (ImageView) views.findViewById(R.id.loading_img),
                    (TextView) views.findViewById(R.id.myself_txt)
            );
            views.setTag(viewHolder);

        } else {
            views = convertView;
            viewHolder = (UserStarFragment.ViewHolder) views.getTag();
        }
        final UserItem item = fragment.users.get(position);
        // Rows with a null item or user keep whatever the recycled view last showed and get no new
        // action listener; only the row click below is reset, and it returns early for such items.
        if (item != null && item.user != null) {
            // The fourth argument is true only when the user has a non-empty permItemCodeStr.
            UserBadgeRenderer.setNicknameWithBadges(fragment.context, viewHolder.nameText, item.user, null != item.user && !TextUtils.isEmpty(item.user.permItemCodeStr), true, true, true, null);
            // A blank avatar URL resets the default image, because a recycled view may still show
            // another user's avatar.
            if (!StringUtil.isBlank(item.user.getAvatarUrl())) {
                ImageLoader.displayAvatar(fragment.context, item.user.getAvatarUrl(), viewHolder.avatar);
            } else {
                viewHolder.avatar.setImageResource(R.drawable.user_profile_default);
            }
            // The auth icon is shown only for authed users that also have a non-blank image URL;
            // otherwise it is hidden.
            if (item.user.isAuthed() && !StringUtil.isBlank(item.user.authTypeImgUrl)) {
                ImageLoader.displayImage(fragment.context, item.user.authTypeImgUrl, viewHolder.authIcon, true);
                viewHolder.authIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.authIcon.setVisibility(View.GONE);
            }

            viewHolder.signatureText.setText(item.user.getSignature());

            // A non-zero attend shows the followed state. The relation view appears only when
            // attended is exactly 1.
            if (item.userRela != null && item.userRela.attend != 0) {
                viewHolder.attendIcon.setImageResource(R.drawable.followed);
                viewHolder.attendText.setText("取消关注");
                viewHolder.attendText.setTextColor(0xffddc4a2);
                if (item.userRela.attended == 1) {
                    viewHolder.relationView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.relationView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.attendIcon.setImageResource(R.drawable.follow);
                viewHolder.attendText.setText("关注");
                viewHolder.attendText.setTextColor(0xff95ca7e);
                viewHolder.relationView.setVisibility(View.GONE);
            }

            // The logged-in user's own row shows the self label and hides both the follow control
            // and the spinner, even if a request for it is pending.
            if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                viewHolder.selfText.setVisibility(View.VISIBLE);
                viewHolder.actionView.setVisibility(View.GONE);
                viewHolder.loadingIcon.setVisibility(View.GONE);
            } else {
                viewHolder.selfText.setVisibility(View.GONE);
                // Spinner state comes from the item's pending request, not from the recycled row
                // view.
                viewHolder.actionView.setVisibility(pendingItems.contains(item) ? View.GONE : View.VISIBLE);
                viewHolder.loadingIcon.setVisibility(pendingItems.contains(item) ? View.VISIBLE : View.GONE);
            }
            // The listener is replaced on every bind so it captures this position's current item,
            // not the item the recycled row held before.
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When not logged in, no request is sent and the login screen opens instead.
                    if (((MyApplication) fragment.getActivity().getApplication()).isLoggedIn()) {
                        // startLoading shows the spinner at once on this row; adding the item to
                        // pendingItems keeps the spinner through rebinds until a callback removes
                        // it.
                        viewHolder.startLoading();
                        pendingItems.add(item);
                        // This uses the same test as the display above: any non-zero attend means
                        // followed, so the tap unfollows.
                        if (item.userRela != null && item.userRela.attend != 0) {
                            ApiClient.getInstance().cancelAttendUser(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {
                                @Override
                                public void onError(int errorCode, String errMsg) {
                                    // A callback that arrives after the fragment is detached
                                    // returns here and leaves the item in pendingItems.
                                    if (!fragment.isAdded()) {
                                        return;
                                    }
                                    Toast.makeText(fragment.context, errMsg, Toast.LENGTH_SHORT).show();
                                    pendingItems.remove(item);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onSuccess(ApiResponse resp) {
                                    if (!fragment.isAdded()) {
                                        return;
                                    }
                                    if (resp.isSuccess()) {
                                        // The change is written into the cached item, and the
                                        // rebind shows it on whichever row holds the item now.
                                        item.userRela.attend = 0;
                                    } else {
                                        // On a server refusal attend is left unchanged; the
                                        // spinner is still cleared below and the control
                                        // reappears.
                                        Toast.makeText(fragment.context, resp.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                    pendingItems.remove(item);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public boolean isCanceled() {
                                    return !fragment.isAdded();
                                }
                            });
                        } else {
                            ApiClient.getInstance().attendUser(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {
                                @Override
                                public void onError(int errorCode, String errMsg) {
                                    if (!fragment.isAdded()) {
                                        return;
                                    }
                                    // Follow errors use ToastUtil with the application context,
                                    // while the unfollow branch uses Toast with the fragment
                                    // context.
                                    ToastUtil.show(fragment.context.getApplicationContext(), errMsg);
                                    pendingItems.remove(item);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onSuccess(ApiResponse resp) {
                                    if (!fragment.isAdded()) {
                                        return;
                                    }
                                    if (resp.isSuccess()) {
                                        // An item with no relation yet gets a new UserRelative so
                                        // attend can be set to 1 and the next bind shows the
                                        // followed state.
                                        if (item.userRela == null) {
                                            item.userRela = new UserRelative();
                                        }
                                        item.userRela.attend = 1;
                                    } else {
                                        ToastUtil.show(fragment.context.getApplicationContext(), resp.getMsg());
                                    }
                                    pendingItems.remove(item);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public boolean isCanceled() {
                                    return !fragment.isAdded();
                                }
                            });
                        }
                    } else {
                        UiUtil.startLoginActivity(fragment.context, fragment.getResources().getString(R.string.comment_need_login_tips), "查找用户/添加好友");
                    }
                }
            });
        }

        // Set for every row, including rows whose item or user is null.
        views.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item == null || item.user == null) {
                    return;
                }
                Intent i = new Intent(fragment.context, UserHomePageActivity.class);
                i.putExtra("userId", item.user.getUserId());
                // Each relation flag defaults to 0 when the item has no relation; after a
                // successful follow tap, for example, attend is passed as 1.
                i.putExtra("attent", item.userRela == null ? 0 : item.userRela.attend);
                i.putExtra("attented", item.userRela == null ? 0 : item.userRela.attended);
                i.putExtra("black", item.userRela == null ? 0 : item.userRela.black);
                fragment.startActivity(i);
            }
        });
        return views;
    }
}
