/*
 * Shows the signed-in user's comment-reply messages as a list. From each row the user can open the
 * commented item, reply inline, or, in edit mode, select the row for deletion. Rows come from the
 * base class paging through replyDao via getTotalCount and queryReplies, and ReplyListAdapter
 * renders the shared replyItems list. Each refresh in notifyAdapter also prefetches missing floor
 * numbers through RuleApiBridge. A reply first confirms with checkComment that the comment still
 * exists, then stores pending ids that the msg_send click submits. The emoticon pager and the soft
 * keyboard share the input area, and the emoticon button switches between them.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.user.message.UserMessageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.util.DateUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Relies on base-class state (listView, replyItems, editMode, pending ids, topView,
 * inputBottomView, commentEdit, replyDao), which must be ready before onActivityCreated calls
 * initViews.
 */
public class CommentReplyFragment extends MessageReplyBaseFragment implements View.OnClickListener{
	private ViewPager emoticonPager;
	private View emoticonButton;
	private EmoticonFragmentAdapter emoticonAdapter;
	private ReplyListAdapter replyAdapter;

	@Override
	protected int getSubType() {
		return 1;
	}

	@Override
	protected int getTabPosition() {
		return 1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews uses getView(), which is available by onActivityCreated, so this setup cannot
		// move into onCreate.
		initViews();
	}

