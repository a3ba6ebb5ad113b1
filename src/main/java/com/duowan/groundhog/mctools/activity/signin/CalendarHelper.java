package com.duowan.groundhog.mctools.activity.signin;

import java.util.Calendar;

public class CalendarHelper {

	private int daysInMonth = 0;// 得到当前天数
	private int firstWeekday = 0;// 第一天的星期

	/**
	 * 
	 * @param year
	 *            年份
	 * @param month
	 *            月份(1-12)
	 * @return 该月第一天是星期几(0为星期日)
	 */
	public int getFirstWeekday(int year, int month) {
		// Calendar months are 0-based, so month 3 is set as index 2. DAY_OF_WEEK runs from 1 for
		// Sunday, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
		Calendar ca = Calendar.getInstance();
		ca.set(year, month - 1, 1);
		firstWeekday = ca.get(Calendar.DAY_OF_WEEK) - 1;
		return firstWeekday;
	}

	/**
	 * 
	 * @param leap
	 *            是否是闰年
	 * @param month
	 *            月份
	 * @return 当前月份的天数
	 */
	public int getDaysInMonth(boolean leap, int month) {
		// A month outside 1-12 matches no case and returns the value left in the field, which is 0
		// before any valid call.
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			daysInMonth = 31;// 1,3,5,7,8,10,12月是31天
			break;
		case 2:
			if (leap) {
				daysInMonth = 29;// 闰年二月是29天
			} else {
				daysInMonth = 28;// 非闰年二月是28天
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			daysInMonth = 30;// 4,6,9,11月为30天
			break;
		}
		return daysInMonth;
	}

	/**
	 * 如果是闰年则返回true 否则返回false
	 * 
	 * @param year
	 *            年份
	 * @return 是否是闰年
	 */
	public boolean isLeapYear(int year) {
		// Century years are leap only when divisible by 400. Example: 1900 is not a leap year, but
		// 2000 and 2024 are.
		if (year % 100 == 0) {
			if (year % 400 == 0)
				return true;
		} else {
			if (year % 4 == 0)
				return true;
		}
		return false;
	}
}
