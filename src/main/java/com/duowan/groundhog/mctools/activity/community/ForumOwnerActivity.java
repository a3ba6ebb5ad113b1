/*
 * Shows a forum's details, its rule description and a grid of its management team, all taken from
 * the intent extras that ForumActivity sets. Only the first role group in "owner_list" is shown;
 * tapping a member opens that user's home page. The title is set from forum.name with no null
 * check, so a "forum" extra is required.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.GrapeGridview;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.StringUtil;

import java.util.List;

public class ForumOwnerActivity extends BaseActionBarActivity {

    private ViewGroup forumHeader;
    private ImageView iconView;
    private TextView nameText;
    private TextView postNumText;
    private TextView descText;
    private TextView ruleDescText; // 规则描述
    private GrapeGridview ownerGrid;
    private OwnerAdapter adapter;

    private Forum forum;
    private List<UserInfo> owners;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.forum_owner_layout);
        Intent intent = getIntent();
        forum = (Forum) intent.getSerializableExtra("forum");
        // When the list is missing or empty, owners stays null and the grid shows nothing.
        List<Forum.RoleUserList> ownerList = (List<Forum.RoleUserList>) intent.getSerializableExtra("owner_list");
        if (ownerList != null && ownerList.size() > 0) {
            owners = ownerList.get(0).userList;
        }
        String ruledesc = intent.getStringExtra("rule_desc");

        setTitleText(forum.name);
        initViews();

        // Views must be bound by initViews before any text is set.
        ruleDescText.setText(ruledesc);
        bindForum();
    }

    private void initViews() {
        forumHeader = (ViewGroup) findViewById(R.id.forum_header);
        iconView = (ImageView) forumHeader.findViewById(R.id.img_icon);
        nameText = (TextView) forumHeader.findViewById(R.id.txt_name);
        postNumText = (TextView) forumHeader.findViewById(R.id.txt_post_num);
        descText = (TextView) forumHeader.findViewById(R.id.txt_desc);

        ruleDescText = (TextView) findViewById(R.id.txt_rule_desc);
        ownerGrid = (GrapeGridview) findViewById(R.id.owner_gridview);

        adapter = new OwnerAdapter();
        ownerGrid.setAdapter(adapter);

        final Context ownerActivity = this;
        ownerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions match the adapter, which reads the same owners list.
                UserInfo user = owners.get(position);// 跳转到用户主页
                if (user == null) return;
                Intent i = new Intent(ownerActivity, UserHomePageActivity.class);
                i.putExtra("userId", user.getUserId());
                startActivity(i);
            }
        });

    }

    /**
     * Same rules as ForumActivity's header: an icon path starting with "/" gets the image host
     * prefix, and a null forum blanks the texts.
     */
    private void bindForum() {
        // 图标
        if (forum != null) {
            if (!StringUtil.isBlank(forum.iconUrl)) {
                if (forum.iconUrl.startsWith("/")) {
                    ImageLoader.displayImage(this, "http://img.example" + forum.iconUrl, iconView);
                } else {
                    ImageLoader.displayImage(this, forum.iconUrl, iconView);
                }
            }
            nameText.setText(forum.name);
            postNumText.setText("话题:" + forum.tieCounts);
            descText.setText(forum.brief);
        } else {
            nameText.setText("");
            postNumText.setText("");
            descText.setText("");
        }
    }

    /**
     * Shows one cell per owner, reusing recycled cells through a view holder kept in each view's
     * tag.
     */
    class OwnerAdapter extends BaseAdapter {
        OwnerViewHolder viewHolder;

        class OwnerViewHolder {
            ImageView avatarView;
            TextView nameText;
            ImageView authTypeView;
        }

        @Override
        public int getCount() {
            // Zero cells when owners is null, so the grid stays empty.
            return owners != null ? owners.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null rather than throwing.
            return (owners != null && owners.size() > position) ? owners.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A new cell is inflated only when none can be recycled; otherwise its holder comes
            // back from the tag.
            if (convertView == null) {
                viewHolder = new OwnerViewHolder();
                view = LayoutInflater.from(ForumOwnerActivity.this).inflate(R.layout.item_community_forum_owner, null);
                viewHolder.avatarView = (ImageView) view.findViewById(R.id.icon);
                viewHolder.nameText = (TextView) view.findViewById(R.id.name);
                viewHolder.authTypeView = (ImageView) view.findViewById(R.id.auth_type_image);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (OwnerViewHolder) view.getTag();
            }
            UserInfo user = owners.get(position);
            if (user != null) {
                ImageLoader.displayAvatar(context, user.getAvatarUrl(), viewHolder.avatarView);
                viewHolder.nameText.setText(user.getNickName());
            }
            // The badge needs both a positive auth status and an image URL, and is hidden
            // otherwise so a recycled cell does not keep an earlier user's badge.
            if (user != null && user.userAuthStatus > 0 && !StringUtil.isBlank(user.authTypeImgUrl)) {
                viewHolder.authTypeView.setVisibility(View.VISIBLE);
                ImageLoader.displayImage(ForumOwnerActivity.this, user.authTypeImgUrl, viewHolder.authTypeView);
            } else {
                viewHolder.authTypeView.setVisibility(View.GONE);
            }
            return view;
        }
    }

}
