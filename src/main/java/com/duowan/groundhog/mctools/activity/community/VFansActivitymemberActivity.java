/*
 * Displays a paged list of a group's active members, fetched twenty at a time for the group id
 * passed in the launching intent. onCreate wires the list and requests page 1. Each onLoadMore
 * call advances page and requests again, and the callback appends the results and decides whether
 * more pages may exist. The spinner is shown and hidden only around page 1; later pages finish the
 * list's loading state instead. A failed later page rolls page back, so the same page number is
 * requested again next time.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.VfansMemberItem;
import com.selbezo.model.entity.community.VfansMemberResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class VFansActivitymemberActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener{

	LoadMoreListview listView;
	/**
	 * Number of the page last requested. It starts at 1, goes up only in onLoadMore, and is
	 * stepped back when a later page fails.
	 */
	int page = 1;
	/**
	 * Stays false until a page comes back with at least 20 items, so until then onLoadMore reports
	 * that there is nothing more.
	 */
	boolean hasMore;
	/**
	 * Cleared in onDestroy; the request callbacks test it to drop replies that arrive after the
	 * activity is gone.
	 */
	Context context;
	BaseAdapter adapter = new VFansActivitymemberAdapter(this);
	List<VfansMemberItem> members = new ArrayList<VfansMemberItem>();
	long groupId;
	private View loadingView;
	private ImageView loadingImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this ;
		setContentView(R.layout.vfans_activity_member);
		setTitleText("本周活跃成员");
		// Falls back to -1 when the extra is absent.
		groupId = getIntent().getLongExtra("groupId", -1);
		listView = (LoadMoreListview)findViewById(R.id.list);
		listView.setOnLoadMoreListener(this);
		listView.setAdapter(adapter);
		loadMembers();
		PushAgent.getInstance(this).onAppStart();
	}

	private void loadMembers(){
		if(page == 1){
			showLoading();
		}
		final VFansActivitymemberActivity host = this ;
		ApiClient.getCommunityApi().getActiveMembers(groupId, page, 20, new ApiCallback2<ApiResponse<VfansMemberResult>>(){

			@Override
			public void onApiFailure(int curStatus, String errorMsg) {
				// Skips all UI work once the activity is destroyed or finishing.
				if(host.context!=null&& !host.isFinishing()){
					if(host.page == 1){
						host.hideLoading();
					}
					// Page 1 is never decremented, so it stays the floor. For example, if page 3
					// fails, page returns to 2 and the next load-more asks for page 3 again.
					if(host.page > 1) host.page--;
					host.listView.finishLoading();
					ToastUtil.showToast(host.getApplicationContext(), errorMsg);
				}
			}

			@Override
			public void onApiSuccess(ApiResponse<VfansMemberResult> t) {
				if (host.context== null || host.isFinishing())
					return;
				if(host.page == 1){
					host.hideLoading();
				}
				host.listView.finishLoading();
				if(t!=null){
					if(t.isSuccess()){
						if(t.getResult() != null && t.getResult().items != null && t.getResult().items.size() > 0){
							// A full page of 20 means more may follow, and 19 or fewer ends
							// paging. An empty or missing item list leaves hasMore as it was.
							host.hasMore = t.getResult().items.size()<20?false:true;
							host.members.addAll(t.getResult().items);
							host.adapter.notifyDataSetChanged();
						}
					}else{
						// Both a refused reply and a null reply undo the page step taken in
						// onLoadMore, as failures do.
						if(host.page > 1) host.page--;
						ToastUtil.showToast(host.getApplicationContext(), t.getMsg());
					}
				}else{
					if(host.page > 1) host.page--;
					ToastUtil.showToast(host.getApplicationContext(), "请求失败");
				}

			}

			@Override
			public boolean isCanceled() {
				// Lets the client drop this callback once the activity is finishing.
				return host.isFinishing();
			}

		});
	}

	@Override
	public void onLoadMore() {
		if(!NetToolUtil.isNetworkAvailable(this)){
			listView.finishLoading();
			ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
			return ;
		}
		if(hasMore){
			// Page is bumped before the request, so loadMembers sends the next page number.
			page++;
			loadMembers();
		}else{
			listView.finishLoading();
			ToastUtil.showToast(this, "没有更多了");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context= null;
	}

	@Override
	public void showLoading(){
		// Views are looked up once and then cached; if the layout has no loading view, nothing is
		// shown.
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
		if (loadingView != null){
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}

}
