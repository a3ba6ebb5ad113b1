/*
 * Shows the weekly lucky-roll panel: five day cells joined by progress bars, the time left in the
 * week, the week's sign count, tip texts and a roll button. loadLuckyData fetches a
 * SignLuckyResult on every onResume and through reload, and updateLuckyView redraws the panel from
 * it. initViews caches the cells' original backgrounds, text colors and gift image so a redraw can
 * restore unsigned cells. startLucky claims the reward on a background thread, then re-enables the
 * button and reloads on the UI thread.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ResultCallback;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.Calendar;

public class SignLuckyFragment extends BaseLoadingFragment {

	/**
	 * Cells for days 1 to 5. The first four are TextViews and the fifth is the gift ImageView.
	 */
	View[] dayViews = new View[5];
	/**
	 * suffixViews are the bars after days 1 to 4 and prefixViews the bars before days 2 to 5, so
	 * prefixViews[i - 1] belongs to cell i.
	 */
	View[] suffixViews = new View[4];
	View[] prefixViews = new View[4];
	/**
	 * Original backgrounds and text colors of the first four cells and their bars, captured in
	 * initViews and used to reset unsigned cells.
	 */
	Drawable[] suffixBackgrounds = new Drawable[4];
	Drawable[] prefixBackgrounds = new Drawable[4];
	ColorStateList[] dayTextColors = new ColorStateList[4];
	Drawable giftDrawable;
	View rollButton, signedIcon, dustView;
	TextView leftTimeText, weekSignText, weeklyBriefText, rulyText;
	SignLuckyResult luckyResult;
	boolean loaded = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signin, container, false);
	}

	public SignLuckyFragment() {
	}

	SigninActivity activity;

	public SignLuckyFragment(SigninActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadLuckyData();
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !loaded) {
			loaded = false;
			loadLuckyData();
		}
	}

	/**
	 * Must run before updateLuckyView, which indexes these arrays and restores the cached
	 * originals. The signed icon appears at once if the "isSigned" argument is true.
	 */
	private void initViews() {
		leftTimeText = ((TextView) getView().findViewById(R.id.left_time));
		weekSignText = ((TextView) getView().findViewById(R.id.sign_num_week));
		weeklyBriefText = ((TextView) getView().findViewById(R.id.weekly_luckyroll_brief));
		rulyText = ((TextView) getView().findViewById(R.id.signin_luckyroll_ruly));
		signedIcon = getView().findViewById(R.id.icon_signed);
		if (getArguments() != null && getArguments().getBoolean("isSigned")) {
			signedIcon.setVisibility(View.VISIBLE);
		}
		dayViews[0] = getView().findViewById(R.id.signin_day1);
		dayViews[1] = getView().findViewById(R.id.signin_day2);
		dayViews[2] = getView().findViewById(R.id.signin_day3);
		dayViews[3] = getView().findViewById(R.id.signin_day4);
		dayViews[4] = getView().findViewById(R.id.signin_day5_gift);
		dustView = getView().findViewById(R.id.signin_day5_gift_dust);

		suffixViews[0] = getView().findViewById(R.id.signin_day1_suffix_view);
		suffixViews[1] = getView().findViewById(R.id.signin_day2_suffix_view);
		suffixViews[2] = getView().findViewById(R.id.signin_day3_suffix_view);
		suffixViews[3] = getView().findViewById(R.id.signin_day4_suffix_view);

		prefixViews[0] = getView().findViewById(R.id.signin_day2_prefix_view);
		prefixViews[1] = getView().findViewById(R.id.signin_day3_prefix_view);
		prefixViews[2] = getView().findViewById(R.id.signin_day4_prefix_view);
		prefixViews[3] = getView().findViewById(R.id.signin_day5_prefix_view);
		// The originals are captured here, before any redraw changes them.
		for (int i = 0; i < 4; i++) {
			suffixBackgrounds[i] = suffixViews[i].getBackground();
			prefixBackgrounds[i] = prefixViews[i].getBackground();
			dayTextColors[i] = ((TextView) dayViews[i]).getTextColors();
		}
		giftDrawable = ((ImageView) dayViews[4]).getDrawable();
		rollButton = getView().findViewById(R.id.luckroll_btn);
	}

	/**
	 * Ignored when the fragment is detached or initViews has not yet run.
	 */
	public void showSignedIcon() {
		if (!isAdded() || signedIcon == null) {
			return;
		}
		signedIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the time left until the week ends, counting Monday as day 1 and Sunday as 7 in the
	 * default time zone. Zero parts are omitted, and a time below 1 gives "". For example, a
	 * Wednesday at 14:20 is day 3, giving 4 days, 24 − 14 − 1 = 9 hours and 60 − 20 = 40 minutes.
	 */
	private String formatRemaining(long time) {
		if (time < 1) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int days = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday as 1, so Sunday maps to 7 and every other day shifts down by one.
		if (days == 1) {
			days = 7;
		} else {
			days = days - 1;
		}
		StringBuilder stringBuilder = new StringBuilder();
		int day_leftHour = 7 - days;
		if (day_leftHour > 0) {
			stringBuilder.append(day_leftHour);
			stringBuilder.append("天");
		}
		int hour_leftHour = 24 - calendar.get(Calendar.HOUR_OF_DAY) - 1;
		if (hour_leftHour > 0) {
			stringBuilder.append(hour_leftHour);
			stringBuilder.append("小时");
		}
		// At minute 0 this gives 60, not 0.
		int minute_leftHour = 60 - calendar.get(Calendar.MINUTE);
		if (minute_leftHour > 0) {
			stringBuilder.append(minute_leftHour);
			stringBuilder.append("分");
		}
		return stringBuilder.toString();
	}

	/**
	 * Ignored while the fragment is detached or before any data has arrived.
	 */
	public void updateLuckyView() {
		if (!isAdded() || luckyResult == null) {
			return;
		}
		try {
			// Remaining time is measured from the server's currentTime, not the device clock. An
			// error while building this text is printed and the rest of the redraw still runs.
			leftTimeText.setText(Html.fromHtml(
					String.format("距离本周抽奖结束还有<font color=\"#df651c\">%s</font>", formatRemaining(luckyResult.currentTime))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		weekSignText
				.setText(Html.fromHtml(String.format("本周签到<font color=\"#80c269\">%d</font>天", luckyResult.weekSignDays)));
		weeklyBriefText.setText(luckyResult.tips1);
		UiUtil.setHtmlText(rulyText, luckyResult.tips2);
		dustView.setVisibility(View.GONE);
		((Button) rollButton).setText("立即抽奖");

		// Marks the first weekSignDays cells, at most 5, as signed. With 3 days, cells 0 to 2 turn
		// signed, and their suffix bars plus prefixViews[0] and [1] turn white.
		for (int i = 0; i < luckyResult.weekSignDays && i < 5; i++) {
			dayViews[i].setBackgroundResource(R.drawable.icon_signed_day);
			if (i < 4) {
				dayViews[i].setBackgroundResource(R.drawable.icon_signed_day);
				((TextView) dayViews[i]).setTextColor(0xFF80c269);
				suffixViews[i].setBackgroundResource(R.drawable.singin_progress_white);
			} else {
				((ImageView) dayViews[4]).setImageResource(R.drawable.singin_gift);
				// Dust shows on the gift only when signFlag is 0.
				if (luckyResult.signFlag == 0) {
					dustView.setVisibility(View.VISIBLE);
				}
			}
			if (i > 0) {
				prefixViews[i - 1].setBackgroundResource(R.drawable.singin_progress_white);
			}
		}
		// The rest of the cells, their text and bars, and the gift image are reset to unsigned, so
		// a lower count after a reload clears them. With four or more days the first loop does nothing.
		for (int i = luckyResult.weekSignDays; i < 4; i++) {
			dayViews[i].setBackgroundResource(R.drawable.icon_unsigned_day);
			((TextView) dayViews[i]).setTextColor(dayTextColors[i]);
			suffixViews[i].setBackgroundDrawable(suffixBackgrounds[i]);
		}
		// Bars from prefixViews[weekSignDays − 1] onward are reset; with 3 days that means
		// prefixViews[2] and [3].
		for (int i = Math.max(luckyResult.weekSignDays - 1, 0); i < 4; i++) {
			prefixViews[i].setBackgroundDrawable(prefixBackgrounds[i]);
		}
		if (luckyResult.weekSignDays < 5) {
			((ImageView) dayViews[4]).setImageDrawable(giftDrawable);
		}
		// && binds tighter than ||, so the button shows when firstFlag > 0, or when enough days
		// are signed and signFlag is 1.
		if (luckyResult.firstFlag > 0 || luckyResult.weekSignDays >= luckyResult.needSignDays && luckyResult.signFlag == 1) {
			rollButton.setVisibility(View.VISIBLE);
			rollButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StatisticsUtil.logEvent(getActivity(), "signin_lucky_roll_btn", null);
					startLucky();
				}
			});
			// With no tipsBtn, the button keeps the default label set above.
			if (TextUtils.isEmpty(luckyResult.tipsBtn)) {
				return;
			}
			((Button) rollButton).setText(luckyResult.tipsBtn);
		} else {
			rollButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables the button and runs the blocking claim off the UI thread. The result message is
	 * shown as a toast through the host, then the button is re-enabled and the data reloaded. If
	 * the fragment has no activity when the claim returns, nothing more runs and the button stays
	 * disabled.
	 */
	public void startLucky() {
		if (!isAdded() || rollButton == null) {
			return;
		}
		rollButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String msg = RuleApiBridge.claimSigninRewardSync();
				final FragmentActivity hostActivity = getActivity();
				if (hostActivity == null) {
					return;
				}
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (hostActivity instanceof SigninActivity) {
								((SigninActivity) hostActivity).showToast(msg);
							}
							if (rollButton != null) {
								rollButton.setEnabled(true);
							}
							reload();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, "signin-claim").start();
	}

	/**
	 * Stores the result and redraws only when the reply reports success and carries a result. A
	 * failure shows the server message, or a fixed fallback text when none is given.
	 */
	private void loadLuckyData() {
		ApiClient.getSignApi().getLuckyInfo(new ResultCallback<ApiResponse<SignLuckyResult>>() {

			@Override
			public boolean isCanceled() {
				return !SignLuckyFragment.this.isAdded();
			}

			@Override
			public void onApiSuccess(ApiResponse<SignLuckyResult> response) {
				if (!SignLuckyFragment.this.isAdded()) {
					return;
				}
				if (response.isSuccess() && response.getResult() != null) {
					luckyResult = response.getResult();
					updateLuckyView();
				}
			}

			@Override
			public void onApiFailure(int code, String returnMessage) {
				if (!SignLuckyFragment.this.isAdded()) {
					return;
				}
				ToastUtil.show(getActivity(), TextUtils.isEmpty(returnMessage) ? "连接服务器失败" : returnMessage);
			}

		});
	}

	/**
	 * Public refetch, called after a reward claim.
	 */
	public void reload() {
		loadLuckyData();
	}
}
