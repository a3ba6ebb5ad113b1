/*
 * Lets the user write and publish a workshop bulletin, sending a title, body and pin-to-top flag
 * through ApiClient.publishWorkshopBulletin for the workshopId from the intent (0 if absent).
 * LengthFilter caps the input while typing, and publishBulletin checks it again. canSubmit blocks
 * a second publish while a request is pending. context doubles as an alive flag, cleared in
 * onDestroy so late callbacks return early. A successful response finishes the activity with
 * RESULT_OK.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mycontribute.TextFormatUtil;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

public class WriteBulletinActivity extends AppCompatActivity {
	private Context context;
	private long workshopId = 0;
	private CheckBox topCheckBox;
	private TextView progressView;
	private EditText titleEdit, contentEdit;
	private boolean canSubmit = true;

	private void initViews() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(
				LayoutInflater.from(this).inflate(R.layout.action_bar_write_bulletion, null),
				new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						Gravity.CENTER));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.getCustomView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});

		progressView = (TextView) findViewById(R.id.publish_progress);
		titleEdit = (EditText) findViewById(R.id.edt_title);
		contentEdit = (EditText) findViewById(R.id.edt_content);
		topCheckBox = (CheckBox) findViewById(R.id.chk_top);

		// Typing limits match the publish-time maximums of 20 and 2000 characters; the minimums
		// are checked only on publish.
		titleEdit.setFilters(new InputFilter[]{new LengthFilter(this, 20, "标题不能大于20个字")});
		contentEdit.setFilters(new InputFilter[]{new LengthFilter(this, 2000, "内容不能大于2000个字")});

		findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishBulletin();
			}
		});
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		super.onBackPressed();
	}

	/**
	 * Trims input that would push the field past maxLength and shows errorMessage whenever it
	 * trims or rejects.
	 */
	private class LengthFilter implements InputFilter {
		private Context context;
		private int maxLength;
		private String errorMessage;

		public LengthFilter(Context context, int maxLength, String errorMessage) {
			this.context = context;
			this.maxLength = maxLength;
			this.errorMessage = errorMessage;
		}

		private void showError() {
			ToastUtil.show(context, errorMessage);
		}

		@Override
		public CharSequence filter(CharSequence source, int sStart, int sEnd, Spanned dest, int dStart, int dEnd) {
			// source是用户输入的字符,sStart和sEnd是开始、结束位置；dest是原有的字符，dStart和dEnd是dest中将被替换的区间
			int dValue = dest.length() - (dEnd - dStart);
			int sValue = maxLength - dValue;

			if (sValue > 0) {  //可添加的字符大于0
				if (sValue >= sEnd - sStart) { //如果可添加字符长度大于等于输入字符长度
					// Returning null tells the framework to accept the input unchanged.
					return null;  //不做处理
				} else {
					int endPosition = sValue + sStart;
					// 不截断代理对
					if (Character.isHighSurrogate(source.charAt(endPosition - 1))) {
						endPosition--;
						if (endPosition == sStart) {
							showError();
							return "";
						}
					}
					showError();
					return source.subSequence(sStart, endPosition);  //返回能够添加的字符串
				}
			} else { //否则，超出范围了
				showError();
				return "";
			}
		}
	}

	private void hideKeyboard() {
		// Does nothing when no view has focus or the focused view has no window token.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void publishBulletin() {
		// A request is already pending, so only a wait message is shown.
		if(!canSubmit){
			ToastUtil.show(context, "正在发布中，请稍候...");
			return;
		}
		String title = titleEdit.getText().toString();
		if (StringUtil.isBlank(title)) {
			ToastUtil.show(WriteBulletinActivity.this, "请输入标题");
			return;
		}
		// Limits count UTF-16 chars of the title as typed, between 5 and 20 inclusive.
		if (title.length() < 5) {
			ToastUtil.show(WriteBulletinActivity.this, "标题不能少于5个字");
			return;
		}
		if (title.length() > 20) {
			ToastUtil.show(WriteBulletinActivity.this, "标题不能大于20个字");
			return;
		}
		// The body goes through TextFormatUtil.formatContent first, so the 10 to 2000 limits and
		// the upload use the formatted text.
		String content = TextFormatUtil.formatContent(contentEdit.getText().toString());
		if (StringUtil.isBlank(content)) {
			ToastUtil.show(WriteBulletinActivity.this, "请输入内容");
			return;
		}
		if (content.length() < 10) {
			ToastUtil.show(WriteBulletinActivity.this, "内容不能少于10个字");
			return;
		}
		if (content.length() > 2000) {
			ToastUtil.show(WriteBulletinActivity.this, "内容不能大于2000个字");
			return;
		}
		// Set before the network check, so from here the button shows the wait toast until a
		// callback or the no-network branch resets it.
		canSubmit = false;
		hideKeyboard();
		progressView.setVisibility(View.VISIBLE);
		if (NetToolUtil.isNetworkAvailable(WriteBulletinActivity.this)) {
			final WriteBulletinActivity activity = this;
			// The pin-to-top checkbox is sent as 1 when checked, 0 otherwise.
			ApiClient.getInstance().publishWorkshopBulletin(workshopId, title, content, topCheckBox.isChecked()?1:0, new ApiCallback2<ApiResponse>() {
				@Override
				public void onFailure(int code, String message) {
					// A null context means onDestroy has run; the callback then touches no views.
					if (context == null) {
						return;
					}
					// Failure re-enables publishing and keeps the screen open so the user can
					// retry.
					canSubmit = true;
					progressView.setVisibility(View.GONE);
					ToastUtil.show(context, message);
				}

				@Override
				public void onSuccess(ApiResponse response) {
					if (context == null) {
						return;
					}
					canSubmit = true;
					progressView.setVisibility(View.GONE);
					if (response != null) {
						if (response.getMsg() != null) {
							ToastUtil.show(context, response.getMsg());
						}
						// Only a successful response closes the screen with RESULT_OK; the server
						// message is shown either way when present.
						if (response.isSuccess()) {
							activity.setResult(Activity.RESULT_OK);
							activity.finish();
						}
					}
				}

				@Override
				public boolean isCanceled() {
					// Lets the client drop the callbacks once the activity is finishing.
					return isFinishing();
				}
			});
		} else {
			// Offline, the busy state is undone at once because no callback will come.
			canSubmit = true;
			progressView.setVisibility(View.GONE);
			ToastUtil.show(getApplicationContext(), R.string.connect_net);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		workshopId = getIntent().getLongExtra("workshopId", 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_bulletin_layout);
		initViews();
		showSoftInputDelayed();
		PushAgent.getInstance(this).onAppStart();
	}

	public void showSoftInputDelayed() {

		final EditText editText;
		// Focuses the title field when visible, otherwise the body.
		if (titleEdit.getVisibility() == View.VISIBLE) {
			editText = titleEdit;
		} else {
			editText = contentEdit;
		}
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();

		// Defers the keyboard request by 200 ms on a Timer thread, so it runs after onCreate has
		// returned.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager =
						(InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}

		}, 200);
	}

	@Override
	public void onDestroy() {
		context = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumed reach here; a press hides the keyboard before normal
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return super.onTouchEvent(event);
	}

}
