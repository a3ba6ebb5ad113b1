/*
 * Binds each Post in the owning PostListFragment's posts list to a recycled vfans_post_item row.
 * getView inflates a row once and caches its child views in a PostViewHolder kept as the view's
 * tag. On every call it then fills the author block, title, content, image strip and counters from
 * the post. The adapter holds no data of its own: the count and items come from owner.posts, image
 * URLs come from owner.pickImageUrl, and a row tap goes to owner.openPostDetail. The owner must be
 * attached to an activity, because each bind uses getActivity() for inflating and image loading.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.DateUtil;
import com.selbezo.util.StringUtil;

class PostListAdapter extends BaseAdapter {
  /**
   * Supplies the list data, the activity context, and the URL and navigation helpers. The adapter
   * reads owner.posts on every call, so changes to that list appear only after
   * notifyDataSetChanged.
   */
  final PostListFragment owner;

  PostListAdapter(PostListFragment owner) {
    super();
    this.owner = owner;
  }

  @Override
  public int getCount() {
    return owner.posts.size();
  }

  @Override
  public Object getItem(int position) {
    // Throws IndexOutOfBoundsException for a position outside owner.posts.
    return owner.posts.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    PostViewHolder holder;
    // A null view means no recycled row is available. The row is inflated and all child views are
    // looked up once, and the holder is stored as the tag so later binds skip findViewById.
    if (view == null) {
      view = owner.getActivity().getLayoutInflater().inflate(R.layout.vfans_post_item, null);
      holder = new PostViewHolder();
      holder.headIcon = (ImageView) view.findViewById(R.id.head);
      holder.authTypeImage = (ImageView) view.findViewById(R.id.auth_type_image);
      holder.nameText = (TextView) view.findViewById(R.id.name);
      holder.timeText = (TextView) view.findViewById(R.id.time);
      holder.signatureText = (TextView) view.findViewById(R.id.signature);
      holder.titleText = (TextView) view.findViewById(R.id.txt_title);
      holder.contentText = (TextView) view.findViewById(R.id.txt_content);
      holder.picsLayout = view.findViewById(R.id.pics);
      holder.singlePic = (ImageView) view.findViewById(R.id.vfans_post_item_img_single);
      holder.pic1 = (ImageView) view.findViewById(R.id.pic1);
      holder.pic2 = (ImageView) view.findViewById(R.id.pic2);
      holder.pic3 = (ImageView) view.findViewById(R.id.pic3);
      holder.lookCountText = (TextView) view.findViewById(R.id.look);
      holder.replyCountText = (TextView) view.findViewById(R.id.replay);
      holder.bestIcon = (ImageView) view.findViewById(R.id.img_jing);
      holder.picIcon = (ImageView) view.findViewById(R.id.img_tu);
      holder.hotIcon = (ImageView) view.findViewById(R.id.img_re);
      holder.originalIcon = (ImageView) view.findViewById(R.id.img_yuan);
      view.setTag(holder);
    } else {
      // A recycled row keeps whatever the previous post set. For that reason most fields below are
      // set on both branches, either to a value or to empty text or GONE.
      holder = (PostViewHolder) view.getTag();
    }

    final Post post = owner.posts.get(position);
    if (post != null) {
      holder.bestIcon.setVisibility(post.best == 1 ? View.VISIBLE : View.GONE);
      // The hot badge gives way to the best badge: best=1 shows only bestIcon, and best=0 with
      // hotest=1 shows only hotIcon.
      holder.hotIcon.setVisibility(post.hotest == 1 && post.best != 1 ? View.VISIBLE : View.GONE);
      if (!StringUtils.isEmpty(post.title)) {
        holder.titleText.setText(post.title);
      } else {
        holder.titleText.setText("");
      }
      holder.timeText.setText(DateUtil.formatFriendlyTime(post.createTime));
      UserInfo user = post.user;
      if (user != null) {
        if (!StringUtils.isEmpty(user.getNickName())) {
          // The nickname renderer gets both the name view and the title view. It also gets a flag
          // that is true when the user has a non-empty permItemCodeStr, and the same flag picks
          // the emoticon mode for the content below.
          UserBadgeRenderer.setNicknameStyled(owner.getActivity(), holder.nameText, holder.titleText, user, user != null && !TextUtils.isEmpty(user.permItemCodeStr), false, true, true, null);
        }
        if (!StringUtils.isEmpty(user.getSignature())) {
          holder.signatureText.setText(user.getSignature());
        } else {
          holder.signatureText.setText("");
        }
        if (!StringUtils.isEmpty(user.getAvatarUrl())) {
          // With no avatar URL the default profile drawable is loaded into headIcon, so a recycled
          // row does not keep another author's avatar.
          ImageLoader.loadAvatar(owner.getActivity(), user.getAvatarUrl(), holder.headIcon);
        } else {
          ImageLoader.loadImage(owner.getActivity(), R.drawable.user_profile_default, holder.headIcon);
        }
        // The auth badge needs both a positive userAuthStatus and a non-empty badge URL; for
        // example, status 1 with an empty URL hides it.
        if (user.userAuthStatus > 0 && !StringUtil.isEmpty(user.authTypeImgUrl)) {
          ImageLoader.loadImage(owner.getActivity(), user.authTypeImgUrl, holder.authTypeImage, true);
          holder.authTypeImage.setVisibility(View.VISIBLE);
        } else {
          holder.authTypeImage.setVisibility(View.GONE);
        }
      } else {
        // With no user, the name and signature are cleared, the default avatar is shown and the
        // auth badge is hidden.
        holder.nameText.setText("");
        holder.signatureText.setText("");
        ImageLoader.loadImage(owner.getActivity(), R.drawable.user_profile_default, holder.headIcon);
        holder.authTypeImage.setVisibility(View.GONE);
      }

      if (!StringUtils.isEmpty(post.content)) {
        // Plain text is set first. It stays if the emoticon builder returns null or an empty
        // spannable; otherwise the spannable replaces it.
        holder.contentText.setText(post.content);
        EmoticonManager emoticonManager = EmoticonManager.getInstance();
        SpannableString spannable = emoticonManager.buildScaledEmoticonText(owner.getActivity(), post.content,post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr));
        if (spannable != null && spannable.length() > 0) {
          holder.contentText.setText(spannable);
        }
      } else {
        holder.contentText.setText("");
      }
      if (post.imageList != null && post.imageList.size() > 0) {
        holder.picsLayout.setVisibility(View.VISIBLE);
        // One image uses the large singlePic. If the URL for that image is empty, the whole image
        // strip is hidden.
        if (post.imageList.size() == 1) {
          holder.singlePic.setVisibility(View.VISIBLE);
          String smallPic = owner.pickImageUrl(post.imageList, 0);
          if (StringUtils.isEmpty(smallPic)) {
            holder.picsLayout.setVisibility(View.GONE);
          } else {
            ImageLoader.loadImage(owner.getActivity(), smallPic, holder.singlePic, true);
          }
        } else {
          // Two or more images fill pic1 and pic2 from indexes 0 and 1. With exactly two images,
          // pic3 is INVISIBLE, which keeps its space in the layout. With three or more, pic3 gets
          // index 2, and images past index 2 are not shown.
          holder.singlePic.setVisibility(View.GONE);
          String picUrl = owner.pickImageUrl(post.imageList, 0);
          if (!StringUtils.isEmpty(picUrl)) {
            ImageLoader.loadImage(owner.getActivity(), picUrl, holder.pic1, true);
          }
          picUrl = owner.pickImageUrl(post.imageList, 1);
          if (!StringUtils.isEmpty(picUrl)) {
            ImageLoader.loadImage(owner.getActivity(), picUrl, holder.pic2, true);
          }

          if (post.imageList.size() <= 2) {
            holder.pic3.setVisibility(View.INVISIBLE);
          } else {
            holder.pic3.setVisibility(View.VISIBLE);
            picUrl = owner.pickImageUrl(post.imageList, 2);
            if (!StringUtils.isEmpty(picUrl)) {
              ImageLoader.loadImage(owner.getActivity(), picUrl, holder.pic3, true);
            }
          }
        }
      } else {
        holder.picsLayout.setVisibility(View.GONE);
      }
      holder.lookCountText.setText(String.valueOf(post.pvCounts));
      holder.replyCountText.setText(String.valueOf(post.replyCounts));
      // The listener is set on each bind so that it captures this row's post rather than the post
      // the recycled view last showed.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          owner.openPostDetail(post);
        }
      });
    }
    return view;
  }

  /**
   * Caches the row's child views, which getView looks up once when it inflates the row.
   */
  class PostViewHolder {
    ImageView headIcon;
    ImageView authTypeImage;//认证标志
    TextView nameText;
    TextView timeText;
    TextView signatureText;
    TextView titleText;
    TextView contentText;
    View picsLayout;
    ImageView singlePic;
    ImageView pic1;
    ImageView pic2;
    ImageView pic3;
    TextView replyCountText;
    TextView lookCountText;
    ImageView bestIcon;//img_jing
    ImageView picIcon;//img_tu
    ImageView hotIcon;//img_re
    ImageView originalIcon;//img_yuan
  }
}
