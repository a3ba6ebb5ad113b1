/*
 * Renders each entry of the activity's users list as a result row and handles the row's two
 * actions: a follow or unfollow request, and a tap that either gives the pending gift or opens the
 * user's home page. The adapter keeps no copy of the data; it reads activity.users, giftId,
 * giftName and the login id at bind time and writes back into the UserItem objects and
 * activity.targetUserId. Follow requests update item.userRela in place and then call
 * notifyDataSetChanged, so getView rebuilds every row from those fields and from the pendingItems
 * set. The activity's onResume relies on targetUserId set here to refresh the follow state after
 * the home page closes.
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
import com.duowan.groundhog.mctools.activity.vip.EnumsCardStatus;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Lists activity.users as search result rows. Each row can follow or unfollow the user, and opens
 * that user's home page or, in gift mode, offers to give the gift.
 */
class UserSearchResultAdapter extends BaseAdapter {
    final UserSearchActivity activity;

    /**
     * Items whose follow or unfollow request has not answered yet. Membership is by object
     * identity, not equals, so each UserItem instance is tracked on its own. getView reads it to
     * restore the spinner on recycled rows, and each callback that runs past its isFinishing check
     * removes the item.
     */
    private final Set<UserItem> pendingItems = Collections.newSetFromMap(new IdentityHashMap<UserItem, Boolean>());

