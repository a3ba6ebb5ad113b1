/*
 * Renders one row per entry in the owning activity's member list, showing rank, avatar, nickname,
 * auth badge and heat score. getCount and getItem read that list through the outer reference, so
 * the row count always follows the activity's current data. getView inflates a row only when no
 * recycled view is offered, keeps its child views in a holder stored as the view tag, and rebinds
 * the shown fields on every call. Tapping a row whose item has a user opens that user's home page
 * with the user id as the "userId" extra.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.community.VfansMemberItem;
import com.selbezo.util.StringUtil;

/**
 * Reads the activity's members list directly, so the activity calls notifyDataSetChanged after
 * each change to that list.
 */
class VFansActivitymemberAdapter extends BaseAdapter{
	/**
	 * The activity supplies the data list, the layout inflater, and the context used for image
	 * loading and for starting activities.
	 */
	final VFansActivitymemberActivity outer;

	VFansActivitymemberAdapter(VFansActivitymemberActivity outer){
		this.outer=outer;
	}

	@Override
	public int getCount() {
		return outer.members.size();
	}

	@Override
	public Object getItem(int position) {
		return outer.members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberViewHolder holder ;
		if(convertView == null){
			// Inflation and the child view lookups happen only here, once per row view, and
			// recycled rows reuse the holder from their tag.
			convertView = outer.getLayoutInflater().inflate(R.layout.vfans_activity_member_item, null);
			holder = new MemberViewHolder();
			holder.rankNum = (TextView)convertView.findViewById(R.id.rank_num);
			holder.head = (ImageView)convertView.findViewById(R.id.head);
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.activityValue = (TextView)convertView.findViewById(R.id.activity_value);
			holder.authTypeImage = (ImageView)convertView.findViewById(R.id.auth_type_image);
			convertView.setTag(holder);
		}else{
			holder = (MemberViewHolder)convertView.getTag();
		}

		// The rank is the position plus one, so the server's order is the ranking. Positions 0 to
		// 2 are ranks 1 to 3 and get the highlighted background and colors.
		holder.rankNum.setText(String.valueOf(position + 1));
		if(position < 3) {
			holder.rankNum.setBackgroundResource(R.drawable.v_rank_1_3);
			holder.nickname.setTextColor(0xFFE99E29);
			holder.activityValue.setTextColor(0xFFE99E29);
		} else {
			holder.rankNum.setBackgroundResource(R.drawable.v_rank_3_);
			holder.nickname.setTextColor(0xFFD1AA86);
			holder.activityValue.setTextColor(0xFFD1AA86);
		}
		// The item is fetched after the rank styling, so rank and colors are set even when the
		// item is null.
		final VfansMemberItem item = (VfansMemberItem)getItem(position);
		if(null != item) {
			if(item.user != null) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mainIntent = new Intent(outer, UserHomePageActivity.class);
						mainIntent.putExtra("userId", item.user.getUserId());
						outer.startActivity(mainIntent);
					}
				});
				// With no avatar URL the default profile drawable is loaded instead, so a recycled
				// row does not keep another user's picture.
				if(!StringUtils.isEmpty(item.user.getAvatarUrl())){
					ImageLoader.displayAvatar(outer, item.user.getAvatarUrl(), holder.head);
				}else{
					ImageLoader.loadImage(outer, R.drawable.user_profile_default, holder.head);
				}
				// The badge visibility is set in both branches because rows are recycled and may
				// hold another user's state.
				if (item.user.isAuthed()&&!StringUtil.isBlank(item.user.authTypeImgUrl)){
					ImageLoader.displayImage(outer,item.user.authTypeImgUrl,holder.authTypeImage,true);
					holder.authTypeImage.setVisibility(View.VISIBLE);
				}else{
					holder.authTypeImage.setVisibility(View.GONE);
				}

				if(!StringUtils.isEmpty(item.user.getNickName())){
					holder.nickname.setText(item.user.getNickName());
				}else{
					holder.nickname.setText("");
				}
			}

			// The heat score is shown as its decimal string, so a score of 125 shows as "125".
			holder.activityValue.setText(String.valueOf(item.heatScore));
		}

		return convertView;

	}

	@SuppressWarnings("unused")
	class MemberViewHolder{
		TextView rankNum;
		ImageView head;
		TextView nickname;
		TextView activityValue;
		ImageView authTypeImage;
	}
}
