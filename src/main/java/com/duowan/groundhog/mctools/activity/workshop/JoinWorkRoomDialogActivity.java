/*
 * Dialog-styled activity showing an invitation to join a workroom, built from the intent's
 * "inviter", "workroom_name" and "studioId" extras. Pressing OK sends an accepting reply (operType
 * 1) to the server and closes; Cancel closes without contacting the server.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

public class JoinWorkRoomDialogActivity extends Activity implements View.OnClickListener{
	/**
	 * Stays 0 when the studioId extra is blank or missing.
	 */
	private long workroomId;
	
	public void joinWorkroom(final int operType) {

		// The activity finishes right after this call. That is why isCanceled returns false to
		// keep the callback alive, and why the toasts use the application context rather than the
		// closed activity.
		ApiClient.getInstance().replyWorkshopInvitation(this.workroomId, operType,
				new ApiCallback2<BaseRespone>() {

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						// Blank error messages produce no toast.
						if(!StringUtil.isBlank(errorMessage)){
							ToastUtil.showToast(getApplicationContext(), errorMessage);
						}
					}

					@Override
					public void onSuccess(BaseRespone data) {
						if (data != null) {
							ToastUtil.showToast(getApplicationContext(), data.getMsg());
							data.getCode();
						}
					}

					@Override
					public boolean isCanceled() {
						return false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			joinWorkroom(1);	
			break;
		case R.id.cancel:
			break;
		default:
			break;
		}
		// Every click, including unknown ids, closes the dialog after any reply was sent.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_workroom_join_confirm);
		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
		lp.gravity = Gravity.CENTER;//居中
		//根据屏幕宽度来设置dialog宽度
		lp.width = (int) (DensityUtil.getScreenWidth(this) * 0.85f);//屏幕宽度-左右两边间隔
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度自适应
		getWindow().setAttributes(lp);
		String workroomIdStr = this.getIntent().getStringExtra("studioId");
		if(!StringUtil.isBlank(workroomIdStr))
		{
			workroomId=Long.valueOf(workroomIdStr);
		}
		String userName = this.getIntent().getStringExtra("inviter");//邀请人
		String workRoomName=this.getIntent().getStringExtra("workroom_name");
		TextView contentTv=(TextView)findViewById(R.id.content);
		// The inviter and the workroom name fill the two placeholders of the invitation string
		// resource.
		contentTv.setText(getString(R.string.workroom_invitation_content,userName,workRoomName));
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// Reports the app start to the Umeng push agent.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}
}
