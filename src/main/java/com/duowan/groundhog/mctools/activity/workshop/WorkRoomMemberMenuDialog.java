/*
 * Bottom-anchored menu dialog for one workshop member, with introduce, permissions and remove
 * buttons. All three buttons report their view id to a single MemberMenuListener. bindMember fills
 * in the name with badges and decides which buttons show. That choice depends on whether the
 * member is the logged-in user, on the viewer's memberType and on the member's own type.
 * setListener must be called before any button is clicked.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.workshop.WorkRoomMemebers;
import com.selbezo.model.entity.workshop.WorkShopMemeberEnums;

public class WorkRoomMemberMenuDialog extends Dialog {
	private Context context;
	private TextView nameView;
	private ImageView badgeView;
	private Button introduceButton;
	private Button permissionsButton;
	private Button removeButton;
	private MemberMenuListener listener;
	/**
	 * The viewer's member type as stored by bindMember; nothing else in this class reads it.
	 */
	private int memberType;
	
	public WorkRoomMemberMenuDialog(Context context) {
		super(context, R.style.Translucent_dialog);
		this.context = context;	
		setContentView(R.layout.work_room_member_menue_layout);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// The window is pinned to the bottom, spans the full width, wraps its height and uses the
		// res_menue_dialog animation style.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.windowAnimations = R.style.res_menue_dialog;
		getWindow().setAttributes(lp);
		// Runs after setContentView so findViewById can find the layout's views.
		initViews();
	}
	
	public void initViews(){
		nameView = (TextView)findViewById(R.id.tv_name);
		badgeView = (ImageView)findViewById(R.id.iv_badge);
		introduceButton = (Button)findViewById(R.id.btn_introduce);
		permissionsButton = (Button)findViewById(R.id.btn_permissions);
		removeButton = (Button)findViewById(R.id.btn_remove);
		introduceButton.setOnClickListener(clickListener);
		permissionsButton.setOnClickListener(clickListener);
		removeButton.setOnClickListener(clickListener);
	}
	
	public void setListener(MemberMenuListener listener) {
		this.listener = listener;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the clicked button's id, so the listener tells the actions apart by comparing
			// with btn_introduce, btn_permissions or btn_remove.
			listener.onMenuItemClick(v.getId());
		}
	};
	
	/**
	 * memberType is the viewer's role, while item.memberType is the bound member's role; if
	 * item.user is null the dialog keeps its previous text and button visibility.
	 */
	public void bindMember(WorkRoomMemebers item,int memberType){
		UserInfo userInfo = item.user;
		if (userInfo != null){
		    this.memberType = memberType;
			nameView.setText(userInfo.getNickName());
            // Badges are shown when permItemCodeStr is non-empty; the null check in that flag
            // always passes inside this block.
            UserBadgeRenderer.setNicknameWithBadges(context, nameView, userInfo, userInfo != null && !TextUtils.isEmpty(userInfo.permItemCodeStr), false, false, true, null);
            
            // members cannot manage themselves
            if(userInfo.getUserId() == MyApplication.getInstance().getLoginUserId()){
                permissionsButton.setVisibility(View.GONE);
            	findViewById(R.id.line_permission).setVisibility(View.GONE);
            	removeButton.setVisibility(View.GONE);
            }else{
            	// Buttons are made visible again here because the dialog can be rebound to another
            	// member, and the two checks below can only hide them. Example: a non-chief viewer
            	// on another ordinary member sees introduce and remove but not permissions.
            	permissionsButton.setVisibility(View.VISIBLE);
            	findViewById(R.id.line_permission).setVisibility(View.VISIBLE);
            	removeButton.setVisibility(View.VISIBLE);
            }
            
            // only the chief may change permissions
            if(memberType != WorkShopMemeberEnums.chief.getCode()){
            	permissionsButton.setVisibility(View.GONE);
            	findViewById(R.id.line_permission).setVisibility(View.GONE);
            }
            
            // the chief cannot be removed
            if(item.memberType == WorkShopMemeberEnums.chief.getCode()){
            	removeButton.setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Receives the view id of the button that was tapped.
	 */
	public interface MemberMenuListener {
		public void onMenuItemClick(int id);
	}
}
