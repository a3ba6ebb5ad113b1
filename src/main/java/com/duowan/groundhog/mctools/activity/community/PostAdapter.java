/*
 * Binds each entry of the fragment's posts list to a vfans_post_item row, reusing rows through a
 * ViewHolder kept in the row's tag. Each bind sets the best and hot icons, title, emoticon
 * content, relative time, author details, one of two image layouts and the counts. Row clicks go
 * back to the fragment's openPostDetail. Count and items come straight from fragment.posts, so
 * after changing that list the fragment calls notifyDataSetChanged.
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

class PostAdapter extends BaseAdapter {
    /**
     * Source of the post list, the activity used for inflating and image loading, and the
     * image-url and click helpers.
     */
    final NewestFragment fragment;

    PostAdapter(NewestFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Caches the row's child views so a recycled row is rebound without repeated findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView head, authTypeImage;
        TextView name, time, signature;
        TextView title;
        TextView content;
        View pics;
        ImageView singleImage;
        View picLayout;
        ImageView pic1;
        ImageView pic2;
        ImageView pic3;
        TextView replyCount;
        TextView viewCount;
        ImageView bestIcon;
        ImageView picIcon;
        ImageView hotIcon;
        ImageView originalIcon;
    }

    @Override
    public int getCount() {
        return fragment.posts.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so nothing can tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View itemView;
        // A row is inflated and its views looked up only when the list offers no recycled view.
        if (convertView == null) {

            itemView = fragment.getActivity().getLayoutInflater().inflate(R.layout.vfans_post_item, null);

            holder = new ViewHolder();
            holder.head = (ImageView) itemView.findViewById(R.id.head);
            holder.authTypeImage = (ImageView) itemView.findViewById(R.id.auth_type_image);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.time = (TextView) itemView.findViewById(R.id.time);
            holder.signature = (TextView) itemView.findViewById(R.id.signature);
            holder.title = (TextView) itemView.findViewById(R.id.txt_title);
            holder.content = (TextView) itemView.findViewById(R.id.txt_content);
            holder.pics = itemView.findViewById(R.id.pics);
            holder.singleImage = (ImageView) itemView.findViewById(R.id.vfans_post_item_img_single);

            holder.picLayout = itemView.findViewById(R.id.pic_layout);
            holder.pic1 = (ImageView) itemView.findViewById(R.id.pic1);
            holder.pic2 = (ImageView) itemView.findViewById(R.id.pic2);
            holder.pic3 = (ImageView) itemView.findViewById(R.id.pic3);
            holder.viewCount = (TextView) itemView.findViewById(R.id.look);
            holder.replyCount = (TextView) itemView.findViewById(R.id.replay);
            holder.bestIcon = (ImageView) itemView.findViewById(R.id.img_jing);
            holder.picIcon = (ImageView) itemView.findViewById(R.id.img_tu);
            holder.hotIcon = (ImageView) itemView.findViewById(R.id.img_re);
            holder.originalIcon = (ImageView) itemView.findViewById(R.id.img_yuan);
            itemView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }

        final Post post = fragment.posts.get(position);
        if (post != null) {
            // Best wins over hot: best=1 with hotest=1 shows only the best icon, and hotest=1 with
            // best=0 shows only the hot icon.
            holder.bestIcon.setVisibility(post.best == 1?View.VISIBLE:View.GONE);
            holder.hotIcon.setVisibility(post.hotest == 1&&post.best!=1?View.VISIBLE:View.GONE);
            if (!StringUtils.isEmpty(post.title)) {
                holder.title.setText(post.title);
            } else {
                // Every field is set explicitly, including to empty, because a recycled row still
                // shows the previous post's values.
                holder.title.setText("");
            }
            if (!StringUtils.isEmpty(post.content)) {
                // Plain text is set first and replaced by the emoticon span only when that span is
                // non-empty; the flag passed says whether the author has a non-empty
                // permItemCodeStr.
                holder.content.setText(post.content);
                SpannableString mConetnt = EmoticonManager.getInstance().buildScaledEmoticonText(fragment.getActivity(), post.content,
                        post.user!=null && !TextUtils.isEmpty(post.user.permItemCodeStr));
                if (mConetnt != null && mConetnt.length() > 0) {
                    holder.content.setText(mConetnt);
                }
            } else {
                holder.content.setText("");
            }

            holder.time.setText(DateUtil.formatFriendlyTime(post.createTime));
            if (post.user != null) {
                UserInfo user = post.user;

                if (!StringUtils.isEmpty(user.getNickName())) {
                    // Nickname styling runs only when the UserInfo hash differs from the one
                    // tagged on the name view, so rebinding the same user to a row skips it.
                    Integer integer = user.hashCode();
                    if (!integer.equals(holder.name.getTag())) {
                        holder.name.setTag(integer);
                        // The title view is also handed to the styler, so it may change the title
                        // as well as the name.
                        UserBadgeRenderer.setNicknameStyled(fragment.getActivity(), holder.name, holder.title, user,
                                user!=null && !TextUtils.isEmpty(user.permItemCodeStr), false, true, true, null);
                    }
                }

                if (!StringUtils.isEmpty(user.getSignature())) {
                    holder.signature.setText(user.getSignature());
                } else {
                    holder.signature.setText("");
                }

                if (!StringUtils.isEmpty(user.getAvatarUrl())) {
                    ImageLoader
                            .loadAvatar(fragment.getActivity(), user.getAvatarUrl(), holder.head);
                } else {
                    ImageLoader.loadImage(fragment.getActivity(), R.drawable.user_profile_default, holder.head);
                }
                // The auth badge is shown only for a positive auth status with a non-blank image
                // url, and hidden otherwise.
                if (user.userAuthStatus > 0 && !StringUtil.isBlank(user.authTypeImgUrl)) {
                    ImageLoader.loadImage(fragment.getActivity(), user.authTypeImgUrl, holder.authTypeImage, true);
                    holder.authTypeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.authTypeImage.setVisibility(View.GONE);
                }
            } else {
                // Clearing the tag makes the next post with a user on this row run the nickname
                // styling again.
                holder.name.setTag(null);
                holder.name.setText("");
                holder.signature.setText("");
                ImageLoader.loadImage(fragment.getActivity(), R.drawable.user_profile_default, holder.head);
                holder.authTypeImage.setVisibility(View.GONE);
            }
            // One image uses the single large view; two or more use the three-slot row. Example: 2
            // images fill pic1 and pic2 and leave pic3 invisible, while 5 images show only the
            // first three.
            if (post.imageList != null && post.imageList.size() > 0) {
                holder.pics.setVisibility(View.VISIBLE);
                if (post.imageList.size() == 1) {
                    holder.singleImage.setVisibility(View.VISIBLE);
                    holder.picLayout.setVisibility(View.GONE);

                    String imageUrl = fragment.pickImageUrl(post.imageList, 0);
                    if (StringUtils.isEmpty(imageUrl)) {
                        // A lone image with no usable url hides the whole image area.
                        holder.pics.setVisibility(View.GONE);
                    } else {
                        ImageLoader.loadImage(fragment.getActivity(), imageUrl, holder.singleImage, true);
                    }
                }
                else {

                    holder.picLayout.setVisibility(View.VISIBLE);
                    holder.singleImage.setVisibility(View.GONE);

                    String imageUrl = fragment.pickImageUrl(post.imageList, 0);
                    if (!StringUtils.isEmpty(imageUrl)) {
                        ImageLoader.loadImage(fragment.getActivity(), imageUrl, holder.pic1, true);
                    }
                    imageUrl = fragment.pickImageUrl(post.imageList, 1);
                    if (!StringUtils.isEmpty(imageUrl)) {
                        ImageLoader.loadImage(fragment.getActivity(), imageUrl, holder.pic2, true);
                    }
                    if (post.imageList.size() <= 2) {
                        // INVISIBLE rather than GONE keeps pic3's space, so pic1 and pic2 keep the
                        // same width as in rows with three images.
                        holder.pic3.setVisibility(View.INVISIBLE);
                    } else {
                        holder.pic3.setVisibility(View.VISIBLE);
                        imageUrl = fragment.pickImageUrl(post.imageList, 2);
                        if (!StringUtils.isEmpty(imageUrl)) {
                            ImageLoader.loadImage(fragment.getActivity(), imageUrl, holder.pic3, true);
                        }
                    }
                }
            } else {
                holder.pics.setVisibility(View.GONE);
            }
            holder.viewCount.setText(String.valueOf(post.pvCounts));
            holder.replyCount.setText(String.valueOf(post.replyCounts));

            // The listener is replaced on every bind, so a recycled row opens the post it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.openPostDetail(post);
                }
            });
        }
        return itemView;
    }

}
