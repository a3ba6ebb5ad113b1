/*
 * Shows a month grid of the user's sign-in history with a resign button, an ad image, a linked
 * instruction text and a year/month picker overlay. onActivityCreated wires the views, fixes
 * today's date and starts the ad and sign-activity requests. applyHistory and a successful resign
 * both store the history fields and call refreshCalendar, which builds a new SignInCalendarAdapter
 * for the selected year and month. The picker view is attached to the WindowManager rather than to
 * the fragment's layout, so showPicker adds it and onDestroyView removes it. resignButton,
 * gridView and retroactiveText exist only after onActivityCreated has run.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.vip.EnumsCardStatus;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.GrapeGridview;
import com.selbezo.app.widget.LinkClickableSpan;
import com.selbezo.app.widget.numberpicker.NumberPicker;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ResultCallback;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.sign.SignActivityItem;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignCard;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResignFragment extends BaseLoadingFragment {

	/**
	 * Obtained in onActivityCreated and used to attach and detach pickerView as a window of its
	 * own.
	 */
	protected WindowManager windowManager;
	private SignInCalendarAdapter calendarAdapter = null;
	private GrapeGridview gridView = null;
	/**
	 * Year/month picker overlay, inflated once in onActivityCreated and shown as a separate window
	 * by showPicker.
	 */
	View pickerView;
	/**
	 * Today's date as fixed in onActivityCreated: currentDate in the unpadded "yyyy-M-d" form, and
	 * its parts with the month running 1 to 12.
	 */
	private String currentDate = "";
	private int currentYear = 0;
	private int currentMonth = 0;
	private int currentDay = 0;
	/**
	 * Year and month being displayed. They start at today's values and change only through the
	 * picker's confirm button.
	 */
	private int year, month;
	/**
	 * Set true after a resign whose reply carries sign data. It is static, so every instance
	 * shares it and it outlives this fragment.
	 */
	public static boolean resignDone = false;
	/**
	 * Resign count and flag from the latest history or resign reply; reSignFlag is passed to each
	 * rebuilt calendar adapter.
	 */
	int reSignCount = 0;
	boolean reSignFlag;
	/**
	 * Set by updateResignState and sent with the next resign request.
	 */
	String message;
	private TextView retroactiveText;
	/**
	 * Sign-activity items shown in the calendar; filled by loadSignItems and passed to every
	 * adapter this fragment builds.
	 */
	private ArrayList<SignActivityItem> signItems = new ArrayList<SignActivityItem>();
	/**
	 * History fields from the latest reply, passed to the adapter by refreshCalendar; the two date
	 * texts use the yyyy-M-d form of formatDate.
	 */
	String signHistory;
	String createTimeText;
	String lastSignText;
	/**
	 * Host activity. The one-argument constructor sets it; otherwise onActivityCreated takes it
	 * from getActivity().
	 */
	private SigninActivity signinActivity;
	/**
	 * Card used by the resign request. It is read from the "giftId" argument (default -1) when
	 * arguments exist, otherwise it stays 0, and it is set to -1 after a successful resign.
	 */
	long giftId;

	public ResignFragment() {
	}

	public ResignFragment(SigninActivity signinActivity) {
		this.signinActivity = signinActivity;
	}

	private ImageView adImage;
	private AdInfo adInfo;

	Button resignButton;

	/**
	 * Requests ads with id 58 and shows the first one. A failure, or a reply missing its data,
	 * hides the image, while an empty list leaves the image as it is. Each callback returns early
	 * once the fragment is detached, because adImage and getActivity() can no longer be used then.
	 */
	private void loadAd() {
		final ResignFragment fragment = this;
		ApiClient.getAdApi().loadAds(58, new ApiCallback<AdResult>() {

			@Override
			public void onApiFailure(int code, String msg) {
				if (!fragment.isAdded()) {
					return;
				}
				adImage.setVisibility(View.GONE);
			}

			@Override
			public void onApiSuccess(ApiResponse<AdResult> response) {
				if (!fragment.isAdded()) {
					return;
				}
				if (response != null && response.getResult() != null && response.getResult().getData() != null) {
					List<AdInfo> adInfos = response.getResult().getData();
					if (adInfos.size() > 0) {
						adInfo = adInfos.get(0);
						showAd();
					}
				} else {
					adImage.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean isCanceled() {
				return !fragment.isAdded();

			}
		});
	}

	/**
	 * Reports a stat for the ad (first numeric argument 1) and loads its image. The click listener
	 * reports again with 2 and opens the ad's original URL. With no adInfo the image is hidden.
	 */
	private void showAd() {
		if (adInfo != null) {
			GameUtils.reportUserStat(getActivity(), 1, adInfo.getId(), 300, 1, null);
			adImage.setVisibility(View.VISIBLE);
			String imageUrl = adInfo.getImgUrl();
			ImageLoader.display(getActivity(), imageUrl, adImage, true);
			final ResignFragment fragment = this;
			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameUtils.reportUserStat(fragment.getActivity(), 2, adInfo.getId(), 300, 1, null);
					UiUtil.openUrl(fragment.getActivity(), adInfo.getOrgUrl());
				}
			});
		} else {
			adImage.setVisibility(View.GONE);
		}
	}

	private void loadSignItems() {
		final ResignFragment fragment = this;
		// Fetches items between a start parsed from a fixed literal by DateUtil.parseDateOrDefault
		// and 100 days from now. The day length 86400000l is a long, so 86,400,000 × 100 =
		// 8,640,000,000 ms is computed without int overflow.
		ApiClient.getSignApi().getSignActivities(DateUtil.parseDateOrDefault("2015-10-10", 100L), System.currentTimeMillis() + 86400000l * 100,
				new ResultCallback<ApiResponse<SignActivityResult>>() {

					@Override
					public boolean isCanceled() {
						return !fragment.isAdded();
					}

					@Override
					public void onApiSuccess(ApiResponse<SignActivityResult> response) {
						if (!fragment.isAdded()) {
							return;
						}
						if (response != null && response.getResult() != null && response.getResult().dataItems != null) {
							// Cleared and refilled in place, so the field keeps the same list
							// object that was handed to the adapter constructors.
							signItems.clear();
							signItems.addAll(response.getResult().dataItems);
							if (calendarAdapter != null) {
								calendarAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onApiFailure(int code, String msg) {
						if(!fragment.isAdded()){
						   return;
						}
						if (msg != null) {
							ToastUtil.show(fragment.getActivity().getApplicationContext(), msg);
						}
					}
				});
	}

	/**
	 * Sends a resign request with giftId and message. On success it passes the sign data to the
	 * host through onSignResult, stores the new history, sets resignDone and rebuilds the
	 * calendar. It also recounts the cards into retroactiveText and signinActivity.signCards. It
	 * is only reached from the button listener set in onActivityCreated, after resignButton
	 * exists.
	 */
	private void resign() {
		// Disabled before the request so a second tap can't send another resign. Failure
		// re-enables it; every successful resign leaves it disabled.
		resignButton.setEnabled(false);
		final ResignFragment fragment = this;
		ApiClient.getSignApi().resign(giftId, new ResultCallback<SignHistoryRespone>() {

			@Override
			public boolean isCanceled() {
				return !fragment.isAdded();
			}

			@Override
			public void onApiFailure(int code, String msg) {
				if (!fragment.isAdded()) {
					return;
				}
				resignButton.setEnabled(true);
				// Failure is logged as a "signin_resign" event with result "fail"; the success
				// path logs "success" further down.
				StatisticsUtil.logEventParam(fragment.getActivity(), "signin_resign", "result", "fail");
				if (msg != null) {
					ToastUtil.show(fragment.getActivity().getApplicationContext(), msg);
				}
			}

			@Override
			public void onApiSuccess(SignHistoryRespone respone) {
				// A non-200 code or missing items counts as failure. On success, listeners are
				// notified and giftId reset to -1 before the isAdded check, so the card is marked
				// used even if the fragment has gone away.
				boolean failed = respone == null || respone.getCode() != 200 || respone.getResult() == null
						|| respone.getResult().getItems() == null;
				if (!failed) {
					UiUtil.notifyListeners(giftId, EnumsCardStatus.used.getCode());
					giftId = -1;
				}
				if (!fragment.isAdded()) {
					return;
				}
				// The button is re-enabled only on failure. After a success it stays disabled
				// until updateResignState enables it.
				resignButton.setEnabled(failed);
				// The server message is shown when present, otherwise a fixed fallback text.
				if (failed) {
					ToastUtil.show(fragment.getActivity().getApplicationContext(),
							respone == null || TextUtils.isEmpty(respone.getMsg()) ? "补签失败" : respone.getMsg());
					return;
				}
				StatisticsUtil.logEventParam(fragment.getActivity(), "signin_resign", "result", "success");
				// Sign data is optional. Without it the history and calendar stay unchanged, but
				// the card count below can still update.
				if (respone.getResult().getItems().getSign() != null) {
					signinActivity.onSignResult(respone.getResult().getItems().getSign());
					signHistory = respone.getResult().getItems().getSign().getSignHistory();
					createTimeText = formatDate(respone.getResult().getItems().getSign().getCreateTime());
					lastSignText = formatDate(respone.getResult().getItems().getSign().getLastSignTime());
					reSignCount = respone.getResult().getItems().getSign().getReSignCount();
					reSignFlag = respone.getResult().getItems().isReSignFlag();
					resignDone = true;
					refreshCalendar();
				}
				if (respone.getResult().getItems().cardList != null) {
					signinActivity.signCards = respone.getResult().getItems().cardList;
					// Totals sum sumNumber and usedNumber over the non-null cards. For example,
					// cards (3 total, 1 used) and (2, 0) put 5 and 1 into the text.
					int totalCount = 0;
					int usedCount = 0;
					for (SignCard signCard : respone.getResult().getItems().cardList) {
						if (signCard == null) {
							continue;
						}
						totalCount += signCard.sumNumber;
						usedCount += signCard.usedNumber;
					}
					retroactiveText.setText(String.format("补签卡X%d（已使用%d）", totalCount, usedCount));
					retroactiveText.setVisibility(TextView.VISIBLE);
				}
			}
		},message);
	}

	/**
	 * Retitles the host with the selected year and month and replaces the grid's adapter with one
	 * built from the stored history. For the month offset, selecting month 2 of next year while
	 * today is in month 11 gives (1 × 12) + 2 − 11 = 3, and today's month gives 0. It needs an
	 * attached fragment whose host is a SigninActivity, since it casts getActivity() and calls
	 * getResources().
	 */
	private void refreshCalendar() {
		((SigninActivity) getActivity()).setYearMonth(year + getResources().getString(R.string.sign_year) + month
				+ getResources().getString(R.string.sign_month));
		// month offset of the selected month from the current one
		calendarAdapter = new SignInCalendarAdapter(this, getActivity(), getResources(),
				(((year) - (currentYear)) * 12 + month - currentMonth), 0, currentYear, currentMonth, currentDay,
				createTimeText, lastSignText, signHistory, reSignFlag, signItems);
		gridView.setAdapter(calendarAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_resignin, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * pickerView was added straight to the WindowManager, so it is not torn down with the
	 * fragment's views and is removed here. The parent check skips this when showPicker never
	 * attached it.
	 */
	@Override
	public void onDestroyView() {
		if (pickerView != null && pickerView.getParent() != null) {
			windowManager.removeView(pickerView);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The no-arg constructor leaves signinActivity null, as when Android recreates the
		// fragment, so the host is taken from getActivity().
		if(signinActivity==null){
		  signinActivity=(SigninActivity)getActivity();
		}
		// Without arguments, giftId keeps its earlier value.
		if(getArguments()!=null){
		   giftId=getArguments().getLong("giftId", -1);
		}
		TextView instruction=(TextView)getView().findViewById(R.id.instruction);
		Spanned span = Html
				.fromHtml("1、普通用户每月有1次补签机会，认证用户、年度勋章用户有2次，补签卡可补签最近7天的签到。</br><br>2、签到排行按累计或连续签到天数倒序排列，天数相同则随机排序。</br><br>3、现已开放签到活动系统，在特定时段会与相关活动、奖励绑定。</br><br>4、更多相关的说明或建议意见提交请查看文章<font color=\"#ffff59\"><u><a href=\"http://portal.example/article/app/77422.html\">《每日签到相关说明》</a></u></font>。</br>");
		instruction.setText(span);
		instruction.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = instruction.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) instruction.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			// Each URLSpan is replaced, over the same start and end, by a LinkClickableSpan whose
			// title and URL come from string resources and whose color is #eaa232. The new span
			// therefore does not take the href written in the HTML.
			for (URLSpan url : urls) {
				LinkClickableSpan myURLSpan = new LinkClickableSpan(getActivity(), this.getString(R.string.signin_instruction), this.getString(R.string.signin_link_url), "#eaa232",true);
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			instruction.setText(style);
		} 
		
		Date today = new Date();
		// The pattern has no zero padding and a 1-based month, so splitting on '-' yields year,
		// month and day; for example "Y-3-7" gives month 3 and day 7.
		currentDate = new SimpleDateFormat("yyyy-M-d").format(today);
		currentYear = Integer.parseInt(currentDate.split("-")[0]);
		year = currentYear;
		currentMonth = Integer.parseInt(currentDate.split("-")[1]);
		month = currentMonth;
		currentDay = Integer.parseInt(currentDate.split("-")[2]);
		// The first adapter has offset 0 (today's month) and no history yet. applyHistory or a
		// resign later replaces it through refreshCalendar.
		calendarAdapter = new SignInCalendarAdapter(this, getActivity(), getResources(), 0, 0, currentYear,
				currentMonth, currentDay, signItems);
		gridView = (GrapeGridview) getView().findViewById(R.id.gridview);
		gridView.setAdapter(calendarAdapter);
		((SigninActivity) getActivity()).setYearMonth(currentYear + getResources().getString(R.string.sign_year)
				+ currentMonth + getResources().getString(R.string.sign_month));
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pickerView = inflater.inflate(R.layout.year_month_picker, null);
		final NumberPicker yearPicker = (NumberPicker) pickerView.findViewById(R.id.year);
		final NumberPicker monthPicker = (NumberPicker) pickerView.findViewById(R.id.month);
		// Years range from 2015 to next year and months from 1 to 12; both pickers start at today.
		yearPicker.setMaxValue(currentYear + 1);
		yearPicker.setMinValue(2015);
		yearPicker.setFocusable(true);
		yearPicker.setFocusableInTouchMode(true);
		yearPicker.setValue(currentYear);
		yearPicker.setLabel(getResources().getString(R.string.sign_year));
		monthPicker.setMaxValue(12);
		monthPicker.setMinValue(1);
		monthPicker.setValue(currentMonth);
		monthPicker.setFocusable(true);
		monthPicker.setFocusableInTouchMode(true);
		monthPicker.setLabel(getResources().getString(R.string.sign_month));
		// Slides up from one view height below (Y delta 1.0 to 0.0 of itself) over 300 ms. The
		// hide animations below run the reverse.
		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		final ResignFragment fragment = this;
		pickerView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm applies the picked year and month, rebuilds the calendar, then hides the
				// picker with a downward slide.
				year = yearPicker.getValue();
				month = monthPicker.getValue();
				refreshCalendar();
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				animation.setDuration(300);
				pickerView.setVisibility(View.GONE);
				pickerView.startAnimation(animation);

			}
		});
		resignButton = (Button) getView().findViewById(R.id.btn_sign);
		resignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a logged-in user can resign; otherwise the login screen opens with a source
				// label.
				if (MyApplication.getInstance().isLoggedIn()) {
					resign();
				} else {
					UiUtil.startLoginActivity(fragment.getActivity(), null, "签到页面");
				}
			}
		});
		View shade = pickerView.findViewById(R.id.sign_shade);
		shade.setVisibility(View.VISIBLE);
		shade.startAnimation(animation);
		// Tapping the shade hides the picker the same way confirm does, but leaves the displayed
		// month unchanged.
		shade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				animation.setDuration(300);
				pickerView.setVisibility(View.GONE);
				pickerView.startAnimation(animation);
			}
		});
		// adImage is assigned before loadAd starts the request whose callbacks use it.
		adImage = (ImageView) getView().findViewById(R.id.ad_image);
		retroactiveText = (TextView) getView().findViewById(R.id.retroactive_num_txt);
		loadAd();
		loadSignItems();
	}

	/**
	 * Attaches pickerView as a full-screen transparent application window the first time, while
	 * getParent() is still null, then shows it with the slide-up animation. It needs
	 * onActivityCreated to have run, since pickerView and windowManager are set there.
	 */
	public void showPicker() {
		if (pickerView.getParent() == null) {
			WindowManager.LayoutParams param = new WindowManager.LayoutParams();
			param.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			param.format = PixelFormat.TRANSPARENT;
			param.width = WindowManager.LayoutParams.MATCH_PARENT;
			param.height = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.addView(pickerView, param);
		}
		pickerView.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		pickerView.startAnimation(animation);

	}

	/**
	 * Stores message for the next resign and sets the button: state 1 disables it, 2 and 3 enable
	 * it, and 0 or any other value leaves it unchanged. resignButton is assigned in
	 * onActivityCreated, so calls must come after it.
	 */
	public void updateResignState(int state, String message) {
		this.message = message;
		switch (state) {
		case 0:
			break;
		case 1:
			this.resignButton.setEnabled(false);
			break;
		case 2:
			this.resignButton.setEnabled(true);
			break;
		case 3:
			this.resignButton.setEnabled(true);
			break;
		}
	}

	/**
	 * Applies a sign-history reply the way a successful resign does: it stores the sign fields,
	 * rebuilds the calendar and shows the card totals. Unlike resign, it leaves resignDone and
	 * signinActivity.signCards untouched. It does nothing when the fragment is detached or when
	 * the reply or its items are null.
	 */
	public void applyHistory(SignHistoryResult respone) {
	    if(!isAdded()){
	       return; 
	    }
		if (respone == null || respone.getItems() == null) {
			return;
		}
		if (respone.getItems().getSign() != null) {
			signHistory = respone.getItems().getSign().getSignHistory();
			createTimeText = formatDate(respone.getItems().getSign().getCreateTime());
			lastSignText = formatDate(respone.getItems().getSign().getLastSignTime());
			reSignCount = respone.getItems().getSign().getReSignCount();
			reSignFlag = respone.getItems().isReSignFlag();
			refreshCalendar();
		}
		if (respone.getItems().cardList != null) {
			int totalCount = 0;
			int usedCount = 0;
			for (SignCard signCard : respone.getItems().cardList) {
				if (signCard == null) {
					continue;
				}
				totalCount += signCard.sumNumber;
				usedCount += signCard.usedNumber;
			}
			retroactiveText.setText(String.format("补签卡X%d（已使用%d）", totalCount, usedCount));
			retroactiveText.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Turns epoch milliseconds into the same unpadded "yyyy-M-d" form as currentDate, in the
	 * default time zone.
	 */
	String formatDate(long time) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-M-d");
		return timeFormat.format(new java.util.Date(time));
	}
}
