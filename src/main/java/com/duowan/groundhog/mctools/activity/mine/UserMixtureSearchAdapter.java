/*
 * Binds each entry of activity.items to a recycled row view and handles the follow button and row
 * taps for that entry. getView fills the row from the item's user and userRela, and its click
 * handler sends an add or cancel attention request through ApiClient, then writes the new attend
 * value back into the same UserItem. Two maps let requests outlive view recycling: pendingItems
 * marks items with a request in flight, and boundItems records which item each holder currently
 * shows. A reply therefore updates the holder directly only if it still shows the requesting item;
 * otherwise notifyDataSetChanged lets getView redraw the rows from the updated data.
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

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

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

/**
 * Row count is always activity.items.size(). The header and footer belong to the ListView, not to
 * this adapter.
 */
class UserMixtureSearchAdapter extends BaseAdapter {
		/**
		 * Only the activity reference is kept. items is read through it on every call, so the
		 * adapter has no copy of its own to keep in sync.
		 */
		public UserMixtureSearchAdapter(UserMixtureSearchActivity activity) {
			super();
			this.activity = activity;
		}

		final UserMixtureSearchActivity activity;

		/**
		 * Items with a follow request in flight. The set compares by identity, so two UserItem
		 * objects that are equal by equals still count as separate rows. An entry is added on tap
		 * and removed when a reply arrives while the activity is not finishing.
		 */
		private final Set<UserItem> pendingItems = Collections.newSetFromMap(new IdentityHashMap<UserItem, Boolean>());

		/**
		 * Maps each holder to the item it last displayed. Each getView call overwrites the entry
		 * for its holder. The weak keys let entries for holders that are no longer reachable drop
		 * out.
		 */
		private final Map<UserMixtureSearchActivity.ItemViewHolder, UserItem> boundItems = new WeakHashMap<UserMixtureSearchActivity.ItemViewHolder, UserItem>();

		@Override
		public int getCount() {
			return activity.items.size();
		}

