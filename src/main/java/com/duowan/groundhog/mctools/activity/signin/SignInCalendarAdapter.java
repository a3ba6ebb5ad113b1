/*
 * Backs a 42-cell sign-in calendar grid. The constructors work out the target year and month, and
 * setMonth with buildDays fills one CalendarDay per cell with previous, current and next-month
 * days. parseDayMarks then maps a string of per-day digits onto dayMarks by cell. getView draws
 * each cell from days and dayMarks, showing activity icons, signed and late-sign marks, and the
 * highlight for today and the selected cell. Taps update selectedPosition, redraw, and call
 * listener.updateResignState with 1 for a signed day, 2 plus the date for a late-signable day, or
 * 3 for today unsigned.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.sign.SignActivityItem;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 签到日历gridview的适配器
 */
public class SignInCalendarAdapter extends BaseAdapter {
	private boolean leapYear = false; // 是否为闰年
	private int monthDays = 0; // 某月的总天数
	/**
	 * Number of previous-month cells before day 1; setMonth keeps it in 1..7, and getView uses it
	 * with monthDays to tell current-month cells from neighbor-month filler.
	 */
	private int leadingBlanks = 0; // 一周的第一天是周几
	private int prevMonthDays = 0;

	private int prevYear, prevMonth, nextYear, nextMonth = 0;
	// 日历第一格和最后一格的日期
	private String gridStartDate;
	/**
	 * Like gridStartDate, an unpadded y-M-d string set by setMonth, here from cell 41;
	 * parseDayMarks takes the two as the grid's first and last day.
	 */
	private String gridEndDate;
	/**
	 * 42 cells are six rows of seven, enough for any month plus filler days from both neighbors.
	 */
	private CalendarDay[] days = new CalendarDay[42]; // 存储这个月的日历信息
	/**
	 * Indexed by grid cell, not by day of month; filled by parseDayMarks with one digit per day,
	 * and cells outside the mark range stay 0.
	 */
	private int[] dayMarks=new int[42]; // 每天的签到状态，1为已签到
	private CalendarHelper calendarHelper = null;
	private Resources resources = null;
	private Drawable drawable = null;
	private String yearText = "";
	private String monthText = "";
	private String dayText = "";

	/**
	 * Unpadded M and d so the split parts of today equal String.valueOf of ints in buildDays and
	 * match the y-M-d strings built for cells.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");

	/**
	 * Stays -1 when today falls outside the 42 cells.
	 */
	private int selectedIndex = -1; // 今天在日历中的位置
	private int[] markedDays = null;

	private String beginDate = "";
	private String endDate = "";
	private String lunarText = "";
	private String weekText = "";
	private String headerText = "";
	private String todayText = "";

	private String todayYear = "";
	private String todayMonth = "";
	private String todayDay = "";
	private Typeface typeface;
	private ArrayList<SignActivityItem> signActivityItems;
	private  Context context;
	private  Dialog dialog;
	ResignFragment listener;
	/**
	 * Cell last tapped; buildDays starts it at today's cell, and the click handlers in getView
	 * move it and redraw.
	 */
	int selectedPosition=-1;
	String rangeStart;
	String rangeEnd;
	String today;
	boolean allowLateSign;
	String dayMarkText;


	/**
	 * Splits today's date into year, month and day strings; the other constructors chain here
	 * first so these exist before buildDays compares against them.
	 */
	public SignInCalendarAdapter() {
		todayText = dateFormat.format(new Date());
		String[] strs = todayText.split("-");
		todayYear = strs[0];
		todayMonth = strs[1];
		todayDay = strs[2];
	}
	/**
	 * Builds the grid through the other constructor, then loads sign marks: the today argument is
	 * handed to parseDayMarks as the mark string, one digit per day starting at rangeStart.
	 */
	public SignInCalendarAdapter(ResignFragment listener ,Context context, Resources resources, int jumpMonth, int jumpYear, int year_c,
						   int month_c, int day_c, String rangeStart , String rangeEnd , String today ,boolean allowLateSign, ArrayList<SignActivityItem> signActivityItems) {
		this(listener,context, resources, jumpMonth, jumpYear, year_c, month_c, day_c, signActivityItems);
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.today = today;
		this.allowLateSign = allowLateSign;
		// gridStartDate and gridEndDate only exist once the chained constructor has run setMonth,
		// so this call must come after it.
		dayMarkText= parseDayMarks(this.today,rangeStart,rangeEnd,gridStartDate,gridEndDate);
	}

