/*
 * Renders each row of the user list held by MyAttentionFragment and lets the user follow or
 * unfollow that person from the row. The adapter reads the fragment's items, context, type and
 * lastAttendedTime directly, so it always shows whatever the fragment last loaded. Each recycled
 * row keeps an AttentionViewHolder that remembers which UserItem it shows and whether a follow
 * request spinner is running. Network callbacks compare that bound item with the item they were
 * started for before touching row views; if they differ, they ask for a full redraw instead.
 * Tapping a row records the user as pending in the fragment and opens that user's home page.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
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
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

class AttentionAdapter extends BaseAdapter {

    /**
     * Supplies the list data, the context and the lifecycle state; every network callback checks
     * owner.isAdded() so it does nothing once the fragment has left its activity.
     */
    final MyAttentionFragment owner;

    AttentionAdapter(MyAttentionFragment parent){
        this.owner = parent;
    }

    /**
     * Count and items come straight from the fragment's list, so the fragment must call
     * notifyDataSetChanged after it changes that list.
     */
    public int getCount() {
        return owner.items.size();
    }

    public Object getItem(int position) {
        return owner.items.get(position);
    }

    /**
     * Every row reports id 0; the adapter gives no distinct ids.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        AttentionViewHolder holder;
        // A new row inflates the item layout once and caches its child views in a holder stored as
        // the view tag; recycled rows reuse that holder.
        if(view==null){
            view = LayoutInflater.from(owner.context).inflate(R.layout.my_activity_list_item, null);
            holder = new AttentionViewHolder((ImageView)view.findViewById(R.id.profile),
                    (ImageView)view.findViewById(R.id.auth_type_image),
                    (TextView)view.findViewById(R.id.name),
                    (TextView)view.findViewById(R.id.signature),
                    view.findViewById(R.id.action),
                    view.findViewById(R.id.relation_status),
                    (ImageView)view.findViewById(R.id.attend_icon),
                    (TextView)view.findViewById(R.id.attend_txt),
                    (ImageView)view.findViewById(R.id.loading_img),
                    (TextView)view.findViewById(R.id.myself_txt)
            );
            view.setTag(holder);
        }else{
            holder = (AttentionViewHolder) view.getTag();
        }
        final UserItem item = owner.items.get(position);
        // When a recycled row is rebound to a different item, any spinner left from the previous
        // item's request is cleared. The new item becomes the one that pending callbacks compare
        // against.
        if(holder.boundItem!=item){
            holder.hideLoading();
            holder.boundItem = item;
        }
        if(item!=null&&item.user!=null){
            // The user object's hash is stored on the name view, so the nickname with badges is
            // rebuilt only when the row shows a different user; rebinding the same user skips this
            // work.
            Integer userHash = item.user.hashCode();
            if(!userHash.equals(holder.nameView.getTag())){
                holder.nameView.setTag(userHash);
                // The fourth argument is true only when the user has a non-empty permission code
                // string.
                UserBadgeRenderer.setNicknameWithBadges(owner.context, holder.nameView,item.user,
                        (item.user!=null&&!TextUtils.isEmpty(item.user.permItemCodeStr)),true,true,true,null);
            }
            if (!StringUtil.isBlank(item.user.getAvatarUrl())) {
                ImageLoader.loadImage(owner.context, item.user.getAvatarUrl(), holder.profileView);
            } else {
                holder.profileView.setImageResource(R.drawable.user_profile_default);
            }
            // The auth badge shows only for authed users who also have a badge image URL;
            // otherwise it is hidden so a recycled row does not keep an earlier user's badge.
            if (item.user.isAuthed() && !StringUtil.isBlank(item.user.authTypeImgUrl)) {
                ImageLoader.displayImage(owner.context, item.user.authTypeImgUrl, holder.authIconView,true);
                holder.authIconView.setVisibility(View.VISIBLE);
            } else {
                holder.authIconView.setVisibility(View.GONE);
            }
            String sig = item.user.getSignature();
            holder.signatureView.setText(sig);
            // A non-zero attend flag gives the followed state: followed icon, unfollow label and
            // its colour. attended==1 also shows the relation status view. Any other case gives
            // the follow label and hides the status view.
            if(item.userRela!=null&&item.userRela.attend!=0){
                holder.attendIcon.setImageResource(R.drawable.followed);
                holder.attendText.setText("取消关注");
                holder.attendText.setTextColor(0xffddc4a2);
                if(item.userRela.attended==1){
                    holder.relationStatusView.setVisibility(View.VISIBLE);
                }else{
                    holder.relationStatusView.setVisibility(View.GONE);
                }
            }else{
                holder.attendIcon.setImageResource(R.drawable.follow);
                holder.attendText.setText("关注");
                holder.attendText.setTextColor(0xff95ca7e);
                holder.relationStatusView.setVisibility(View.GONE);
            }
            // The logged-in user's own row shows the self label and hides both the button and the
            // spinner. Other rows show the button or the spinner according to the holder's loading
            // flag, so a spinner that is still running survives a rebind.
            long myId = MyApplication.getInstance().getLoginUserId();
            if(item.user.getUserId()==myId){
                holder.myselfText.setVisibility(View.VISIBLE);
                holder.actionView.setVisibility(View.GONE);
                holder.loadingImg.setVisibility(View.GONE);
            }else{
                holder.myselfText.setVisibility(View.GONE);
                holder.actionView.setVisibility(holder.loading?View.GONE:View.VISIBLE);
                holder.loadingImg.setVisibility(holder.loading?View.VISIBLE:View.GONE);
            }
            // The listener captures this item and holder. The spinner starts at once, and the
            // branch is picked from the item's attend flag at click time: a followed user is
            // unfollowed, anyone else is followed.
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.showLoading();
                    if(item.userRela!=null&&item.userRela.attend!=0){
                        ApiClient.getUserApi().cancelAttention(1,item.user.getUserId(), new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return !owner.isAdded();
                            }

                            @Override
                            public void onApiFailure(int i, String msg) {
                                // Callbacks that arrive after the fragment is detached return
                                // early, since there is no usable context for toasts.
                                if(!owner.isAdded()){
                                    return;
                                }
                                Toast.makeText(owner.context, msg, Toast.LENGTH_SHORT)
                                        .show();
                                if(holder.boundItem==item){
                                    holder.hideLoading();
                                }

                            }

                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                if(!owner.isAdded()){
                                    return;
                                }
                                Toast result ;
                                if (apiResponse.isSuccess()) {
                                    // The model is updated first so that a later rebind draws the
                                    // unfollowed state. If the holder now shows another item, the
                                    // list is redrawn instead of editing that row's views.
                                    item.userRela.attend = 0 ;
                                    if(holder.boundItem==item){
                                        holder.attendIcon.setImageResource(R.drawable.follow);
                                        holder.attendText.setText("关注");
                                        holder.attendText.setTextColor(0xff95ca7e);
                                        holder.relationStatusView.setVisibility(View.GONE);
                                    }else{
                                        AttentionAdapter.this.notifyDataSetChanged();
                                    }
                                    result = Toast.makeText(owner.context, "取消关注成功", Toast.LENGTH_SHORT);
                                } else {
                                    result = Toast.makeText(owner.context, apiResponse.getMsg(),Toast.LENGTH_SHORT);
                                }
                                result.show();
                                // The spinner is cleared only while the holder still shows this
                                // item; otherwise the rebind in getView has already reset it.
                                if(holder.boundItem==item){
                                    holder.hideLoading();
                                }
                            }
                        });
                    }else{
                        ApiClient.getUserApi().addAttention(1,item.user.getUserId(),new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return !owner.isAdded();
                            }

                            @Override
                            public void onApiFailure(int i, String msg) {
                                if(!owner.isAdded()){
                                    return;
                                }
                                ToastUtil.show(owner.context.getApplicationContext(), msg);
                                if(holder.boundItem==item){
                                    holder.hideLoading();
                                }
                            }

                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                if(!owner.isAdded()){
                                    return;
                                }
                                if(apiResponse.isSuccess()){
                                    // An item with no relation object gets a new one before attend
                                    // is set to 1, so later rebinds draw the followed state.
                                    if(item.userRela==null){
                                        item.userRela = new UserRelative();
                                    }
                                    item.userRela.attend = 1;
                                    if(holder.boundItem==item){
                                        holder.attendIcon.setImageResource(R.drawable.followed);
                                        holder.attendText.setText("取消关注");
                                        holder.attendText.setTextColor(0xffddc4a2);
                                        // The status view follows attended here: 0 hides it and
                                        // any other value shows it.
                                        holder.relationStatusView.setVisibility(item.userRela.attended==0?View.GONE:View.VISIBLE);
                                    }else{
                                        AttentionAdapter.this.notifyDataSetChanged();
                                    }
                                }else{
                                    ToastUtil.show(owner.context.getApplicationContext(), apiResponse.getMsg());
                                }
                                if(holder.boundItem==item){
                                    holder.hideLoading();
                                }
                            }
                        });
                    }
                }
            });
        }

        // highlight fans that followed after the last seen time
        view.setBackgroundResource(owner.isSelf()&&owner.type==1&&item.userRela!=null&&item.userRela.attendedTime>owner.lastAttendedTime?R.drawable.new_fans_bg:R.drawable.orange_deep_btn);
        // Opening a profile needs a network; without one a toast is shown and nothing opens. The
        // user id is saved as pendingUserId so the fragment's onResume can reload this user's
        // relation after the home page closes.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(owner.context)) {
                    Toast.makeText(MyApplication.getInstance(), owner.getResources().getString(R.string.connect_net),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                owner.pendingUserId = item.user.getUserId();
                Intent intent = new Intent(owner.context, UserHomePageActivity.class);
                intent.putExtra("userId", item.user.getUserId());
                owner.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Holds one row's views plus two pieces of per-row state: loading, which is true while a
     * follow request spinner is shown, and boundItem, the item the row currently displays.
     */
    class AttentionViewHolder{
        final AttentionAdapter adapter = AttentionAdapter.this;
        ImageView profileView;
        ImageView authIconView;
        TextView nameView;
        TextView signatureView;
        View actionView;
        View relationStatusView;
        ImageView attendIcon;
        TextView attendText;
        ImageView loadingImg;
        TextView myselfText;
        boolean loading;
        UserItem boundItem;

        public AttentionViewHolder(ImageView profileView, ImageView authIconView, TextView nameView, TextView signatureView, View actionView, View relationStatusView, ImageView attendIcon, TextView attendText, ImageView loadingImg,TextView myselfText) {
            this.profileView = profileView;
            this.authIconView = authIconView;
            this.nameView = nameView;
            this.signatureView = signatureView;
            this.actionView = actionView;
            this.relationStatusView = relationStatusView;
            this.attendIcon = attendIcon;
            this.attendText = attendText;
            this.loadingImg = loadingImg;
            this.myselfText =myselfText;
        }

        /**
         * Swaps the follow button for a rotating loading image, using a linear interpolator for a
         * steady spin. loading becomes true only when the loading image view exists.
         */
        public void showLoading(){
            if(actionView!=null){
                actionView.setVisibility(View.GONE);
            }
            if(loadingImg!=null){
                loadingImg.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(adapter.owner.context, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                loadingImg.startAnimation(operatingAnim);
                loading = true;
            }
        }
        /**
         * Reverses showLoading: the button becomes visible, the spinner is hidden and its
         * animation stopped, and loading is reset to false.
         */
        public void hideLoading(){
            if(actionView!=null){
                actionView.setVisibility(View.VISIBLE);
            }
            if(loadingImg!=null){
                loadingImg.setVisibility(View.GONE);
                loadingImg.clearAnimation();
            }
            loading = false;
        }
    }
}
