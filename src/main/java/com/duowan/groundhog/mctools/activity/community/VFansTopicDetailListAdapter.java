/*
 * Renders one topic thread as a two-type list: the opening post when the first element of the
 * activity's replyList is a Post, and reply rows for the other entries. getView inflates or
 * recycles a holder and hands it to bindPost or bindReply. Those methods call bindUser for the
 * author block and loadImages or bindImageGrid for attachments. Most state lives on the activity:
 * the list, permission flags, follow state, the lazily built forbid dialog and the id fields that
 * click handlers read. The adapter's own forbidLabel remembers which mute label to update when a
 * mute request succeeds.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.ForbidReasonDialog;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostReply;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the topic detail screen: the post itself in the first row, its replies below.
 */
class VFansTopicDetailListAdapter extends BaseAdapter {
	/**
	 * Owning screen that holds everything this adapter reads and writes: replyList, permission
	 * flags, screen and panel sizes, the shared inflater, postId and postAuthorId, and the forbid
	 * dialog.
	 */
	final VFansTopicDetailActivity activity;
	/**
	 * Set to the mute label that was tapped just before the shared dialog is shown. The dialog's
	 * result listener then updates whichever row opened it, not the row that first created the
	 * dialog.
	 */
	private TextView forbidLabel;

	VFansTopicDetailListAdapter(VFansTopicDetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * Two layouts are recycled separately: type 0 for the post header and type 1 for reply rows.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 0 requires both conditions. If the first entry is not a Post, for example when the list
	 * holds only replies, that entry is still drawn with the reply layout.
	 */
	public int getItemViewType(int position) {
		if (position == 0 && (this.activity.replyList.get(0) instanceof Post)) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getCount() {
		// One row for each replyList entry, so the post header, when present, counts as one row.
		return this.activity.replyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are looked up directly in the activity's replyList, so item objects and ids are not
		// provided here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds one view per post image and stacks them in imageLayout. Each image's width and height
	 * are rescaled once against the screen and cached on the ImageUrl through its scaled flag.
	 * isPost picks the smaller side margin used for the post body.
	 */
	private void loadImages(LinearLayout imageLayout, final List<ImageUrl> images, boolean isPost) {
		if (images == null || images.size() < 1) {
			return;
		}
		int width = images.size();
		// Views are cleared only when there is at least one image. The empty case returns earlier,
		// and bindPost clears the layout itself in that case.
		imageLayout.removeAllViews();
		// One listener serves every image. It reads the 1-based index from the tapped view's tag
		// and opens the full-size viewer over the whole list.
		View.OnClickListener imageClickHandler = new View.OnClickListener() {
			public void onClick(View view) {
				Integer pos = (Integer) view.getTag();
				VFansTopicDetailListAdapter.this.activity.openBigImage(pos, UiUtil.toImageItems(images));
			}
		};
		for (int i = 0; i < width; ++i) {
			ImageUrl img = images.get(i);
			// Null or blank entries are skipped, but their tags are still based on i. The tag
			// therefore stays aligned with the image's index in the original list that
			// openBigImage receives.
			if (img == null || StringUtil.isBlank(img.smallImageUrl))
				continue;
			View v = this.activity.inflater.inflate(R.layout.post_detail_img_item, null);
			final ImageView image = (ImageView) v.findViewById(R.id.image);
			final ImageView logo = (ImageView) v.findViewById(R.id.logo);
			// The GIF badge depends only on the URL suffix. Both branches set visibility because
			// inflated views can carry either default.
			if (img.smallImageUrl.endsWith(".gif")){
				v.findViewById(R.id.gifView).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.gifView).setVisibility(View.GONE);
			}
			image.setBackgroundColor(0xFFF6EACF);
			// Tag is i + 1 because the viewer call takes a 1-based position, the same offset used
			// in bindImageGrid and for the quoted-comment thumbnail.
			image.setTag(i + 1);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setOnClickListener(imageClickHandler);
			// Scaling is done once per ImageUrl and then remembered, so rebinding a recycled row
			// does not shrink an already rescaled size again.
			if (!img.scaled) {
				// Wide images are stretched to the screen width minus a margin, keeping the aspect
				// ratio. Example: 800x600 with keyboardHeight 600, screenWidth 1080 and 22dp =
				// 66px gives percent 0.75, width 1014 and height 760.
				if (img.width >= this.activity.keyboardHeight) {
					float percent = (float) img.height / img.width;
					int imageWidth = VFansTopicDetailListAdapter.this.activity.screenWidth
							- (isPost ? DensityUtil.dip2px(
									VFansTopicDetailListAdapter.this.activity, 22)
									: DensityUtil.dip2px(
											VFansTopicDetailListAdapter.this.activity, 72));
					img.width = imageWidth;
					img.height = (int) (img.width * percent);// 按比例算出来的
					img.scaled = true;
				} else if (img.width < this.activity.keyboardHeight && img.width >= this.activity.emoticonPanelHeight) {
					float percent = (float) img.height / img.width;
					int imageWidth = VFansTopicDetailListAdapter.this.activity.screenWidth
							- DensityUtil.dip2px(
									VFansTopicDetailListAdapter.this.activity, 72);
					// Caps the target width at keyboardHeight, so this band is never drawn wider
					// than that threshold. Example: keyboardHeight 600 and available width 864
					// gives width 600.
					if (this.activity.keyboardHeight <= imageWidth)
						imageWidth = this.activity.keyboardHeight;
					img.width = imageWidth;
					img.height = (int) (img.width * percent);// 按比例算出来的
					img.scaled = true;
				}
			}

			FrameLayout.LayoutParams params = null;
			// A known size gives a fixed box 10dp taller than the scaled image. If either
			// dimension is zero or negative, wrap_content is used so the view can still show.
			if (img.width > 0 && img.height > 0) {
				params = new FrameLayout.LayoutParams(img.width, img.height + DensityUtil.dip2px(VFansTopicDetailListAdapter.this.activity, 10));
			} else {
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			// The placeholder logo shows until the loader reports success. On error the logo and
			// background stay as they are.
			logo.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(this.activity, img.smallImageUrl, image, false,null,null,null,
					new ImageLoader.ImageLoadCallback() {

						@Override
						public void onSuccess() {
							logo.setVisibility(View.GONE);
							image.setBackgroundColor(Color.TRANSPARENT);
						}

						@Override
						public void onError() {

						}
					});
			// Each image view is added with its own params, so images lay out one after another
			// inside imageLayout.
			imageLayout.addView(v, params);
		}
	}

	/**
	 * Fills a reply row from replyList[position]. It sets text, images and the quoted comment,
	 * then wires long-press copy, reply, report, delete and mute. Every branch resets the
	 * visibility of the views it touches, because holders are recycled between replies.
	 */
	private void bindReply(VFansTopicDetailActivity.ReplyViewHolder holder, int position) {
		if (this.activity.replyList == null
				|| this.activity.replyList.size() < position + 1)
			return;
		Object obj = this.activity.replyList.get(position);
		// Guards against a Post reaching the reply binder, which happens when getItemViewType's
		// instanceof check sends an unexpected entry here.
		if (obj == null || obj instanceof Post)
			return;
		final PostReply reply = (PostReply) this.activity.replyList
				.get(position);
		if (reply == null)
			return;
		// status 1 shows a fixed removal notice in its own color and hides the images and quoted
		// comment. Time, author and action buttons are still bound below.
		if (reply.status==1){
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText("==该帖因违规已被删除==");
			holder.content.setTextColor(0xFFBE9574);
			holder.imageGrid.setVisibility(View.GONE);
			holder.beCommentView.setVisibility(View.GONE);
		}else{
			holder.content.setTextColor(0xFF724719);
			if (!StringUtil.isBlank(reply.content)) {
				holder.content.setVisibility(View.VISIBLE);
				// The HTML is rendered first, and emoticon spans are then built from the resulting
				// text. The spannable replaces the text only when it is non-empty, so a null or
				// empty result leaves the HTML rendering in place.
				UiUtil.setHtmlText(holder.content, reply.parsedContent);
				// The boolean tells the emoticon builder whether the reply's author has a
				// non-empty permItemCodeStr.
				SpannableString spannableString = EmoticonManager
						.getInstance().buildEmoticonSpannable(this.activity,
								holder.content.getText(),reply.user!=null&&!TextUtils.isEmpty(reply.user.permItemCodeStr));
				if (spannableString != null && spannableString.length() > 0) {
					holder.content.setText(spannableString);

				}
			} else {
				holder.content.setVisibility(View.GONE);
			}

			if (reply.imageList != null && reply.imageList.size() > 0) {
				holder.imageGrid.setVisibility(View.VISIBLE);
				bindImageGrid(holder, reply.imageList);
			} else {
				holder.imageGrid.setVisibility(View.GONE);
			}
			// The quoted comment block shows the quoted user's nickname, floor, text or removal
			// notice, first thumbnail and time. Nickname falls back to an empty string when beUser
			// or its nickname is missing.
			if (reply.beComment != null) {
				holder.beCommentView.setVisibility(View.VISIBLE);
				final PostReply beComment = reply.beComment;
				holder.beCommentName
						.setText(reply.beUser == null
								|| StringUtil.isBlank(reply.beUser.getNickName()) ? ""
								: reply.beUser.getNickName());
				// The floor number is taken from the quoted comment itself, not from the reply.
				holder.beCommentFloor.setText(String.format("发表于%d楼", beComment.floorCount));
				// A quoted comment with status 1 shows the removal notice and hides its thumbnail,
				// mirroring the reply's own status handling.
				if(beComment.status==1){
					holder.beCommentContent.setVisibility(View.VISIBLE);
					holder.beCommentContent.setText("==该帖因违规已被删除==");
					holder.beCommentImageLayout.setVisibility(View.GONE);
				}else{
					if (StringUtil.isBlank(beComment.content)) {
						holder.beCommentContent.setVisibility(View.GONE);
					} else {
						UiUtil.setHtmlText(holder.beCommentContent, beComment.parsedContent);
						SpannableString spannableString = EmoticonManager
								.getInstance().buildScaledEmoticonSpannable(
										this.activity,
										holder.beCommentContent.getText(),reply.beUser!=null&&!TextUtils.isEmpty(reply.beUser.permItemCodeStr));
						if (spannableString != null && spannableString.length() > 0) {
							holder.beCommentContent.setText(spannableString);
						}
						holder.beCommentContent.setVisibility(View.VISIBLE);
					}

					if (beComment.imageList != null
							&& beComment.imageList.size() > 0) {
						holder.beCommentImageLayout.setVisibility(View.VISIBLE);
						// Only the first quoted image is shown as a thumbnail. Tapping it always
						// opens the viewer at position 1 over all of the quoted comment's images.
						View.OnClickListener listener = new View.OnClickListener() {
							public void onClick(View view) {
								VFansTopicDetailListAdapter.this.activity.openBigImage(1,
										UiUtil.toImageItems(beComment.imageList));
							}
						};
						holder.beReplyImage.setOnClickListener(listener);
						// A blank first URL skips loading, leaving whatever the recycled ImageView
						// held. Loads pass a default drawable for the quoted-comment image.
						if (!StringUtil.isBlank(beComment.imageList.get(0).smallImageUrl)) {
							ImageLoader.loadImage(this.activity,
									beComment.imageList.get(0).smallImageUrl,
									holder.beReplyImage, false, null, null,this.activity.getResources().getDrawable(R.drawable.community_be_comment_default_pic),
									null);
						}
					} else {
						holder.beCommentImageLayout.setVisibility(View.GONE);
					}
				}
				holder.beCommentTime.setText(DateUtil.formatFriendlyTime(
						beComment.publishTime, true));
			} else {
				holder.beCommentView.setVisibility(View.GONE);
			}
		}
		// Long-press copies the text currently shown, which is the emoticon-rendered content or
		// the removal notice. Returning true consumes the event.
		holder.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (v instanceof TextView){
					TextView tv=(TextView)v;
					if (tv != null && tv.getText() != null) {
						String text = tv.getText().toString();
						TopicDetailActivity.showCopyPopup(VFansTopicDetailListAdapter.this.activity,v,text);
					}
				}
				return true;
			}
		});
		holder.time.setText(DateUtil.formatFriendlyTime(reply.publishTime, true));

		// Author header binding is shared with the post row. A null author is handled inside
		// bindUser.
		bindUser(holder, reply.user);

		holder.reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selected comment id is recorded even when the reply has no user. The reply
				// target is only set when a user is present.
				VFansTopicDetailListAdapter.this.activity.selectedCommentId = reply.commentId;
				if (reply.user != null) {
					VFansTopicDetailListAdapter.this.activity.setReplyTarget(reply.user.getUserId(),reply.user.getNickName());
				}
			}
		});

		holder.report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reporting a reply sends both the post id and this reply's commentId. Logged-out
				// users are sent to login instead.
				if(MyApplication.getInstance().isLoggedIn()){
					Intent intent = new Intent(VFansTopicDetailListAdapter.this.activity,CommunityReportActivity.class);
					intent.putExtra("postId", VFansTopicDetailListAdapter.this.activity.postId);
					intent.putExtra("commentId", reply.commentId);
					VFansTopicDetailListAdapter.this.activity.startActivity(intent);
				}else{
					UiUtil.startLoginActivity(VFansTopicDetailListAdapter.this.activity,VFansTopicDetailListAdapter.this.activity.getResources().getString(R.string.comment_need_login_tips),"M社-粉丝圈");
				}
			}
		});

		// By Java precedence this reads as (own reply) OR (canDeleteReply AND reply not already
		// removed). The author can delete their own reply even when its status is 1.
		if (reply.user != null
				&& reply.user.getUserId() == MyApplication.getInstance().getLoginUserId()
				|| (this.activity.canDeleteReply&&reply.status!=1)) {
			holder.delText.setVisibility(View.VISIBLE);

			holder.delText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VFansTopicDetailListAdapter.this.activity.showDeleteDialog(1, reply);
				}
				
			});
		} else {
			holder.delText.setVisibility(View.GONE);
		}
		
		// Moderators see a mute toggle whose label reflects reply.forbid. Without the permission
		// the view is hidden, so a recycled row never keeps it.
		if (this.activity.canForbidTopic) {
			holder.forbidText.setText(reply.forbid == 1 ? "已禁言" : "禁言");
			holder.forbidText.setVisibility(View.VISIBLE);

			holder.forbidText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// forbidTarget comes from the activity's config. Until it is available a tap
					// only calls loadConfig, and the user has to tap again after it loads.
					if (VFansTopicDetailListAdapter.this.activity.forbidTarget != null) {
						// The dialog is built once and stored on the activity. Its listener
						// updates forbidLabel, so later taps on other rows reuse it and only swap
						// the target and label.
						if (VFansTopicDetailListAdapter.this.activity.forbidDialog == null) {
							VFansTopicDetailListAdapter.this.activity.forbidDialog = new ForbidReasonDialog(
									VFansTopicDetailListAdapter.this.activity,
									VFansTopicDetailListAdapter.this.activity.forbidTarget,
									new ForbidReasonDialog.ForbidResultListener() {

										@Override
										public void onForbidden(int resultCode) {
											if (resultCode == 200) {
												VFansTopicDetailListAdapter.this.forbidLabel.setText("已禁言");
											}
										}
									});
						}
						// The target is the reply's author and tieId. forbidLabel is updated
						// before show() so that a result code of 200 relabels the tapped view.
						if (reply.user != null) {
							VFansTopicDetailListAdapter.this.activity.forbidDialog
									.setTarget(reply.user.getUserId(),
											reply.tieId);
							VFansTopicDetailListAdapter.this.forbidLabel = (TextView) v;
							VFansTopicDetailListAdapter.this.activity.forbidDialog.show();
						}
					} else {
						VFansTopicDetailListAdapter.this.activity.loadConfig();
					}
				}

			});
		} else {
			holder.forbidText.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the author block shared by both row types: nickname with badges, signature in the
	 * floor view, avatar, tap-to-profile and the auth-type icon.
	 */
	private void bindUser(VFansTopicDetailActivity.ReplyViewHolder holder, final UserInfo user) {
		// With no user, fixed placeholder text and the default avatar are set and the method
		// returns, so no profile listener or auth icon change is applied.
		if (user == null) {
			holder.name.setText("未知用户");
			holder.floor.setText("");
			holder.profile.setImageResource(R.drawable.user_profile_default);
			return;
		}
		if (!StringUtil.isBlank(user.getNickName())) {
			// Post-header holders also pass their titleText to the styled renderer. Reply holders
			// use the badge renderer on the name view alone.
			if (holder instanceof VFansTopicDetailActivity.DetailReplyViewHolder) {
				UserBadgeRenderer.setNicknameStyled(
						this.activity.context, holder.name,
						((VFansTopicDetailActivity.DetailReplyViewHolder) holder).titleText,
						user, user != null && !TextUtils.isEmpty(user.permItemCodeStr), false, true, true,
						null);
			} else {
				UserBadgeRenderer.setNicknameWithBadges(
						this.activity.context, holder.name, user,
						user != null && !TextUtils.isEmpty(user.permItemCodeStr), false, true, true,
						null);
			}
			// The floor view holds the user's signature here. It is cleared when the nickname is
			// blank.
			holder.floor.setText(user.getSignature());
		} else {
			holder.name.setText("");
			holder.floor.setText("");
		}
		if (!StringUtil.isBlank(user.getAvatarUrl())) {
			ImageLoader.displayAvatar(this.activity,user.getAvatarUrl(),holder.profile);
		} else {
			holder.profile.setImageResource(R.drawable.user_profile_default);
		}

		holder.profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	StatisticsUtil.onEvent(VFansTopicDetailListAdapter.this.activity, "m_user_icon_click", null);
            	VFansTopicDetailListAdapter.this.activity.startActivity(new Intent(VFansTopicDetailListAdapter.this.activity, UserHomePageActivity.class).putExtra("userId",user.getUserId()));
            }
            
        }); 
		
		
		// The verification icon is shown only when userAuthStatus is positive and an icon URL
		// exists. Otherwise it is hidden, which clears any icon left from a recycled row.
		if (user.userAuthStatus <= 0
				|| StringUtil.isBlank(user.authTypeImgUrl)) {
			holder.authTypeImage.setVisibility(View.GONE);
		} else {
			holder.authTypeImage.setVisibility(View.VISIBLE);
			ImageLoader.displayImage(this.activity, user.authTypeImgUrl, holder.authTypeImage);
		}
	}

	/**
	 * Sizes the reply's image grid by image count and attaches a fresh ReplyImageAdapter over the
	 * images. Taps open the viewer at the tapped cell.
	 */
	private void bindImageGrid(VFansTopicDetailActivity.ReplyViewHolder holder,
			final List<ImageUrl> images) {
		if (images == null || images.size() <= 0) {
			return;
		}
		int height = 0;
		// Heights in dp by count: 1 to 3 images give 90, 4 to 6 give 200, 7 or more give 300.
		// Example: 5 images gives 200dp.
		if (images.size() < 4) {
			height = 90;
		} else if (images.size() > 3 && images.size() < 7) {
			height = 200;
		} else {
			height = 300;
		}
		ViewGroup.LayoutParams listParams = holder.imageGrid.getLayoutParams();
		listParams.height = DensityUtil.dip2px(this.activity.context, height) ;

		holder.imageGrid.setLayoutParams(listParams);
		holder.imageGrid.setAdapter(new ReplyImageAdapter(images));
		holder.imageGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int flatPosition, long id) {
						// Grid positions are 0-based, and the viewer takes a 1-based index, the
						// same offset loadImages uses.
						int position = 1 + flatPosition;
						VFansTopicDetailListAdapter.this.activity.openBigImage(position,
								UiUtil.toImageItems(images));
					}
				});

	}

	/**
	 * Binds the opening post: title with flags and topics, follow button, like count, author,
	 * body, images, and the report, delete and moderator toggles. It also records postAuthorId,
	 * which the delete check below depends on.
	 */
	private void bindPost(final VFansTopicDetailActivity.DetailReplyViewHolder holder, int position) {
		if (this.activity.replyList == null
				|| this.activity.replyList.size() < position + 1)
			return;
		final Post post = (Post) this.activity.replyList.get(position);
		if (post == null)
			return;
		// The separator under the post is hidden when the post is the only list entry, meaning
		// there are no replies.
		if(this.activity.replyList.size()==1){
			holder.separator.setVisibility(View.GONE);
		}else{
			holder.separator.setVisibility(View.VISIBLE);
		}
		// The hot flag is passed only when the post is neither pinned nor marked best.
		ForumPostListFragment.setTitleText(this.activity, holder.titleText, post.title, post.topest==1 , post.best==1, post.recommend==1,false, post.topest!=1&&post.best!=1&&post.hotest==1,post.referenceResourceFlag==1);
		TopicSpans.appendTopics(this.activity.context,holder.titleText, post.topics);
		// attendState 0 shows a follow button and 1 shows the followed style. attendedState 1 adds
		// a mutual icon. Any other value keeps the button's space but makes it invisible.
		if (this.activity.attendState == 0) { // 未关注
			holder.attendText.setVisibility(View.VISIBLE);
			holder.attendText.setTextColor(Color.WHITE);
			holder.attendText.setBackgroundResource(R.drawable.topic_detail_attend_bg);
			Drawable drawable = this.activity.getResources().getDrawable(R.drawable.homepage_follow1);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.attendText.setCompoundDrawables(drawable, null, null, null);
			holder.attendText.setText("关注");
		} else if (this.activity.attendState == 1) { // 已关注
			holder.attendText.setBackgroundResource(R.drawable.topic_detail_attend_bg1); 
			holder.attendText.setTextColor(0xFFDDC4A2);
			holder.attendText.setVisibility(View.VISIBLE);
			if(this.activity.attendedState==1){
				Drawable drawable = this.activity.getResources().getDrawable(
						R.drawable.commutative);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.attendText.setCompoundDrawables(drawable, null, null, null);
			}else{
				holder.attendText.setCompoundDrawables(null, null, null, null);
			}
			holder.attendText.setText("已关注");
		}else{
			holder.attendText.setVisibility(View.INVISIBLE);
		}
		
		// Counts of 10000 or more are shown in units of ten thousand with one decimal plus the
		// R.string.wan suffix. Example: 12345 gives 1.2345, shown as "1.2" followed by the suffix.
		if (post.lightCounts>=10000){
			float l = (float)post.lightCounts/10000;
			String temp = new DecimalFormat("##0.0").format(l)+this.activity.getResources().getString(R.string.wan);
			holder.likeText.setText(temp);
		}else{
			holder.likeText.setText(String.valueOf(post.lightCounts));
		}
		// postAuthorId is written before the delete check further down reads it. If post.user is
		// null, the previously stored value is kept.
		if (post.user != null) {
			this.activity.postAuthorId = post.user.getUserId();
		}
		// The follow button only triggers the activity's loadRelation, and the button's appearance
		// comes from attendState on the next bind.
		holder.attendText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VFansTopicDetailListAdapter.this.activity.loadRelation();
			}
		});

		bindUser(holder, post.user);

		holder.time.setText(DateUtil.formatFriendlyTime(post.publishTime,
				true));
		if (!StringUtil.isBlank(post.parsedContent)) {
			holder.content.setVisibility(View.VISIBLE);
			UiUtil.setHtmlText(holder.content, post.parsedContent);
			SpannableString spannableString = EmoticonManager
					.getInstance().buildEmoticonSpannable(this.activity,
							holder.content.getText(),post.user!=null&&!TextUtils.isEmpty(post.user.permItemCodeStr));
			 if (spannableString != null &&
			 spannableString.length() > 0) {
					holder.content.setText(spannableString);
				}
		} else {
			holder.content.setVisibility(View.GONE);
		}
		holder.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (v instanceof TextView){
					TextView tv=(TextView)v;

					if (tv != null && tv.getText() != null) {


						String text = tv.getText().toString();

						TopicDetailActivity.showCopyPopup(VFansTopicDetailListAdapter.this.activity,v,text);
					}
				}

				return true;
			}
		});
		// Post images use loadImages with isPost true. Without images the layout is hidden and
		// emptied, so a recycled header drops old image views.
		if (post.imageList != null && post.imageList.size() > 0) {
			holder.imageLayout.setVisibility(View.VISIBLE);
			loadImages(holder.imageLayout, post.imageList, true);
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.imageLayout.removeAllViews();
		}
		holder.likeText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Liking requires login. The scale animation plays when the request is
						// sent, before any response arrives.
						if (MyApplication.getInstance().isLoggedIn()) {
						ApiClient.getInstance().likePost(
								VFansTopicDetailListAdapter.this.activity.postId,
								new ApiCallback2<ApiResponse>() {
									@Override
									public void onApiFailure(int errCode, String msg) {
										// Each callback returns early once the activity is
										// finishing, and isCanceled reports the same condition to
										// the API client.
										if (VFansTopicDetailListAdapter.this.activity.isFinishing()) {
											return;
										}
										ToastUtil.showErrorToast(
												VFansTopicDetailListAdapter.this.activity, msg);
									}
									@Override
									public void onApiSuccess(
											ApiResponse homePageRespone) {
										if (VFansTopicDetailListAdapter.this.activity.isFinishing()) {
											return;
										}
										// On success the count is incremented locally, the raw
										// number is written and the icon and text turn green.
										// Nothing here stops the user from liking again.
										if (homePageRespone != null && homePageRespone
												.isSuccess()) {
											post.lightCounts++;
											holder.likeText.setText(String.valueOf(post.lightCounts));
									    	Drawable drawable = VFansTopicDetailListAdapter.this.activity.getResources().getDrawable(R.drawable.community_like_green);
									    	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
									    	holder.likeText.setCompoundDrawables(drawable, null, null, null);
									    	holder.likeText.setTextColor(VFansTopicDetailListAdapter.this.activity.getResources().getColor(R.color.green));
										}
									}
									@Override
									public boolean isCanceled() {
										return VFansTopicDetailListAdapter.this.activity
												.isFinishing();
									}
								});
						v.startAnimation(AnimationUtils.loadAnimation(
								VFansTopicDetailListAdapter.this.activity, R.anim.scale_out));
						}else{
							UiUtil.startLoginActivity(VFansTopicDetailListAdapter.this.activity,
									VFansTopicDetailListAdapter.this.activity.getResources().getString(
											R.string.comment_need_login_tips),"M社-粉丝圈");
						}
					}

				});

		holder.report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(MyApplication.getInstance().isLoggedIn()){
					Intent intent = new Intent(VFansTopicDetailListAdapter.this.activity.context,CommunityReportActivity.class);
					intent.putExtra("postId", VFansTopicDetailListAdapter.this.activity.postId);
					VFansTopicDetailListAdapter.this.activity.startActivity(intent);
				}else{
					UiUtil.startLoginActivity(VFansTopicDetailListAdapter.this.activity,VFansTopicDetailListAdapter.this.activity.getResources().getString(R.string.comment_need_login_tips),"M社-粉丝圈");
				}
			}
		});

		// The delete option appears for the post's author or for users with canDeleteTopic.
		// Deletion goes through the activity dialog with type 0 and no reply.
		if (VFansTopicDetailListAdapter.this.activity.postAuthorId == MyApplication.getInstance().getLoginUserId()
				|| VFansTopicDetailListAdapter.this.activity.canDeleteTopic) {
			holder.delText.setVisibility(View.VISIBLE);

			holder.delText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VFansTopicDetailListAdapter.this.activity.showDeleteDialog(0, null);
				}
			});
		} else {
			holder.delText.setVisibility(View.GONE);
		}
		
		// All four moderator controls are hidden first, and each permission check below re-shows
		// only its own control. This resets recycled headers.
		holder.goodText.setVisibility(View.GONE);
		holder.lockText.setVisibility(View.GONE);
		holder.topText.setVisibility(View.GONE);
		holder.topicForbidText.setVisibility(View.GONE);
		
		if (this.activity.canForbidTopic) {
			holder.topicForbidText.setText(post.forbid == 1 ? "已禁言" : "禁言");
			holder.topicForbidText.setVisibility(View.VISIBLE);

			holder.topicForbidText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (VFansTopicDetailListAdapter.this.activity.forbidTarget != null) {
						// Unlike the reply path, the dialog is only created when the post has a
						// user, and the target is the author with the post id.
						if (VFansTopicDetailListAdapter.this.activity.forbidDialog == null&& post.user != null) {
							VFansTopicDetailListAdapter.this.activity.forbidDialog = new ForbidReasonDialog(
									VFansTopicDetailListAdapter.this.activity,
									VFansTopicDetailListAdapter.this.activity.forbidTarget,
									new ForbidReasonDialog.ForbidResultListener() {

										@Override
										public void onForbidden(int resultCode) {
											if (resultCode == 200) {
												VFansTopicDetailListAdapter.this.forbidLabel.setText("已禁言");
											}
										}
									});
						}
						if (post.user != null) {
							VFansTopicDetailListAdapter.this.activity.forbidDialog
									.setTarget(post.user.getUserId(), post.id);
							VFansTopicDetailListAdapter.this.forbidLabel = (TextView) v;
							VFansTopicDetailListAdapter.this.activity.forbidDialog.show();
						}
					} else {
						VFansTopicDetailListAdapter.this.activity.loadConfig();
					}
				}
			});
		}
		// Best, lock and top share one pattern. The label starts from the post's flag, a tap sends
		// a toggle request, and code 200 flips the visible label between its two texts.
		if (this.activity.canBestTopic) {
			holder.goodText.setText(post.best == 1 ? "已加精" : "加精");
			holder.goodText.setVisibility(View.VISIBLE);
			holder.goodText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The new state is derived from the label currently shown, not from post.best,
					// which is not updated here. A rebind therefore shows the stale post flag
					// again.
					ApiClient.getInstance().toggleBestPost(String.valueOf(post.id), 
							new ApiCallback2<BaseRespone>() {
								@Override
								public void onApiFailure(int errCode, String msg) {
									if (VFansTopicDetailListAdapter.this.activity
											.isFinishing()) {
										return;
									}
									if (!StringUtil.isBlank(msg))
										ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(), msg);
								}

								@Override
								public void onApiSuccess(BaseRespone respone) {
									if (VFansTopicDetailListAdapter.this.activity
											.isFinishing()) {
										return;
									}
									if (respone != null) {
										// Only code 200 flips the label. Any non-blank server
										// message is toasted whether or not the toggle succeeded.
										if (respone.getCode() == 200) {
											String body = ((TextView) v).getText()
													.toString();
											((TextView) v).setText(body
													.equals("加精") ? "已加精" : "加精");

										}
										if (!StringUtil.isBlank(respone.getMsg()))
											ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(),
													respone.getMsg());
									}
								}

								@Override
								public boolean isCanceled() {
									return VFansTopicDetailListAdapter.this.activity.isFinishing();
								}
							});
				}
			});
		}
		// Lock toggle, the same pattern as best, driven by post.lockStatus. The server message is
		// toasted without a blank check.
		if (this.activity.canLockTopic) {
			holder.lockText.setText(post.lockStatus == 1 ? "已锁定" : "锁定");
			holder.lockText.setVisibility(View.VISIBLE);
			holder.lockText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					ApiClient.getInstance().toggleLockPost(String.valueOf(post.id),
							new ApiCallback2<BaseRespone>() {
								@Override
								public void onApiFailure(int errCode, String msg) {
									if (VFansTopicDetailListAdapter.this.activity
											.isFinishing()) {
										return;
									}
									if (!StringUtil.isBlank(msg))
										ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(), msg);
								}
								@Override
								public void onApiSuccess(BaseRespone respone) {
									if (VFansTopicDetailListAdapter.this.activity
											.isFinishing()) {
										return;
									}
									if (respone != null) {
										if (respone.getCode() == 200) {
											String body = ((TextView) v).getText()
													.toString();
											((TextView) v).setText(body
													.equals("锁定") ? "已锁定" : "锁定");
										}
										ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(), respone.getMsg());
									}
								}

								@Override
								public boolean isCanceled() {
									return VFansTopicDetailListAdapter.this.activity
											.isFinishing();
								}
							});
				}
			});
		}
		// Top toggle, the same pattern, driven by post.topest, which also chose the pinned flag in
		// the title.
		if (this.activity.canTopTopic) {
			holder.topText.setText(post.topest == 1 ? "已置顶" : "置顶");
			holder.topText.setVisibility(View.VISIBLE);
			holder.topText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					ApiClient.getInstance().toggleTopPost(
									String.valueOf(post.id),
								new ApiCallback2<BaseRespone>() {
									@Override
									public void onApiFailure(int errCode, String msg) {
										if (VFansTopicDetailListAdapter.this.activity
												.isFinishing()) {
											return;
										}
										if (!StringUtil.isBlank(msg))
											ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(), msg);
									}

									@Override
									public void onApiSuccess(
											BaseRespone respone) {
										if (VFansTopicDetailListAdapter.this.activity
												.isFinishing()) {
											return;
										}
										if (respone != null) {
											if (respone.getCode() == 200) {
												String body = ((TextView) v).getText()
														.toString();
												((TextView) v).setText(body
														.equals("置顶") ? "已置顶" : "置顶");
										    }
											ToastUtil.showToast(VFansTopicDetailListAdapter.this.activity.getApplicationContext(), respone.getMsg());
										}
									}

									@Override
									public boolean isCanceled() {
										return VFansTopicDetailListAdapter.this.activity
												.isFinishing();
									}
								});
				}
			});
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view type chooses both the layout and the binder. Recycled views are only passed
		// back for the same type, so a row's tag holds the matching holder.
		int type = getItemViewType(position);
		if (type == 0) {
			VFansTopicDetailActivity.DetailReplyViewHolder holder = null;
			// The post layout's views are looked up once and cached in a DetailReplyViewHolder
			// stored as the view's tag.
			if (convertView == null) {
				convertView = this.activity.inflater.inflate(R.layout.item_vfans_topic_detail_list, null);

				holder = this.activity.new DetailReplyViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.profile = (ImageView) convertView
						.findViewById(R.id.profile);
				holder.content = (TextView) convertView
						.findViewById(R.id.txt_content);
				holder.time = (TextView) convertView
						.findViewById(R.id.txt_time);
				holder.report = (TextView) convertView
						.findViewById(R.id.txt_report);
				holder.floor = (TextView) convertView
						.findViewById(R.id.txt_floor);
				holder.likeText = (TextView) convertView.findViewById(R.id.txt_like);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.title);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.image_layout);
				holder.separator = convertView
						.findViewById(R.id.post_detail_separate);
				holder.authTypeImage = (ImageView) convertView
						.findViewById(R.id.auth_type_image);
				holder.delText = (TextView) convertView
						.findViewById(R.id.txt_del);
				holder.goodText = (TextView) convertView
						.findViewById(R.id.txt_good);
				holder.lockText = (TextView) convertView
						.findViewById(R.id.txt_lock);
				holder.topText = (TextView) convertView
						.findViewById(R.id.txt_top);
				holder.topicForbidText = (TextView) convertView
						.findViewById(R.id.txt_forbid);
				holder.attendText = (TextView) convertView
						.findViewById(R.id.txt_attend);
				convertView.setTag(holder);
			} else {
				holder = (VFansTopicDetailActivity.DetailReplyViewHolder) convertView
						.getTag();
			}
			bindPost(holder, position);
		} else {
			VFansTopicDetailActivity.ReplyViewHolder holder = null;
			// Reply rows use their own layout with the reply button, image grid and quoted-comment
			// views. The post-only fields of the holder stay unset.
			if (convertView == null) {
				convertView = this.activity.inflater.inflate(
						R.layout.item_vfans_topic_detail_list_comment, null);
				// Reply rows also use a DetailReplyViewHolder, which is why the recycled tag is
				// cast to that type below.
				holder = this.activity.new DetailReplyViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.profile = (ImageView) convertView
						.findViewById(R.id.profile);
				holder.content = (TextView) convertView
						.findViewById(R.id.txt_content);
				holder.time = (TextView) convertView
						.findViewById(R.id.txt_time);
				holder.report = (TextView) convertView
						.findViewById(R.id.txt_report);

				holder.reply = (TextView) convertView
						.findViewById(R.id.txt_reply);
				holder.floor = (TextView) convertView
						.findViewById(R.id.txt_floor);
				holder.imageGrid = (GridView) convertView
						.findViewById(R.id.image_gv);
				holder.beCommentView = convertView.findViewById(R.id.be_comment_view);
				holder.beCommentImageLayout = convertView
						.findViewById(R.id.be_comment_image_layout);
				holder.beCommentName = (TextView) convertView.findViewById(R.id.be_comment_name);
				holder.beCommentFloor = (TextView) convertView.findViewById(R.id.be_comment_floor);
				holder.beCommentContent = (TextView) convertView.findViewById(R.id.be_comment_content);
				holder.beReplyImage = (ImageView) convertView
						.findViewById(R.id.be_reply_image);
				holder.beCommentTime = (TextView) convertView.findViewById(R.id.be_comment_time);
				holder.authTypeImage = (ImageView) convertView
						.findViewById(R.id.auth_type_image);
				holder.delText = (TextView) convertView
						.findViewById(R.id.txt_del);
				holder.forbidText = (TextView) convertView
						.findViewById(R.id.txt_forbid);
				convertView.setTag(holder);
			} else {
				holder = (VFansTopicDetailActivity.DetailReplyViewHolder) convertView
						.getTag();
			}
			bindReply(holder, position);
		}
		return convertView;
	}

	/**
	 * Adapter behind a reply's image grid. It holds its own list filled from the caller's images
	 * and shows one thumbnail with a GIF badge per cell.
	 */
	class ReplyImageAdapter extends BaseAdapter {
		ArrayList<ImageUrl> images = new ArrayList<ImageUrl>();

		public ReplyImageAdapter(List<ImageUrl> images) {
			// addAll copies the references into this adapter's list, so later changes to the
			// caller's list do not change the grid's count.
			this.images.addAll(images);
		}

		@Override
		public int getCount() {
			if (this.images != null) {
				return this.images.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (this.images != null && this.images.size() > position) {
				return this.images.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyImageViewHolder holder = null;
			if (convertView == null) {
				holder = new ReplyImageViewHolder();
				convertView = VFansTopicDetailListAdapter.this.activity.inflater.inflate(
						R.layout.item_community_vfans_reply_image, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.gifMark = (ImageView)convertView.findViewById(R.id.gifView);
				convertView.setTag(holder);
			} else {
				holder = (ReplyImageViewHolder) convertView
						.getTag();
			}
			ImageUrl image = this.images.get(position);
			// Cells with a null or blank URL are not loaded and the badge is left as it was. GIF
			// detection uses the same URL-suffix rule as loadImages.
			if (image != null && !StringUtil.isBlank(image.smallImageUrl)) {
				if (image.smallImageUrl.endsWith(".gif")){
					holder.gifMark.setVisibility(View.VISIBLE);
				}else{
					holder.gifMark.setVisibility(View.GONE);
				}
				ImageLoader.loadImage(VFansTopicDetailListAdapter.this.activity, image.smallImageUrl, holder.image,
						false,null,null,null,null);
			}
			return convertView;
		}

		class ReplyImageViewHolder {
			ImageView image;
			ImageView gifMark;
		}
	}
}