	public SignInCalendarAdapter(ResignFragment listener,Context context, Resources resources, int jumpMonth, int jumpYear, int year_c,
			int month_c, int day_c,ArrayList<SignActivityItem> signActivityItems) {
		this();
		this.signActivityItems = signActivityItems;
		this.context = context;
		this.listener = listener;
		calendarHelper = new CalendarHelper();
		this.resources = resources;
		typeface = Typeface.createFromAsset(context.getAssets(),"fonts/calendar.ttf");

		// Folds jumpMonth into a 1..12 month and a year. Example: month_c 11 with jumpMonth 2
		// gives 13, so year_c+1 and month 1; a sum of 24 takes the %12==0 branch and gives
		// year_c+1, month 12.
		int stepMonth = jumpMonth + month_c;
		int stepYear = year_c;

		if (stepMonth > 0) {
			// 往下一个月滑动
			if (stepMonth % 12 == 0) {
				stepYear = year_c + stepMonth / 12 - 1;
				stepMonth = 12;
			} else {
				stepYear = year_c + stepMonth / 12;
				stepMonth = stepMonth % 12;
			}
		} else {
			// 往上一个月滑动
			stepYear = year_c - 1 + stepMonth / 12;
			// Java's / and % truncate toward zero, hence the extra year back and the +12. Example:
			// -1 gives year_c-1, month 11; 0 gives year_c-1, month 12; -12 gives year_c-2, month
			// 12.
			stepMonth = stepMonth % 12 + 12;
		}

		yearText = String.valueOf(stepYear);
		monthText = String.valueOf(stepMonth);

		dayText = String.valueOf(day_c);
		// setMonth reads yearText for the neighbor years, so yearText must be set before this
		// call.
		setMonth(Integer.parseInt(yearText), Integer.parseInt(monthText));
	}
	/**
	 * Linear search for an activity whose startDate equals the cell's parsed time; -1 is the
	 * default passed to parseDateOrDefault, so an unparsable cell matches nothing.
	 */
	private SignActivityItem findItemByDate(long date){

		if(date ==-1) {
			return null;
		}
		if(signActivityItems==null ||signActivityItems.size() == 0){
			return null;
		}
		for(SignActivityItem item :signActivityItems){
			if(item.startDate == date){
				return item;
			}
		}
		return null;
	}
	/**
	 * 计算每一天的数据
	 * 
	 * @param year
	 * @param month
	 */
	private void buildDays(int year, int month) {
		// Counts the next-month days that fill the cells after the current month.
		int j = 1;
		for (int i = 0; i < days.length; i++) {
			// Example: a 30-day previous month with leadingBlanks 3 gives cells 0..2 the days 28,
			// 29 and 30.
			if (i < leadingBlanks) {
				// 上个月
				days[i] = new CalendarDay(""
						+ (prevMonthDays - leadingBlanks + 1 + i), prevYear + "-" + prevMonth + "-" + (prevMonthDays - leadingBlanks + 1 + i));
				// Whichever section holds today sets both selectedIndex and selectedPosition, so
				// today starts out as the selected cell.
				if(todayYear.equals(String.valueOf(prevYear)) && todayMonth.equals(String.valueOf(prevMonth)) && todayDay.equals((prevMonthDays - leadingBlanks + 1 + i)+"")){
					selectedIndex = i;
					selectedPosition = selectedIndex;
				}
			} else if (i < monthDays + leadingBlanks) {
				// 当前月

				String dayText = String.valueOf(i - leadingBlanks + 1);
				days[i] = new CalendarDay((i - leadingBlanks + 1) + "" ,yearText + "-" + monthText + "-" + dayText);
			
				if (todayYear.equals(String.valueOf(year)) &&todayMonth.equals(String.valueOf(month)) && todayDay.equals(dayText)) {
					selectedIndex = i;
					selectedPosition = selectedIndex;
				}
	
				setBeginDate(String.valueOf(year));
				setEndDate(String.valueOf(month));

			} else {
				// 下个月
				days[i] = new CalendarDay("" + j, nextYear + "-" + nextMonth + "-" + j);
				if(todayYear.equals(String.valueOf(nextYear)) && todayMonth.equals(String.valueOf(nextMonth)) && todayDay.equals(j+"")){
					selectedIndex = i;
					selectedPosition = selectedIndex;
				}
				j++;
			}
		}
	}


