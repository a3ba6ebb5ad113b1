/*
 * Lists the members, administrators or blacklisted users of a forum, chosen by the memberType
 * intent extra, and lets blacklisted users be removed. The activity is itself the callback for the
 * list requests. loadData asks for the current page, and onApiSuccess clears the list when page is
 * 1, appends the items and advances page, so page always names the next page to fetch. Load-more
 * is attached only for the blacklist, the one request that takes a page number. MemberAdapter
 * renders users through ItemHolder rows, and the empty-state tip and the offline retry view are
 * toggled around each request.
 */
package com.duowan.groundhog.mctools.activity.community;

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
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserInfoItems;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VFansMemberActivity  extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener,ApiCallback2<UserInfoItems>{

    private View  tipsView;
    private TextView tipsText;
    private View connectView;
    private View loadingView;
    private ImageView loadingImage;
    private long forumId;
    private LoadMoreListview listView;
    /**
     * Next page to request. It is reset to 1 before a fresh load and advanced only by
     * onApiSuccess.
     */
    private int page;
    /**
     * Set from the size of each successful reply: 20 or more items means another page may exist.
     */
    private boolean hasMore;
    private MemberAdapter adapter;
    private List<UserInfo> members = new ArrayList<UserInfo>();
    /**
     * Chooses the title, the request, the empty-state wording and whether rows show a remove
     * button.
     */
    private int memberType = 0;//0:成员， 1:管理员， 2：黑名单

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        forumId=intent.getLongExtra("forumId",0);
        memberType=intent.getIntExtra("memberType",0);
        setContentView(R.layout.vfans_member_activity);
        String title;
        // Any other type leaves the title unset.
        if (memberType==0){
            title="成员列表";
            setTitleText(title);
        }
        else if (memberType==1){
            title="管理员列表";
            setTitleText(title);
        }
        else if (memberType==2){
            title="黑名单列表";
            setTitleText(title);
        }

        tipsView = findViewById(R.id.tips);
        tipsText=(TextView)tipsView.findViewById(R.id.tv_tips);

        connectView = findViewById(R.id.connect);
        // Retry after an offline start. It resets paging to page 1, so the first successful reply
        // replaces the list rather than extending it.
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(VFansMemberActivity.this)) {
                    ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
                    return;
                }
                connectView.setVisibility(View.GONE);
                page = 1;
                hasMore = true;
                showLoading();
                loadData();
            }
        });
        listView = (LoadMoreListview) findViewById(R.id.list);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        // Only the blacklist request is paged, so only it gets load-more.
        if (memberType==2){
            listView.setOnLoadMoreListener(this);
        }

        // When offline at start, the connect view is shown instead of a spinner, and the retry
        // button above performs the first load later.
        if (NetToolUtil.isNetworkAvailable(this)) {
            page = 1;
            hasMore = true;
            showLoading();
            loadData();
        } else {
            connectView.setVisibility(View.VISIBLE);
        }
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Sends at most one request, with this activity as the callback; any type other than 1 or 2
     * sends none.
     */
    private void loadData() {
        if(!NetToolUtil.isNetworkAvailable(this))
        {
            ToastUtil.showToast(getApplicationContext(),R.string.connect_net);
            return ;
        }

        if (memberType==1){
            // The admin request sends no page or size, so its single reply fills the whole list.
            ApiClient.getCommunityApi().getAdmins(forumId,this);
        }
        else if (memberType==2){
            ApiClient.getCommunityApi().getBlacklist(forumId, page, 20, this);
        }
    }

    /**
     * Runs after every reply, success or failure, so the tip reflects the list as it then stands.
     * For example, an empty blacklist shows the blacklist wording.
     */
    private void updateEmptyView() {
        if (members.size() == 0) {
            tipsView.setVisibility(View.VISIBLE);
            String member_type_text="圈子成员";
            if (memberType==1){
                member_type_text="管理员";
            }
            else if (memberType==2){
                member_type_text="黑名单";
            }
            tipsText.setText("还没有"+member_type_text+"哦~");
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    /**
     * Page is not changed here, so the next load-more asks for the same page again.
     */
    @Override
    public void onApiFailure(int curStatus, String errorMsg) {
        if (isFinishing()) {
            return;
        }

        hideLoading();
        listView.finishLoading();
        updateEmptyView();
        ToastUtil.showToast(this, errorMsg);
    }

    @Override
    public void onApiSuccess(UserInfoItems t) {
        if (isFinishing()) {
            return;
        }

        hideLoading();
        if (t != null && t.items != null) {
            // Example: a first blacklist page of 20 sets hasMore to true and page to 2. A second
            // page of 7 then sets hasMore to false and page to 3.
            hasMore = t.items.size() >= 20;
            // Clearing on page 1 makes a retry or reload replace the old rows instead of
            // duplicating them.
            if(page == 1) {
                members.clear();
            }
            page++;
            members.addAll(t.items);
            adapter.notifyDataSetChanged();
        } else {
            // A null body or item list ends paging but keeps the rows already shown.
            hasMore = false;
        }
        listView.finishLoading();
        updateEmptyView();
    }

    @Override
    public boolean isCanceled() {
        return isFinishing();
    }

    @Override
    public void onLoadMore() {
        if(NetToolUtil.isNetworkAvailable(this)){
            if(hasMore){
                // No page++ here, because onApiSuccess has already moved page to the next one.
                loadData();
            }else{
                listView.finishLoading(); 
                ToastUtil.showToast(this, "没有更多了");
            }
        }else{
            listView.finishLoading();
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void showLoading(){
        if (loadingView == null){
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView)findViewById(R.id.img);
        }

        if (loadingView != null){
            loadingView.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            animation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(animation);
        }
    }

    @Override
    public void hideLoading(){
        // Checking visibility makes repeated calls harmless, since both list callbacks call this
        // on every reply.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE){
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return members.size();
        }

        /**
         * Returns null for out-of-range positions instead of throwing; getView then leaves the row
         * unbound.
         */
        public UserInfo getUserAt(int position){
            if (position < 0 || position >= members.size()){
                return null;
            }
            return members.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getUserAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            // A new row is inflated and its child views are looked up once; a recycled row gets
            // its holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(VFansMemberActivity.this).inflate(R.layout.blacklist_item, null);
                holder = new ItemHolder((ImageView) convertView.findViewById(R.id.profile),
                        (ImageView)convertView.findViewById(R.id.auth_type_image),
                        (TextView) convertView.findViewById(R.id.name),
                        (Button) convertView.findViewById(R.id.sexAge),
                        (TextView) convertView.findViewById(R.id.signature),
                        (Button) convertView.findViewById(R.id.btn),
                        convertView.findViewById(R.id.relation_status));
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // Set before the null check, so a recycled row never keeps a remove button outside the
            // blacklist.
            holder.removeButton.setVisibility(memberType==2?View.VISIBLE:View.GONE);
            final UserInfo user = getUserAt(position);
            if (user != null) {
                // Blank values are written as empty text, so a recycled row does not show the
                // previous user's name or signature.
                if (!StringUtil.isBlank(user.getNickName())) {
                    holder.name.setText(user.getNickName());
                } else {
                    holder.name.setText("");
                }

                if (!StringUtil.isBlank(user.getAvatarUrl())) {
                    ImageLoader.displayAvatar(VFansMemberActivity.this, user.getAvatarUrl(), holder.profile);
                }
                if (user.isAuthed()&&!StringUtil.isBlank(user.authTypeImgUrl)){
                    ImageLoader.displayImage(VFansMemberActivity.this,user.authTypeImgUrl,holder.authTypeImage);
                    holder.authTypeImage.setVisibility(View.VISIBLE);
                }else{
                    holder.authTypeImage.setVisibility(View.GONE);
                }

                if (!StringUtil.isBlank(user.getSignature())) {
                    holder.signature.setText(user.getSignature());
                } else {
                    holder.signature.setText("");
                }

                // Age is only the difference of calendar years, with the birthday read as epoch
                // milliseconds. Someone whose birthday falls later this year shows one more than
                // their exact age. The background is male for sex 1 and female for any other
                // non-zero value.
                if (user.getSex() != 0 && user.getBirthday() != 0) {
                    Date birthdate = new Date(user.getBirthday());
                    Calendar ca = Calendar.getInstance();
                    int currentYear = ca.get(Calendar.YEAR);
                    ca.setTime(birthdate);
                    int birthdayYear = ca.get(Calendar.YEAR);
                    holder.sexAge.setText(currentYear - birthdayYear + "");
                    holder.sexAge.setBackgroundResource(user.getSex() == 1 ? R.drawable.male : R.drawable.female);
                    holder.sexAge.setVisibility(View.VISIBLE);
                } else {
                    holder.sexAge.setVisibility(View.GONE);
                }

                // Listeners are set on every bind, so each one captures the user now at this
                // position, not the one the recycled row showed before.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success the user is removed from the list by object and the adapter
                        // is refreshed.
                        ApiClient.getUserApi().updateRelation(5, user.getUserId(), new ApiCallback2<ApiResponse>() {
                            @Override
                            public void onApiFailure(int curStatus, String errorMsg) {
                                if (isFinishing()) {
                                    return;
                                }

                                ToastUtil.showToast(VFansMemberActivity.this, errorMsg);
                            }

                            @Override
                            public void onApiSuccess(ApiResponse t) {
                                if (isFinishing()) {
                                    return;
                                }

                                // A refused reply with a blank message shows nothing.
                                if (t.isSuccess()) {
                                    members.remove(user);
                                    adapter.notifyDataSetChanged();
                                    ToastUtil.showToast(VFansMemberActivity.this, "解除黑名单成功");
                                } else if(!StringUtil.isBlank(t.getMsg())) {
                                    ToastUtil.showToast(VFansMemberActivity.this, t.getMsg());
                                }
                            }

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }
                        });
                    }
                });

                // Opens the user's home page, passing the user id under the key "userId".
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VFansMemberActivity.this, UserHomePageActivity.class);
                        intent.putExtra("userId", user.getUserId());
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Holds a row's child views, found once when the row is inflated and kept as the row's tag.
     */
    private class ItemHolder {
        ImageView profile;
        ImageView authTypeImage;
        TextView name;
        Button sexAge;
        TextView signature;
        Button removeButton;
        View relationStatus;

        public ItemHolder(ImageView profile, ImageView authTypeImage,TextView name, Button sexAge, TextView signature,
                          Button removeButton,View relationStatus) {
            this.profile = profile;
            this.authTypeImage=authTypeImage;
            this.name = name;
            this.sexAge = sexAge;
            this.signature = signature;
            this.removeButton = removeButton;
            this.relationStatus = relationStatus;
        }
    }
}