	private void initViews(){
		replyAdapter = new ReplyListAdapter();
		listView.setAdapter(replyAdapter);
		// A row tap has two meanings: in edit mode it only toggles selection; otherwise it checks
		// the comment and navigates to its target.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ReplyItem item = replyItems.get(position);
				if(!editMode){
					checkCommentAndReply(item);
				}else{
					toggleSelect(item);
				}
			}
		});
		// Returns false so the list still scrolls and receives item clicks; the touch only closes
		// the keyboard and emoticon pager and brings the top bar back.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getActivity().getCurrentFocus() != null
						&& getActivity().getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
					topView.setVisibility(View.VISIBLE);
					inputBottomView.setVisibility(View.GONE);
				
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
				return false;
			}
		});
		// These listeners use emoticonPager and emoticonButton, which are assigned further down;
		// that works because the callbacks run only after initViews has finished.
		commentEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
			}
		});
		emoticonButton = getView().findViewById(R.id.btn_emoticon);
		emoticonButton.setOnClickListener(new OnClickListener() {

			@Override
            public void onClick(final View view) {
				StatisticsUtil.onEvent(activityContext, "emoticon_btn_click",null);
				// Focus goes to the edit box first so that the keyboard, when shown, targets
				// commentEdit.
				commentEdit.requestFocus();
				// A selected button means the pager is open. This branch closes the pager and
				// shows the keyboard 100 ms later, after the pager was hidden in this pass.
				if (view.isSelected()) {
					emoticonPager.setVisibility(View.GONE);
					view.setSelected(false);
					((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showKeyboard(commentEdit);
						}
					},100);
				} else {
					// Opening the pager hides the keyboard at once and shows the pager 100 ms
					// later; the selected state is also set only then, so a second tap within 100
					// ms still takes this branch.
					hideSoftInput();
					((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							emoticonPager.setVisibility(View.VISIBLE);
							view.setSelected(true);
						}
					},100);
				}
				
			}
		});
		emoticonPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
		emoticonAdapter = new EmoticonFragmentAdapter(getChildFragmentManager(), new EmoticonLayout.EmoticonSelectListener() {

			@Override
			public void onEmoticonSelected (EmoticonGroup group, EmoticonItem item) {
				try {
					if (item != null) {
						if (item.name != null) {
							EditText editText = commentEdit;
							int index = editText.getSelectionStart();

							// The token has the form "[group_item]", e.g. group "a" and item "b"
							// give "[a_b]". replace(index, index, ...) inserts the rendered span
							// at the cursor without removing text.
							SpannableString ss = EmoticonManager.getInstance().buildEmoticonText(activityContext, String.format("[%s_%s]", group.name, item.name),
									MyApplication.getInstance().getEmoticonSize());
							if (ss != null && ss.length() > 0) {
								editText.getText().replace(index, index, ss, 0, ss.length());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean onDeleteClicked(boolean delSymbol) {
				// Deletes one whole emoticon token when the character before the cursor is "]".
				// Otherwise it deletes one character. It returns false in every case.
				if (delSymbol) {
					try {
						EditText editText = commentEdit;
						int index = editText.getSelectionStart();
						String oldText = editText.getText().toString();
						// Cutting the text at the cursor makes lastIndexOf find the "[" before the
						// cursor. With "hi[a_b]" and the cursor at 7, "[" is at 2, so delete(2, 7)
						// leaves "hi".
						if(index < oldText.length()){
							oldText = oldText.substring(0, index);
						}
						
						Boolean moveSuccess = false;
						if (index > 0 && "]".equals(oldText.substring(index - 1, index))) {
							int oflag = oldText.lastIndexOf("[");
							if (oflag >= 0 && oflag < index) {
								editText.getText().delete(oflag, index);
								moveSuccess = true;
							}
						}
						// Falls back to a single-character delete when no bracket was matched; at
						// cursor 0 nothing is removed.
						if (!moveSuccess && index > 0) {
							editText.getText().delete(index - 1, index);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
				return false;
			}
		});
		emoticonPager.setAdapter(emoticonAdapter);

	}

	/**
	 * Hides the keyboard only when the activity has a focused view with a window token; any
	 * exception is printed and ignored.
	 */
	public void hideSoftInput(){	
		try {
			if (getActivity().getCurrentFocus() != null
					&& getActivity().getCurrentFocus().getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When this tab becomes visible, loads the emoticon packs and syncs the host's tab
		// selection; the cast requires the host to be MessageCommentAllReplyActivity.
		if(isVisibleToUser){
			EmoticonManager.loadPacks();
			((MessageCommentAllReplyActivity)getActivity()).selectTab(1);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Checks run in order: a blank text gives a toast, then a display width under 6 gives a
		// second toast. Missing pending ids only close the input bar, without a request.
		case R.id.msg_send:
			final String content = commentEdit.getText().toString();
			if (content.trim().length() < 1) {
				ToastUtil.showShort(activityContext, activityContext.getResources().getString(R.string.comment_input_content_toast));
				return;
			}
			if(StringUtil.getDisplayWidth(content)<6){
				ToastUtil.showShort(activityContext, activityContext.getResources().getString(R.string.comment_char_not_six_toast));
				return;
			}
			if (pendingSubType == -1 || pendingMessageId == -1 || pendingId == -1) {
				topView.setVisibility(View.VISIBLE);
				inputBottomView.setVisibility(View.GONE);
				return;
			}
			// pendingId is sent as a string. The callback updates views only while the fragment is
			// still added.
			ApiClient.getInstance().submitComment(((MyApplication) activityContext.getApplicationContext()).getCookies(),
					((MyApplication) activityContext.getApplicationContext()).getUserToken(),
					((MyApplication) activityContext.getApplicationContext()).getLoginUserId(), pendingMessageId, pendingId + "",
					pendingSubType, commentEdit.getText().toString(), new ApiCallback2<CommentSubmitResult>() {
						@Override
						public boolean isCanceled() {
							return !(isAdded());
						}

						@Override
						public void onApiSuccess(CommentSubmitResult result) {
							if (isAdded()) {
								ToastUtil.showShort(activityContext, "回复成功！");
								topView.setVisibility(View.VISIBLE);
								inputBottomView.setVisibility(View.GONE);
								commentEdit.setText("");
								// On success the text is cleared; on failure the typed text stays
								// in the box for another try.
								pendingMessageId = -1;
							}

						}

						@Override
						public void onApiFailure(int statusCode, String statusMsg) {
							if (isAdded()) {
								ToastUtil.showShort(activityContext, statusMsg);
							}
						}
					});

			// This cleanup runs right after the request is queued, not on its result.
			// pendingMessageId becomes -1 here, so a second send needs a new reply target from the
			// reply button.
			InputMethodManager inputMethodManager = (InputMethodManager) activityContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

			emoticonPager.setVisibility(View.GONE);
			emoticonButton.setSelected(false);
			((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
			pendingMessageId = -1;

			topView.setVisibility(View.VISIBLE);
			inputBottomView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Reads the base class's replyItems directly. getCount and getItem treat a null list as empty,
	 * but getView indexes it without that check.
	 */
	class ReplyListAdapter extends BaseAdapter {

		public ReplyListAdapter() {

		}

		@Override
		public int getCount() {
			if (replyItems == null) {
				return 0;
			} else {
				return replyItems.size();
			}
		}

		@Override
		public ReplyItem getItem(int position) {
			if (replyItems == null) {
				return null;
			} else {
				return replyItems.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			CommentReplyViewHolder holder;
			// Views are recycled; the holder travels in the view tag, so every field below must be
			// reset on each bind.
			if (view == null) {
				holder = new CommentReplyViewHolder();
				view = holder.inflate(activityContext);
				view.setTag(holder);
			} else {
				holder = (CommentReplyViewHolder) view.getTag();
			}
			final ReplyItem item = replyItems.get(i);
			// Unread rows get a different background from read ones.
			if (item.isNew) {
				view.setBackgroundResource(R.drawable.new_fans_bg);
			} else {
				view.setBackgroundResource(R.drawable.orange_deep_btn);
			}
			if(StringUtil.isBlank(item.avatarUrl)){
				holder.iconView.setImageResource(R.drawable.user_profile_default);
			}else{
				ImageLoader.displayImage(activityContext, item.avatarUrl, holder.iconView);
			}
			//点击头像事件处理
			holder.headLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activityContext, UserHomePageActivity.class);
					intent.putExtra("userId", item.senderUserId);
					startActivity(intent);
				}
			});
			holder.delIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelect(item);
				}
			});
			// The delete icon is shown only in edit mode, and its image reflects item.selected.
			if(editMode){
				holder.delIcon.setVisibility(View.VISIBLE);
				if(item.selected){
					holder.delIcon.setImageResource(R.drawable.msg_del_on);
				}else{
					holder.delIcon.setImageResource(R.drawable.msg_del_chose);
				}
			}else{
				holder.delIcon.setVisibility(View.GONE);
			}
			// When ext is 1 the subject is a fixed string and the title label is hidden. Otherwise
			// the reply text is shown with emoticon tokens rendered as images.
			if(item.ext == 1){
				holder.subjectView.setText(activityContext.getResources().getString(R.string.userhome_message_my));
				holder.subjectTitleView.setVisibility(View.GONE);
			}else{
				holder.subjectTitleView.setVisibility(View.VISIBLE);
				holder.subjectView.setText("");
				SpannableString ss = EmoticonManager.getInstance().buildEmoticonText(activityContext, item.replyContent, MyApplication.getInstance().getEmoticonSize());
				if (ss != null && ss.length() > 0) {
					holder.subjectView.append(ss);
				}
			}			
			// A stored floorCount above 0 wins; otherwise the cached value for contextObjectId is
			// used. For example, floorCount 0 with a cached 5 shows floor 5.
			holder.floorView.setText(activityContext.getResources().getString(R.string.message_comment_reply_floor_num,
					item.floorCount > 0 ? item.floorCount : RuleApiBridge.msgFloorCached(item.contextObjectId)));
			holder.timeView.setText(DateUtil.formatFriendlyTime(item.sendDate, new boolean[0]));
			holder.commentView.setText(item.content);
			// The plain text is set first and then converted; if the conversion is null or empty,
			// the plain text stays.
			SpannableString ss = EmoticonManager.getInstance().buildEmoticonSpannable(activityContext, holder.commentView.getText(),
					MyApplication.getInstance().getEmoticonSize());
			if (ss != null && ss.length() > 0) {
				holder.commentView.setText(ss);
			}
			UserBadgeRenderer.setNameText(getActivity(), holder.nameView, item.nickName, item.hasPermission, null);
			holder.articleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkCommentAndReply(item);
				}
			});
			holder.replyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reply button first confirms that the comment still exists; a
					// checkComment of 1 means it does.
					ApiClient.getInstance().checkComment(item.contextObjectId, new ApiCallback2<CommentCheckEntity>(){
						@Override
						public boolean isCanceled() {
							return !(isAdded());
						}
						@Override
						public void onApiSuccess(CommentCheckEntity data) {
							if(isAdded() && data != null) {
								if (data.checkComment == 1) {
									// View changes and the pending ids are applied on the UI
									// thread. These three ids are what the msg_send handler
									// submits.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											CommentReplyFragment.this.getView().findViewById(R.id.top).setVisibility(View.GONE);
											inputBottomView.setVisibility(View.VISIBLE);
											pendingId = item.objectId;
											pendingSubType = item.commentSubjectType;
											pendingMessageId = item.contextObjectId;
											commentEdit.setHint(getResources().getString(R.string.comment_reply) + item.nickName + ": ");
											commentEdit.requestFocus();
											inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
										}
									});
								} else {
									ToastUtil.showShort(activityContext,  "您回复的评论已经被删除！");
									// Removes the row at the item's current position in the list.
									int pos = replyItems.indexOf(item);
									if (pos >= 0) {
										onItemDeleted(pos);
									}
								}
							}
						}
						@Override
						public void onApiFailure(int statusCode, String statusMsg) {
							ToastUtil.showShort(activityContext, statusMsg);
						}
					});
				}
			});
			return view;
		}
	}

	/**
	 * Counts this user's replies filtered by the values 1 and 0; this total sets how far the base
	 * class pages.
	 */
	@Override
	protected long getTotalCount() {
		return replyDao.countByUserAndSubTypes(userId, 1, 0);
	}

	@Override
	protected List<MessageReplyList> queryReplies(long count) {
		// Loads one page of up to count rows, starting at offset loadedCount.
		return replyDao.findPageByUserAndSubTypes(userId, 0, 1, loadedCount, count);
	}
	/**
	 * Opens the item behind a reply after checkComment confirms it exists. commentSubjectType
	 * chooses the screen: 110 and 2 pass contextObjectType, 210 passes 210, 1 passes 0, and 3
	 * opens a private-message screen. Any other value does nothing.
	 */
	public void checkCommentAndReply(final ReplyItem item) {
		ApiClient.getInstance().checkComment(item.contextObjectId, new ApiCallback2<CommentCheckEntity>(){
			@Override
			public boolean isCanceled() {
				return !(isAdded());
			}

			@Override
			public void onApiSuccess(CommentCheckEntity data) {
				if(isAdded()) {
					if (data == null) {
						return;
					}
					if (data.checkComment == 1) {
						int subtype = item.commentSubjectType;
						if (subtype == 110) {
							AppUtil.startDetailActivity(activityContext, 110, item.contextObjectType, "", item.objectId);
							return;
						}
						if (subtype == 210) {
							AppUtil.startDetailActivity(activityContext, 210, -1, "", item.objectId);
						} else {
							switch (subtype) {
								case 1:
									AppUtil.startDetailActivity(activityContext, 0, -1, "", item.objectId);
									break;
								case 2:
									AppUtil.startDetailActivity(activityContext, item.contextObjectType, -1, "", item.objectId);
									break;
								case 3:
									Intent intent = new Intent(activityContext, UserMessageActivity.class);
									// When ext is 1, the conversation opens with the current
									// user's own id and name; otherwise with objectId and ext2.
									if (item.ext == 1) {
										intent.putExtra("userId", userId);//对方ID 就是 用户ID
										intent.putExtra("userName",((MyApplication) activityContext.getApplicationContext()).getUserName());
									} else {
										intent.putExtra("userId", item.objectId);//对方ID 就是 要发送消息 用户ID
										intent.putExtra("userName", item.ext2);
									}
									activityContext.startActivity(intent);
									break;
								default:
									break;
							}
						}
					} else {
						// A deleted comment is purged everywhere: the local database row, the
						// in-memory list with a redraw, the server-side message, and the
						// message-center unread state.
						ToastUtil.showShort(activityContext, "您回复的评论已经被删除！");
						MessageReplyList items= replyDao.findByMessageId(item.messageId);
						if (items!= null) {
							// The row is looked up by messageId first because deleteById needs the
							// database id, narrowed to int here.
							replyDao.deleteById(items.id.intValue());
						}
						replyItems.remove(item);
						replyAdapter.notifyDataSetChanged();
						requestDelete(item.messageId + "");// 删除消息
						markCenterRead(item.content);
					}
				}
			}

			@Override
			public void onApiFailure(int statusCode, String statusMsg) {
				if (isAdded()) {
					ToastUtil.showShort(activityContext, statusMsg);
				}
			}
		});
	}
	/**
	 * 刷新列表，并补全缺失的楼层号
	 */
	@Override
	protected void notifyAdapter() {
		// The adapter is null until initViews runs, so a refresh before then only attempts floor
		// filling.
		if(replyAdapter!=null){
			replyAdapter.notifyDataSetChanged();
		}
		readwFillFloors();

	}
	/**
	 * Gathers distinct contextObjectIds of rows whose floorCount is 0. The LinkedHashSet drops
	 * duplicates and keeps order, e.g. ids 7, 7, 9 give 7, 9.
	 */
	private void readwFillFloors() {
		try {
			LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
			for (ReplyItem ri : replyItems) {
				if (ri == null || ri.floorCount != 0 || ri.contextObjectId <= 0) {
					continue;
				}
				ids.add(ri.contextObjectId);
			}
			if (ids.isEmpty()) {
				return;
			}
			RuleApiBridge.msgFloorPrefetch(null, new ArrayList<Long>(ids), new Runnable() {
				public void run() {
					try {
						boolean changed = false;
						// After the prefetch, reads the cache again and fills only rows still at
						// 0. It redraws only if some value changed, and calls the adapter directly
						// rather than notifyAdapter, so no new prefetch is started.
						for (ReplyItem ri : replyItems) {
							if (ri == null || ri.floorCount != 0 || ri.contextObjectId <= 0) {
								continue;
							}
							int v = RuleApiBridge.msgFloorCached(ri.contextObjectId);
							if (v > 0) {
								ri.floorCount = v;
								changed = true;
							}
						}
						if (changed && replyAdapter != null) {
							replyAdapter.notifyDataSetChanged();
						}
					} catch (Throwable t) {
					}
				}
			});
		} catch (Throwable t) {
		}
	}
}