	/**
	 * Reuses one Dialog but inflates a fresh content view on each call; a blank image URL shows a
	 * toast and returns before the dialog opens.
	 */
	private void showDetailDialog( final String imageUrl,final String activityLink){
		if(dialog == null){
			dialog = new Dialog(context, R.style.dialog_signin_activity);
		}
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_signin_acitvity_details, null);
		final ImageView closeBtn = (ImageView) view.findViewById(R.id.close_icon);
		final ImageView imageView = (ImageView) view.findViewById(R.id.activity_image);
		if(StringUtil.isBlank(imageUrl)){
			ToastUtil.show(context,"");
			return;
		}
		String fileUrl = imageUrl;
		// Relative paths get the host prefix, the same rule getView applies to icons.
		if(!imageUrl.startsWith("http")){
			fileUrl = "http://cdn.example" + imageUrl;
		}
		ImageLoader.display(context,fileUrl,imageView,true);
		View.OnClickListener onClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()){
					// No break: tapping the image opens the link and then falls through to dismiss
					// the dialog as well.
					case R.id.activity_image:
						UiUtil.openUrl((Context) listener.getActivity(), activityLink);
					case R.id.close_icon:
						dialog.dismiss();
				}
			}
		};
		closeBtn.setOnClickListener(onClickListener);
		imageView.setOnClickListener(onClickListener);
		listener.getActivity().getWindowManager().getDefaultDisplay();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Fixed 270 by 375 dp content size, converted to pixels for the current density.
		layoutParams.width = DensityUtil.dpToPx(context, 270);
		layoutParams.height = DensityUtil.dpToPx(context, 375);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view,layoutParams);
		dialog.show();
	}

	/**
	 * 判断日期是否在本月且在今天之前30天以内
	 * */
	private boolean isWithinSignWindow(String date){
		// Needs the same year and month as today by string comparison, then 1..30 days before
		// today; today gives 0 and later days are negative, so both return false. Example: today
		// the 20th and date the 3rd of that month gives 17, so true.
		if(TextUtils.isEmpty(date)){
			return false;
		}
		String[] ds= date.split("-");
		if(ds==null || ds.length <3){
			return false;
		}
		if(ds[0].equals(todayYear) && ds[1].equals(todayMonth)){
			int days = daysBetween(todayText,date);
			if(days >0 && days <=30){
				return true;
			}
		}
		return false;
	}
	int daysBetween(String now, String returnDate) {
	

		// Returns now minus returnDate in whole days, truncated, so it is positive when returnDate
		// is earlier; SimpleDateFormat ignores pattern width when parsing these separated numbers,
		// so unpadded y-M-d strings parse too.
		if (now == null || returnDate == null) {
			return -1;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date nowDate = null;
		Date returnD = null;
		try {
			nowDate = sdf.parse(now);
			returnD = sdf.parse(returnDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = (nowDate.getTime() - returnD.getTime()) / (1000 * 60 * 60 * 24);
		return (int)diff;
	}

	String parseDayMarks(String dayMarkText,String rangeStart, String rangeEnd, String begin, String end){
		if(dayMarkText == null||rangeStart == null||rangeEnd == null||begin == null||end == null){
			return null;
		}
		// begin after rangeEnd means the range ends before the grid, and rangeStart after end
		// means it starts after it; both give null with dayMarks untouched.
		if(daysBetween(begin,rangeEnd) > 0 ||daysBetween(rangeStart,end)>0 ){
			return null;
		}

		String tmp = dayMarkText;
		// Range starts on or before the grid and ends inside it: skip the first begin minus
		// rangeStart digits so digit i lands in cell i.
		if(daysBetween(end,rangeEnd)>=0 && daysBetween(begin,rangeStart) >=0){
			try {
				tmp = dayMarkText.substring(daysBetween(begin,rangeStart),dayMarkText.length());
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				tmp = null;
			}
			if (tmp != null) {
				try {
					for( int i =0;i < tmp.length();i++){
						dayMarks[i]=Integer.parseInt(String.valueOf(tmp.charAt(i)));
					}
				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

		}else if(daysBetween(begin,rangeStart) >=0 && daysBetween(rangeEnd,end)>=0){
			tmp = dayMarkText.substring(daysBetween(begin,rangeStart),daysBetween(end,rangeStart)+1);
			for( int i =0;i < tmp.length();i++){
				dayMarks[i]=Integer.parseInt(String.valueOf(tmp.charAt(i)));
			}
		}else if(daysBetween(rangeStart,begin)>=0 && daysBetween(end,rangeStart)>=0 && daysBetween(end,rangeEnd) < 0){

			tmp = dayMarkText.substring(0,daysBetween(end,rangeStart)+1);
			for( int i =0,k=daysBetween(rangeStart,begin);
				 i < tmp.length() && k<42;i++,k++)
			{
				dayMarks[k]=Integer.parseInt(String.valueOf(tmp.charAt(i)));
			}

		}else if(daysBetween(rangeStart,begin) >=0 && daysBetween(end,rangeEnd) >=0 ){
			for( int i =0,k=daysBetween(rangeStart,begin);
				 i < tmp.length() && k<42;i++,k++)
			{
				dayMarks[k]=Integer.parseInt(String.valueOf(tmp.charAt(i)));
			}
		}else{
			tmp = null;
		}
		// Redraws so getView picks up the new dayMarks; the return value is the digit string that
		// was mapped, or null when none was.
		notifyDataSetChanged();
		return tmp;
	}
	/**
	 * 设置某月的天数有多少
	 * 
	 * @param year
	 * @param month
	 */
	public void setMonth(int year, int month) {
		// prevYear and nextYear below come from yearText, not from year, so callers must keep the
		// two equal.
		this.leapYear = calendarHelper.isLeapYear(year); // year年是不是闰年
		this.monthDays = calendarHelper.getDaysInMonth(this.leapYear, month);
		this.leadingBlanks = calendarHelper.getFirstWeekday(year, month);

		// A 0 becomes 7, giving a full row of previous-month days; this also keeps cell 0 always
		// in the previous month.
		if (this.leadingBlanks == 0) {
			this.leadingBlanks = 7;
		}

		this.prevMonthDays = month == 1 ? calendarHelper.getDaysInMonth(
				this.leapYear, 12) : calendarHelper.getDaysInMonth(
				this.leapYear, month - 1);

		this.prevYear = Integer.valueOf(yearText);
		if (month == 1) {
			this.prevYear -= 1;
			this.prevMonth = 12;
			this.prevMonthDays = calendarHelper.getDaysInMonth(this.leapYear,
					this.prevMonth);
		} else {
			this.prevMonth = month - 1;
			this.prevMonthDays = calendarHelper.getDaysInMonth(this.leapYear,
					this.prevMonth);
		}

		this.nextYear = Integer.valueOf(yearText);
		if (month == 12) {
			this.nextYear += 1;
			this.nextMonth = 1;
		} else {
			this.nextMonth = month + 1;
		}

		buildDays(year, month);

		if (month == 1) {
			// Cell 0 is always a previous-month day because leadingBlanks is at least 1, so its
			// number with the previous month gives the grid's first date.
			this.gridStartDate = (Integer.valueOf(yearText) - 1) + "-" + 12 + "-" + days[0].day;
		} else {
			this.gridStartDate = yearText + "-" + (month - 1) + "-" + days[0].day;
		}

		if (month == 12) {
			// Cell 41 is always a next-month day, so this is the grid's last date.
			this.gridEndDate = (Integer.valueOf(yearText) + 1) + "-" + 1 + "-" + days[41].day;
		} else {
			this.gridEndDate = yearText + "-" + (month + 1) + "-" + days[41].day;
		}

	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		// Returns the position itself; getView reads cell data from days and dayMarks directly.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	class CalendarViewHolder {
		TextView dayTextView;
		View markView;
		ImageView imageView;
	}

	/**
	 * Reuses the view holder from recycled views; each call resets the cell's text, colors, mark,
	 * icon and click listener from days, dayMarks and the selection state.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		CalendarViewHolder cView = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.calendar_item,null);
			cView = new CalendarViewHolder();
			cView.dayTextView = (TextView) view.findViewById(R.id.tvtext);
			cView.markView = view.findViewById(R.id.sign_mark);
			cView.imageView = (ImageView) view.findViewById(R.id.activity_image);
			view.setTag(cView);

		} else {
			cView = (CalendarViewHolder) view.getTag();
		}
		final CalendarDay curCalendarDay = days[position];
		// sp is kept so the selection block below can restore the text after the late-sign branch
		// blanks it.
		SpannableString sp = new SpannableString(curCalendarDay.day);
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
		sp.setSpan(styleSpan, 0, curCalendarDay.day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		RelativeSizeSpan  sizeSpan =new RelativeSizeSpan(1.2f);
		sp.setSpan(sizeSpan, 0, curCalendarDay.day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		cView.dayTextView.setText(sp);
		cView.dayTextView.setTextColor(0xFFEBDCC2);
		cView.dayTextView.setTypeface(typeface);

		final long currentDate = DateUtil.parseDateOrDefault(curCalendarDay.date,-1L);
		final SignActivityItem item = findItemByDate(currentDate);
		final int signState = dayMarks[position];
		if(item == null || StringUtil.isBlank(item.iconUrl)) {
			cView.imageView.setVisibility(View.GONE);
			cView.dayTextView.setVisibility(View.VISIBLE);
		} else {

			cView.imageView.setVisibility(View.VISIBLE);
			String fileUrl = item.iconUrl;
			if(!item.iconUrl.startsWith("http")){
				fileUrl = "http://cdn.example" + item.iconUrl;
			}
			ImageLoader.display(context, fileUrl, cView.imageView, true);
			// A late-signable day shows its icon unclickable with blank text; otherwise the icon
			// replaces the text, and tapping it logs an event and opens the detail dialog.
			if(signState !=1 && allowLateSign && isWithinSignWindow(curCalendarDay.date)){
				cView.imageView.setClickable(false);
				cView.dayTextView.setVisibility(View.VISIBLE);
				cView.dayTextView.setText("");
			}else{
				cView.dayTextView.setVisibility(View.GONE);
				cView.imageView.setClickable(true);
				cView.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatisticsUtil.onEvent(context,"sign_activity_click_num/"+item.id,"sign_activity_click_num");
						showDetailDialog(item.imageUrl,item.refLinkUrl);

					}
				});
			}
		}
       // Current-month days get a different color from the neighbor-month filler days.
       if (position < monthDays + leadingBlanks
           && position >= leadingBlanks) {
           cView.dayTextView.setTextColor(0xFFDDC4A2);
       }

		// Signed days report state 1 on tap; late-signable days report state 2 with their date
		// string.
		if(signState ==1){
			cView.markView.setBackgroundResource(R.drawable.signed);
			cView.markView.setVisibility(View.VISIBLE);
			cView.dayTextView.setTextColor(0xFFC19B79);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition=position;
					notifyDataSetChanged();
					listener.updateResignState(1,null);

				}
			});
		}else if(allowLateSign && isWithinSignWindow(curCalendarDay.date)){
			cView.markView.setVisibility(View.VISIBLE);
			cView.markView.setBackgroundResource(R.drawable.sign_late);
			cView.dayTextView.setTextColor(0xFFFBBC3D);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition=position;
					notifyDataSetChanged();
					listener.updateResignState(2,curCalendarDay.date);

				}
			});
		}else{

			// Unsigned days after today's cell lose their mark and take the plain color; earlier
			// unsigned days only lose their mark.
			if(selectedIndex>0 &&selectedIndex-position<0){
				cView.markView.setVisibility(View.GONE);
				cView.dayTextView.setTextColor(0xFFDDC4A2);
			} else if(daysBetween(todayYear+"-"+todayMonth+"-"+todayDay,curCalendarDay.date )>0){
				cView.markView.setVisibility(View.GONE);
			}
		}
		// The listener set here replaces any set above, so tapping today reports 1 if signed, else
		// 3. The green fill is applied here only while another cell is selected, since the block
		// below draws the same look when today is selected.
		if(position == selectedIndex) {
			if(selectedPosition != selectedIndex ) {
				cView.dayTextView.setTextColor(0xFFFFFFFF);
				view.setBackgroundColor(0xFF80C26A);
			}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedPosition = position;
						notifyDataSetChanged();
						int state;
						if (signState == 1) {
							state = 1;
						}else{
							state = 3;
						}
						listener.updateResignState(state, null);

					}
				});
		 } else{
			cView.dayTextView.setBackgroundColor(0x00000000);
		}

		// The selected cell gets the selection background and its text back; today keeps white
		// text on green, and any other cell gets green text.
		if(selectedPosition>=0 && selectedPosition == position){

			cView.dayTextView.setText(sp);
			cView.dayTextView.setBackgroundResource(R.drawable.sign_selected);

			if(position == selectedIndex) {
				cView.dayTextView.setTextColor(0xFFFFFFFF);
				view.setBackgroundColor(0xFF80C26A);
			}else {
				cView.dayTextView.setTextColor(0xFF80C26A);
			}
		}

		return view;
	}
}