		@Override
		public Object getItem(int postion) {
			// Every row returns null here and 0 as its id. Row data is read from activity.items by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int postion) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final UserMixtureSearchActivity.ItemViewHolder holder;
			// The holder is stored as the view tag and reused on recycling. Every field set below
			// is set on both branches so no state leaks from the previous row.
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.my_activity_list_item, null);
				holder = activity.new ItemViewHolder((ImageView) view.findViewById(R.id.profile), (ImageView) view.findViewById(R.id.auth_type_image),
						(TextView) view.findViewById(R.id.name), (TextView) view.findViewById(R.id.signature), view.findViewById(R.id.action),
						view.findViewById(R.id.relation_status), (ImageView) view.findViewById(R.id.attend_icon), (TextView) view.findViewById(R.id.attend_txt),
						(ImageView) view.findViewById(R.id.loading_img), (TextView) view.findViewById(R.id.myself_txt));
				view.setTag(holder);
			} else {
				holder = (UserMixtureSearchActivity.ItemViewHolder) view.getTag();
			}
			final UserItem item = activity.items.get(position);
			// Recorded before any view is touched. Reply callbacks compare against this to tell
			// whether the holder has since been recycled for a different row.
			boundItems.put(holder, item);
			if (item != null && item.user != null) {
				// The fourth argument is true only when the user has a non-empty permItemCodeStr.
				UserBadgeRenderer.setNicknameWithBadges(activity, holder.nameText, item.user, (item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr)), true, true, true, null);
				if (!StringUtil.isBlank(item.user.getAvatarUrl())) {
					ImageLoader.loadAvatar(activity, item.user.getAvatarUrl(), holder.profileImage);
				} else {
					holder.profileImage.setImageResource(R.drawable.user_profile_default);
				}
				// The auth icon needs both an authed user and a non-blank icon URL. Without both,
				// the view is hidden so a recycled row does not keep the previous user's icon.
				if (item.user.isAuthed() && !StringUtil.isBlank(item.user.authTypeImgUrl)) {
					ImageLoader.loadImage(activity, item.user.authTypeImgUrl, holder.authImage, true);
					holder.authImage.setVisibility(View.VISIBLE);
				} else {
					holder.authImage.setVisibility(View.GONE);
				}
				holder.signatureText.setText(item.user.getSignature());
				// A nonzero attend means this user is followed. relationStatusView shows only when
				// attended is exactly 1.
				if (item.userRela != null && item.userRela.attend != 0) {
					holder.attendIcon.setImageResource(R.drawable.followed);
					holder.attendText.setText("取消关注");
					holder.attendText.setTextColor(0xffddc4a2);
					if (item.userRela.attended == 1) {
						holder.relationStatusView.setVisibility(View.VISIBLE);
					} else {
						holder.relationStatusView.setVisibility(View.GONE);
					}
				} else {
					holder.attendIcon.setImageResource(R.drawable.follow);
					holder.attendText.setText("关注");
					holder.attendText.setTextColor(0xff95ca7e);
					holder.relationStatusView.setVisibility(View.GONE);
				}
				// On the current user's own row, the "myself" label replaces the follow button and
				// spinner.
				if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
					holder.myselfText.setVisibility(View.VISIBLE);
					holder.actionView.setVisibility(View.GONE);
					holder.loadingImage.setVisibility(View.GONE);
				} else {
					holder.myselfText.setVisibility(View.GONE);
					// Restores the spinner if a follow request started for this row's user is still
					// running.
					boolean pending = pendingItems.contains(item);
					holder.actionView.setVisibility(pending ? View.GONE : View.VISIBLE);
					holder.loadingImage.setVisibility(pending ? View.VISIBLE : View.GONE);
				}
				// 关注或取消关注该用户，成功时更新按钮状态和userRela的attend
				holder.actionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A login tip is shown instead when not logged in, and no request is sent.
						if (((MyApplication) (activity.getApplication())).isLoggedIn()) {
							// The spinner is shown and the item marked pending before the request
							// is sent. A rebind during the request then restores the spinner from
							// pendingItems.
							holder.showLoading();
							pendingItems.add(item);
							// The current attend value picks the request: nonzero sends a cancel,
							// while zero or a missing relation sends an add.
							if (item.userRela != null && item.userRela.attend != 0) {
								ApiClient.getInstance().cancelAttention(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {

									@Override
									public boolean isCanceled() {
										return activity.isFinishing();
									}

									@Override
									public void onApiSuccess(ApiResponse result) {
										if (activity.isFinishing()) {
											return;
										}
										// The item is removed before the success check, so a reply
										// with an error also ends the pending state.
										pendingItems.remove(item);
										if (result.isSuccess()) {
											// Only attend changes locally; attended keeps its last
											// loaded value.
											item.userRela.attend = 0;
											// For example, holder H showed item A when its button
											// was tapped and was then scrolled onto item B.
											// boundItems.get(H) is B, so H's views stay as B's and
											// only A's data changes.
											if (boundItems.get(holder) == item) {
												holder.attendIcon.setImageResource(R.drawable.follow);
												holder.attendText.setText("关注");
												holder.attendText.setTextColor(0xff95ca7e);
												holder.relationStatusView.setVisibility(View.GONE);
											}
										} else {
											Toast.makeText(activity.getApplicationContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
										}
										// When the holder now shows another item, a full rebind
										// redraws A's row, if it is visible, from A.userRela and
										// pendingItems, with the spinner now off.
										if (boundItems.get(holder) == item) {
											holder.hideLoading();
										} else {
											notifyDataSetChanged();
										}
									}

									@Override
									public void onApiFailure(int resultCode, String msg) {
										if (activity.isFinishing()) {
											return;
										}
										pendingItems.remove(item);
										Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
										// On failure attend is left unchanged, so hiding the
										// spinner brings back the button in its previous state.
										if (boundItems.get(holder) == item) {
											holder.hideLoading();
										} else {
											notifyDataSetChanged();
										}
									}

								});
							} else {
								ApiClient.getInstance().addAttention(1, item.user.getUserId(), new ApiCallback2<ApiResponse>() {

									@Override
									public boolean isCanceled() {
										return activity.isFinishing();
									}

									@Override
									public void onApiSuccess(ApiResponse result) {
										if (activity.isFinishing()) {
											return;
										}
										pendingItems.remove(item);
										if (result.isSuccess()) {
											// A user who was never followed may have no relation
											// object yet, so one is created before attend is set.
											if (item.userRela == null) {
												// The new relation keeps its default field values.
												// Only attend is set, so attended stays at its
												// default.
												item.userRela = new UserRelative();
											}
											item.userRela.attend = 1;
											if (boundItems.get(holder) == item) {
												holder.attendIcon.setImageResource(R.drawable.followed);
												holder.attendText.setText("取消关注");
												holder.attendText.setTextColor(0xffddc4a2);
												// Here attended of 0 hides the relation view and any
												// other value shows it. getView shows it only when
												// attended equals 1.
												if (item.userRela.attended == 0) {
													holder.relationStatusView.setVisibility(View.GONE);
												} else {
													holder.relationStatusView.setVisibility(View.VISIBLE);
												}
											}
										} else {
											ToastUtil.show(activity.getApplicationContext(), result.getMsg());
										}
										if (boundItems.get(holder) == item) {
											holder.hideLoading();
										} else {
											notifyDataSetChanged();
										}
									}

									@Override
									public void onApiFailure(int resultCode, String msg) {
										if (activity.isFinishing()) {
											return;
										}
										pendingItems.remove(item);
										ToastUtil.show(activity.getApplicationContext(), msg);
										if (boundItems.get(holder) == item) {
											holder.hideLoading();
										} else {
											notifyDataSetChanged();
										}
									}

								});
							}
						} else {
							// Only a login tip is shown on this path. The item is never marked
							// pending, so the row keeps its current state.
							UiUtil.showLoginTip(activity, activity.getResources().getString(R.string.comment_need_login_tips), "查找用户/添加好友");
						}
					}
				});

			}
			// Tapping a row records userId so onResume refreshes this user's relation. Each
			// relation extra is 0 when no relation is loaded.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows whose item or user is null ignore the tap, so activity.userId keeps its
					// previous value.
					if (item == null || item.user == null) {
						return;
					}
					activity.userId = item.user.getUserId();
					Intent intent = new Intent();
					intent.setClass(activity, UserHomePageActivity.class);
					intent.putExtra("userId", item.user.getUserId());
					intent.putExtra("attent", item.userRela == null ? 0 : item.userRela.attend);
					intent.putExtra("attented", item.userRela == null ? 0 : item.userRela.attended);
					intent.putExtra("black", item.userRela == null ? 0 : item.userRela.black);
					activity.startActivity(intent);
				}
			});
			// The same view object is returned whether it was inflated here or passed in for
			// reuse, with its holder still set as the tag.
			return view;
		}

	}