    /**
     * Called while the activity's fields are still being initialized, so it only stores the
     * reference and touches no views or lists.
     */
    UserSearchResultAdapter(final UserSearchActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The activity calls notifyDataSetChanged after changing users, so this count and the
     * positions passed to getView come from the same list.
     */
    @Override
    public int getCount() {
        // Reads the activity's list live, so the count is right after the activity's
        // notifyDataSetChanged.
        return activity.users.size();
    }

    /**
     * getView reads activity.users by position directly, so this lookup returns null for every
     * position.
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
        // Final so the click listeners created below can capture the holder of this bind.
        final UserSearchActivity.ResultViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.my_activity_list_item, null);

            // Views are inflated once per recycled row, and the holder is kept in the view tag for
            // reuse.
            h = activity.new ResultViewHolder(
                    (ImageView) convertView.findViewById(R.id.profile),
                    (ImageView) convertView.findViewById(R.id.auth_type_image),
                    (TextView) convertView.findViewById(R.id.name),
                    (TextView) convertView.findViewById(R.id.signature),
                    convertView.findViewById(R.id.action),
                    convertView.findViewById(R.id.relation_status),
                    (ImageView) convertView.findViewById(R.id.attend_icon),
                    (TextView) convertView.findViewById(R.id.attend_txt),
                    (ImageView) convertView.findViewById(R.id.loading_img),
                    (TextView) convertView.findViewById(R.id.myself_txt));
            // The holder is stored in the tag so a recycled view skips the findViewById calls on
            // later binds.
            convertView.setTag(h);
        } else {
            h = (UserSearchActivity.ResultViewHolder) convertView.getTag();
        }

        // Final for capture by the listeners. The position is valid because getCount reports the
        // size of this same list.
        final UserItem item = activity.users.get(position);

        // Rows with a null item or user skip the content binding but still get the click listener
        // below.
        if (item != null && item.user != null) {
            // The fourth argument is true only when the user has a non-empty permItemCodeStr.
            UserBadgeRenderer.setNicknameWithBadges(activity,h.nameText,item.user,item.user != null && !TextUtils.isEmpty
                    (item.user.permItemCodeStr),true,true,true,null);
            // A blank avatar URL resets the image to the default drawable, so a recycled row does
            // not keep the previous user's picture.
            if (!StringUtil.isBlank(item.user.getAvatarUrl())) {
                ImageLoader.loadAvatar(activity, item.user.getAvatarUrl(), h.profileImage);
            } else {
                h.profileImage.setImageResource(R.drawable.user_profile_default);
            }
            // The badge is shown only for an authenticated user with a non-blank badge URL;
            // otherwise it is set to GONE to clear a recycled row.
            if(item.user.isAuthed() && !StringUtil.isBlank(item.user.authTypeImgUrl)){
                ImageLoader.loadImage(activity,item.user.authTypeImgUrl,h.authImage,true);
                h.authImage.setVisibility(View.VISIBLE);
            }else{
                h.authImage.setVisibility(View.GONE);
            }
            h.signatureText.setText(item.user.getSignature());
            // attend is treated as a flag, where any non-zero value means already followed.
            // attended == 1 also shows the relation marker.
            if (item.userRela != null && item.userRela.attend != 0) {
                h.attendIcon.setImageResource(R.drawable.followed);
                h.attendText.setText("取消关注");
                h.attendText.setTextColor(0xFFDDC4A2);
                if (item.userRela.attended == 1) {
                    h.relationStatusView.setVisibility(View.VISIBLE);
                } else {
                    h.relationStatusView.setVisibility(View.GONE);
                }
            } else {
                h.attendIcon.setImageResource(R.drawable.follow);
                h.attendText.setText("关注");
                h.attendText.setTextColor(0xFF95CA7E);
                h.relationStatusView.setVisibility(View.GONE);
            }
            // The signed-in user's own row hides the follow controls and shows a self label
            // instead.
            if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                h.myselfText.setVisibility(View.VISIBLE);
                h.actionView.setVisibility(View.GONE);
                h.loadingImage.setVisibility(View.GONE);
            } else {
                h.myselfText.setVisibility(View.GONE);
                // Recycled rows take their button/spinner state from the row's pending request.
                h.actionView.setVisibility(pendingItems.contains(item)?View.GONE:View.VISIBLE);
                h.loadingImage.setVisibility(pendingItems.contains(item)?View.VISIBLE:View.GONE);
            }
            // Listeners are rebound on every bind because recycled views would otherwise act on
            // the item they showed before.
            h.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Added before the request starts, so a rebind while the request is pending
                    // keeps the button hidden and the spinner visible.
                    pendingItems.add(item);
                    // The cached relation picks the request. Example: attend 1 sends
                    // cancelAttendUser, while attend 0 or a null userRela sends attendUser.
                    if (item.userRela != null && item.userRela.attend != 0) {
                        // Gives immediate feedback on this holder; the later notifyDataSetChanged
                        // rebinds the row from pendingItems and userRela instead.
                        h.startLoading();
                        // The constant first argument and the user id go to the API unchanged.
                        ApiClient.getInstance().cancelAttendUser(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return activity.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse response) {
                                // Once the activity is finishing, the callback returns before
                                // touching the item, the set or any view.
                                if (activity.isFinishing())
                                    return;
                                if (response.isSuccess()) {
                                    // Updates the cached relation and rebinds the list, as the
                                    // holder may show another user by now.
                                    item.userRela.attend = 0;
                                }else{
                                    // On a refused request attend keeps its value, so the row
                                    // still shows the followed state after the rebind.
                                    Toast.makeText(activity.getApplicationContext(),response.getMsg(),Toast.LENGTH_SHORT).show();
                                }
                                // Removed on both outcomes so the rebind puts the follow button
                                // back.
                                pendingItems.remove(item);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onApiFailure(int errorCode, String msg) {
                                if(activity.isFinishing())
                                    return;
                                // A transport failure shows the message and leaves the relation
                                // unchanged.
                                Toast.makeText(activity.getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
                                pendingItems.remove(item);
                                notifyDataSetChanged();
                            }

                        });
                    } else {
                        h.startLoading();
                        ApiClient.getInstance().attendUser(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return activity.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse response) {
                                if (activity.isFinishing())
                                    return;
                                if (response.isSuccess()) {
                                    // A relation object is created on first follow when the search
                                    // result carried none.
                                    if (item.userRela == null) {
                                        item.userRela = new UserRelative();
                                    }
                                    // Only attend is set; attended and black stay as the search
                                    // result delivered them.
                                    item.userRela.attend = 1;
                                }else{
                                    // Uses ToastUtil rather than Toast here; the item's relation
                                    // stays as it was.
                                    ToastUtil.showMessage(activity.getApplicationContext(),response.getMsg());
                                }
                                pendingItems.remove(item);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onApiFailure(int errorCode, String msg) {
                                if(activity.isFinishing())
                                    return;
                                ToastUtil.showMessage(activity.getApplicationContext(),msg);
                                // Cleared here too, so a failed follow never leaves the spinner
                                // running.
                                pendingItems.remove(item);
                                notifyDataSetChanged();
                            }

                        });
                    }
                }
            });
        }

        // Rebound on every bind for the same reason as the follow button, so a recycled row acts
        // on the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows without a user ignore taps.
                if (item == null || item.user == null) {
                    return;
                }
                // Gift mode needs both a non-negative gift id and a gift name. Otherwise a tap
                // opens the user's home page.
                if(activity.giftId > -1 && !TextUtils.isEmpty(activity.giftName)){
                    // The dialog runs this callback only on confirm, and only when both the user
                    // and the callback are non-null.
                    activity.showGiftConfirmDialog(item.user,new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // Sends the session cookies, the gift id from the launching intent and
                            // the recipient's userId field.
                            PayApi.givePropToUser(MyApplication.getInstance().getCookies(),activity.giftId,item.user.userId,new PayApi
                                    .PayApiListener() {
                                @Override
                                public void onSuccess(PayApi.PayApiResult result, Object... objs) {
                                    if(activity.isFinishing()) return;
                                    // On success the card status is updated and the activity
                                    // closes, which returns to the screen that started gift
                                    // giving.
                                    UiUtil.updateCardStatus(activity.giftId, EnumsCardStatus.give.getCode());
                                    // The success message names the recipient's nickname and the
                                    // gift name.
                                    ToastUtil.showText(activity.getApplicationContext(),activity.getString(R.string.give_gift_success,item.user.nickName,activity.giftName));
                                    activity.finish();
                                }

                                @Override
                                public void onError(int errorCode,String message, Object... objs) {
                                    if(activity.isFinishing()) return;
                                    // On error the activity stays open, so another user can be
                                    // picked or the same one tried again.
                                    ToastUtil.showText(activity.getApplicationContext(),message);
                                }

                                @Override
                                public boolean isCanceled() {
                                    // The request always reports itself as not canceled, so each
                                    // result handler checks isFinishing on its own.
                                    return false;
                                }
                            });
                        }
                    });
                }else {
                    // Remembered so onResume can refresh this row's follow state on return.
                    activity.targetUserId = item.user.getUserId();
                    // The extras carry the id and the three relation flags that the home page
                    // starts from.
                    Intent intent = new Intent(activity, UserHomePageActivity.class);
                    intent.putExtra("userId", item.user.getUserId());
                    // Relation flags default to 0 when the search result carried no relation data.
                    intent.putExtra("attent", item.userRela == null?0:item.userRela.attend);
                    intent.putExtra("attented", item.userRela == null?0:item.userRela.attended);
                    intent.putExtra("black", item.userRela == null?0:item.userRela.black);
                    activity.startActivity(intent);
                }
            }
        });

        // The same view is returned whether it was inflated or recycled, now bound to the item at
        // this position.
        return convertView;
    }
}
