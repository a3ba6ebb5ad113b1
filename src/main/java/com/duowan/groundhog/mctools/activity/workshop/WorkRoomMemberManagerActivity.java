/*
 * Lists the members of one studio, fetched 20 per page, and lets a chief or second chief change a
 * member's role, recommend their works, or remove them. onCreate starts the first member page and
 * one fetch of the studio's manager types. A row click opens an action dialog, which leads either
 * to the grant dialog (then changeMemberType) or to a confirm dialog (then removeMember). Both of
 * those reset paging and reload from page 1. The viewer's own role is kept in memberType, which
 * the adapter can overwrite while drawing rows. On leaving, finishWithResult hands that role and
 * the change flags back to the caller.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.dialog.WorkroomGrantDialog;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.workshop.WorkRoomMemebers;
import com.selbezo.model.entity.workshop.WorkRoomMemebersResult;
import com.selbezo.model.entity.workshop.WorkShopMemeberEnums;
import com.selbezo.model.entity.workshop.WorkShopStudioManagerInfo;
import com.selbezo.model.entity.workshop.WorkShopStudioManagerInfoResult;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkRoomMemberManagerActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener ,LoadMoreListview.OnLoadMoreListener{


    /**
     * Holds every page loaded so far, kept sorted by memberComparator; the adapter reads it
     * directly.
     */
    private List<WorkRoomMemebers> members = new ArrayList<WorkRoomMemebers>();
    /**
     * Stays null until getStudioManagers succeeds. The grant dialog is built with whatever value
     * this holds when it is opened, and built again once this value has changed.
     */
    private List<WorkShopStudioManagerInfo> managers;
    /**
     * Holds the list the current memberMenu was built from, so showMemberMenu can tell by
     * reference whether managers has been replaced since.
     */
    private List<WorkShopStudioManagerInfo> menuManagers;

    private LoadMoreListview listView;
    private MemberAdapter adapter;
    private Long studioId;
    private Activity activity;
    /**
     * Next page to request, 1-based; it only advances when a page returns rows.
     */
    private int pageIndex=1;
    private boolean hasMore = true;
    /**
     * Role of the person using this screen, first taken from the intent (-1 when absent) and later
     * overwritten by the adapter when it draws that person's own row.
     */
    private int  memberType;
    /**
     * Set once any role change succeeds, and returned to the caller as an extra.
     */
    private boolean hasChangeMemberJob;
    private WorkRoomMemberMenuDialog actionDialog ;
    private WorkroomGrantDialog memberMenu;
    private LoadingDialog loadingDialog;
    /**
     * Set when RecommendResourceActivity returns RESULT_OK; it adds the recommendWorks extra on
     * exit.
     */
    private boolean recommendWorks;

    // Orders members by their member type
    Comparator<WorkRoomMemebers> memberComparator = new Comparator<WorkRoomMemebers>() {

        @Override
        public int compare(WorkRoomMemebers first, WorkRoomMemebers second) {
            // Ascending by type code: codes 1 and 3 give -2, so the member with type 1 sorts
            // first.
            return first.memberType - second.memberType;
        }
    };

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_room_memeber);
        activity = this;
        // A missing extra gives studio id 0, which is still sent to every API call.
        studioId = getIntent().getLongExtra("studioId",0);
        memberType = getIntent().getIntExtra("memberType", -1);
        listView = (LoadMoreListview)findViewById(R.id.list);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(this);
        setTitleText("成员管理");
        // The full-screen loading state is cleared by hideLoading in either callback of
        // loadMembers.
        showLoading();
        loadMembers();
        loadManagers();

        // The toolbar back button and the hardware back key both leave through finishWithResult,
        // so the caller always receives the result extras.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
    }

    private void showMemberMenu(final long userId,final int memberType) {
        // On the first open, or after getStudioManagers has replaced a null list, the dialog is
        // rebuilt; otherwise the same instance and its remain counter are kept.
        if (memberMenu == null || menuManagers != managers) {
            menuManagers = managers;
            memberMenu = new WorkroomGrantDialog(activity, managers);
        }
        // The listener is replaced on every open so that it captures the userId and memberType of
        // the member just tapped.
        memberMenu.setListener(new WorkroomGrantDialog.GrantListener() {
            @Override
            public void onSelected(final WorkShopStudioManagerInfo info) {
                // The field memberType (the viewer's role) is checked here, while the unqualified
                // memberType in the calls below is this method's parameter, the target's current
                // role.
                if (WorkRoomMemberManagerActivity.this.memberType == WorkShopMemeberEnums.chief.getCode() && info.managerType == WorkShopMemeberEnums.chief.getCode()) {
                    DialogHelper.showSimpleConfirmDialog(activity, getResources().getString(R.string.workroom_grant_chief), new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // Only a callback whose first argument equals 1 counts as confirmed;
                            // any other answer drops the change.
                            if (args != null && args[0].equals(1))
                                changeMemberType(userId, info.managerType, memberType);
                        }
                    });
                    return;
                }
                changeMemberType(userId, info.managerType, memberType);
            }
        });

        // Re-evaluated on each show because remain may have changed through changeMemberType.
        memberMenu.updateSecondChiefVisibility();
        memberMenu.show();
    }

    private void loadManagers() {
        // Fetched at most once per screen: after a success managers stays non-null, and after a
        // failure it stays null with only a toast shown.
        if (managers == null)
            ApiClient.getInstance().getStudioManagers(studioId, new ApiCallback2<WorkShopStudioManagerInfoResult>() {
                @Override
                public void onFailure(int code, String message) {
                    if (!StringUtil.isBlank(message)) {
                        ToastUtil.show(activity.getApplicationContext(), message);
                    }
                }

                @Override
                public void onSuccess(WorkShopStudioManagerInfoResult result) {
                    // Replacing the reference makes the next showMemberMenu rebuild its dialog.
                    managers = result.items;
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }
            });
    }

    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("memberType", memberType);
        intent.putExtra("hasChangeMemberJob", hasChangeMemberJob);
        // The key is added only when true, so the caller sees it missing rather than false
        // otherwise.
        if (recommendWorks) intent.putExtra("recommendWorks", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Expects memberMenu to exist, since it is only reached from the grant dialog's listener;
     * oldType is the target's role before the change.
     */
    public void changeMemberType(long userId, final int newType,final int oldType) {
        memberMenu.dismiss();
        showLoadingDialog("请求中...");
        ApiClient.getInstance().setMemberType(studioId, userId, newType, new ApiCallback2<BaseRespone>() {
            @Override
            public void onFailure(int code, String message) {
                hideLoadingDialog();
                if (!StringUtil.isBlank(message)) {
                    ToastUtil.show(activity.getApplicationContext(), message);
                }
            }

            @Override
            public void onSuccess(BaseRespone result) {
                hideLoadingDialog();
                if (result != null)
                ToastUtil.show(activity.getApplicationContext(), result.getMsg());
                // A toast shows for any non-null reply, but the list and counters change only when
                // the code is 200.
                if (result == null || result.getCode() != 200) return;
                hasChangeMemberJob = true;
                // Restarting at page 1 makes the next successful load clear the list, so the new
                // role shows up in the re-sorted list.
                hasMore = true;
                pageIndex = 1;
                loadMembers();
                // Adjust the second-chief count when that role is gained or lost
                if (memberMenu != null) {
                    // Example: remain 2; promoting a normal member to second chief gives 1, and
                    // demoting that second chief again gives 2. Moves that neither gain nor lose
                    // that role leave remain as it is.
                    if (newType == WorkShopMemeberEnums.secondChief.getCode() && oldType != WorkShopMemeberEnums.secondChief.getCode())
                        memberMenu.setRemain(memberMenu.getRemain() - 1);
                    else if (newType != WorkShopMemeberEnums.secondChief.getCode() && oldType == WorkShopMemeberEnums.secondChief.getCode())
                        memberMenu.setRemain(memberMenu.getRemain() + 1);
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }});
    }

    public void showMemberActions(final WorkRoomMemebers member) {


        // One action dialog is reused for the whole screen; bindMember refreshes its content for
        // the tapped member and the viewer's role.
        if (actionDialog == null) {
            actionDialog = new WorkRoomMemberMenuDialog(activity);

        }
        actionDialog.bindMember(member, memberType);
        actionDialog.setListener(new WorkRoomMemberMenuDialog.MemberMenuListener() {
            @Override
            public void onMenuItemClick(int resId) {
                switch (resId) {
                    // Leads to the grant dialog with the target's id and current role.
                    case R.id.btn_permissions:
                        showMemberMenu(member.user.getUserId(), member.memberType);
                        break;
                    case R.id.btn_introduce:
                        Intent intent = new Intent(activity, RecommendResourceActivity.class);
                        intent.putExtra("userId", member.user.getUserId());
                        intent.putExtra("workshopId", studioId);
                        intent.putExtra("userName", member.user.getNickName());
                        // Request code 0 is the one onActivityResult checks to set recommendWorks.
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.btn_remove:
                        DialogHelper.showSimpleConfirmDialog(activity, getString(R.string.workroom_remove_memeber), new Callback() {
                            @Override
                            public void invoke(Object... args) {
                                // As with the chief grant, only a first argument equal to 1 goes
                                // on to the removal request.
                                if (args != null && args[0].equals(1))
                                    removeMember(member);
                            }
                        });

                        break;
                }
                // Runs after any item, so the action dialog closes even while the follow-up dialog
                // or activity opens.
                actionDialog.dismiss();
            }
        });

        actionDialog.show();
    }

    public void showLoadingDialog(String message) {
        // Created lazily and then reused by every request that shows progress.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(activity);
        loadingDialog.showMessage(message);
    }

    @Override
    public void onLoadMore() {
        // The list view asks for the next page; pageIndex already points past the last page that
        // returned rows.
        loadMembers();
    }

    /**
     * On code 200 the row is dropped locally and paging restarts from page 1.
     */
    public void removeMember(final WorkRoomMemebers member) {
        showLoadingDialog("请求中...");
        ApiClient.getInstance().removeStudioMember(studioId, member.user.getUserId(), new ApiCallback2<BaseRespone>() {
            @Override
            public void onFailure(int code, String message) {
                hideLoadingDialog();
                if (!StringUtil.isBlank(message)) {
                    ToastUtil.show(activity.getApplicationContext(), message);
                }
            }

            @Override
            public void onSuccess(BaseRespone result) {
                hideLoadingDialog();
                if (result != null)
                    ToastUtil.show(activity.getApplicationContext(), result.getMsg());
                if (result == null || result.getCode() != 200) return;
                // The row disappears at once, before the page 1 reload replaces the whole list.
                members.remove(member);
                adapter.notifyDataSetChanged();
                hasMore = true;
                pageIndex = 1;
                loadMembers();
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }});
    }

    public void loadMembers() {
        if (!hasMore) {
            ToastUtil.show(getApplicationContext(), R.string.no_more_data);
        }
        // Requests 20 rows of page pageIndex; both callbacks end the list view's loading state.
        ApiClient.getInstance().getStudioMembers(studioId, pageIndex,20, new ApiCallback2<WorkRoomMemebersResult>() {
            @Override
            public void onFailure(int code, String message) {
                listView.finishLoading();
                hideLoading();
                // A failed request blocks further paging until a role change or removal resets
                // hasMore.
                hasMore = false;
                if (!StringUtil.isBlank(message)) {
                    ToastUtil.show(activity.getApplicationContext(), message);
                }
            }

            @Override
            public void onSuccess(WorkRoomMemebersResult result) {
                hideLoading();
                // Cleared first and set again only when rows arrive. Example: page 1 returns 20
                // rows, so pageIndex becomes 2 and hasMore true; page 2 returns none, so hasMore
                // stays false and pageIndex stays 2.
                hasMore = false;
                listView.finishLoading();
                if (result != null) {
                    // On page 1 the old rows are cleared only when the result is non-null, so a
                    // null result keeps the current list on screen.
                    if (pageIndex == 1) members.clear();
                    if (result.items != null && result.items.size() > 0) {
                        members.addAll(result.items);
                        ++pageIndex;
                        hasMore = true;
                    }
                    // The whole list is re-sorted after each page, so rows from a later page can
                    // move in among earlier ones.
                    Collections.sort(members, memberComparator);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }});
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismissDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // 0 is the request code used for RecommendResourceActivity in showMemberActions.
            if (requestCode == 0) {
                recommendWorks = true;
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexed by position because getItemId returns 0 for every row.
        WorkRoomMemebers member = members.get(position);
        // Only a viewer whose role is chief or second chief gets the menu, and only for rows that
        // have a user; everyone else gets a no-permission toast.
        if (member.user != null && (memberType == WorkShopMemeberEnums.chief.getCode() || memberType == WorkShopMemeberEnums.secondChief.getCode())) showMemberActions(member);
        else ToastUtil.show(activity.getApplicationContext(), "无权限做任何操作");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    class MemberAdapter extends BaseAdapter{

        public WorkRoomMemebers getMember(int index) {
            return members.get(index);
        }


        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            return getMember(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            MemberViewHolder viewHolder;
            if (view == null) {
                viewHolder = new MemberViewHolder();
                // Inflated with a null parent, so the row is not attached here; the list view adds
                // it.
                view = LayoutInflater.from(activity).inflate(R.layout.activity_work_room_memeber_item, null);
                viewHolder.authView = (ImageView)view.findViewById(R.id.iv_auth);
                viewHolder.avatarView = (ImageView)view.findViewById(R.id.iv_icon);
                viewHolder.badgeView = (ImageView)view.findViewById(R.id.iv_badge);
                viewHolder.menuView = (ImageView)view.findViewById(R.id.iv_menue);
                viewHolder.nameView = (TextView)view.findViewById(R.id.tv_name);
                viewHolder.nicknameView = (TextView)view.findViewById(R.id.tv_nickname);
                view.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) view.getTag();
            }
            WorkRoomMemebers wmember = members.get(position);
            UserInfo member = wmember.user;
            if (member != null) {
                // Reset on every bind because a recycled row may still show the badge of the user
                // drawn there before.
                viewHolder.authView.setVisibility(View.GONE);
                if (!(StringUtil.isBlank(member.getAvatarUrl()))) {
                    String imgUrl = member.getAvatarUrl();
                    ImageLoader.loadImage(activity, imgUrl, viewHolder.avatarView);
                } else {
                    viewHolder.avatarView.setImageDrawable(null);
                }
                if (!StringUtil.isBlank(member.authTypeImgUrl)) {
                    viewHolder.authView.setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(activity, member.authTypeImgUrl, viewHolder.authView, true);
                }
                // Drawing the viewer's own row updates the activity's memberType. That value is
                // the one onItemClick checks and finishWithResult returns, so it can change as
                // rows scroll into view.
                if (MyApplication.getInstance().getCurrentUserId() == member.getUserId()) memberType = wmember.memberType;
                viewHolder.nicknameView.setText(WorkShopMemeberEnums.getName(wmember.memberType));
                // The user object's hash is stored on the name view, so a recycled row that
                // already shows this same user skips redrawing the nickname and badges.
                Integer hash = member.hashCode();
                if (!hash.equals(viewHolder.nameView.getTag())) {
                    viewHolder.nameView.setTag(hash);
                    // The badge flag is true only when permItemCodeStr is non-empty.
                    UserBadgeRenderer.setNicknameWithBadges(activity, viewHolder.nameView, member, member != null && !TextUtils.isEmpty(member.permItemCodeStr), false, false, true, null);
                }


            }
            return view;
        }

        /**
         * Holds the row's views, found once at inflation and reached through the row's tag
         * afterward.
         */
        class MemberViewHolder{
            ImageView avatarView;
            TextView nameView;
            TextView nicknameView;
            ImageView authView;
            ImageView badgeView;
            ImageView menuView;

        }

    }
}
