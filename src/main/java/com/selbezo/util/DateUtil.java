/*
 * Formats and compares epoch-millisecond timestamps using the device's default time zone and
 * locale, with shared date patterns held as static fields. The relative formatters
 * (formatRelativeTime, formatFriendlyTime, formatDayLabel) each compute local midnight of the
 * current day by subtracting the current hour, minute, second and millisecond from now. Each then
 * passes the timestamp and that midnight to classifyDayGap, and the returned bucket picks the
 * text. The remaining methods are thin wrappers over SimpleDateFormat and Calendar for parsing,
 * same-day checks and month arithmetic.
 */
package com.selbezo.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Shared formatter instances: formatRelativeTime uses time and dashDateTime,
     * formatDashDateTime uses dashDateTime, and callers may pass any of them to formatWithFormat.
     */
    public static final SimpleDateFormat dateCompact = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat slashDate = new SimpleDateFormat("yyyy/MM/dd");
    public static final SimpleDateFormat slashDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final SimpleDateFormat chineseDate = new SimpleDateFormat("yyyy年MM月dd日");
    public static final SimpleDateFormat chineseTime = new SimpleDateFormat("HH时mm分");
    public static final SimpleDateFormat time = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat chineseMonthDay = new SimpleDateFormat("MM月dd日");
    public static final SimpleDateFormat chineseShortMonthDay = new SimpleDateFormat("M月dd日");
    public static final SimpleDateFormat chineseShortDateTime = new SimpleDateFormat("M月d日  HH:mm");
    public static final SimpleDateFormat shortSlashDate = new SimpleDateFormat("MM/dd");
    public static final SimpleDateFormat chineseDateTimeSeconds = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    public static final SimpleDateFormat chineseDateTimeShort = new SimpleDateFormat("yyyy年M月d日 HH:mm");
    public static final SimpleDateFormat nextYearChineseDateTime = new SimpleDateFormat("明年M月d日 HH:mm");
    public static final SimpleDateFormat chineseDateTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    public static final SimpleDateFormat dashDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat compactDateTime = new SimpleDateFormat("yyyyMMddHHmm");
    public static final SimpleDateFormat chineseYearMonth = new SimpleDateFormat("yyyy年MM月");
    public static final SimpleDateFormat chineseYearMonthShort = new SimpleDateFormat("yyyy年M月");
    public static final SimpleDateFormat yearMonth = new SimpleDateFormat("yyyy-MM");
    public static final SimpleDateFormat compactYearMonth = new SimpleDateFormat("yyyyMM");
    public static final SimpleDateFormat monthDay = new SimpleDateFormat("MM-dd");
    public static final DateFormat dashDateTimeSeconds = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Classify how far startTimestamp lies before endTimestamp.
     * Returns: 0 = not before, 1 = up to one day, 2 = up to two days,
     * 3 = up to six days, 4 = more than six days
     */
    public static int classifyDayGap(long startTimestamp, long endTimestamp) {
        // The product 86,400,000 fits in an int, so the multiplication is exact before it is
        // widened to long.
        final long ONE_DAY_MS = 1000 * 60 * 60 * 24;
        final long TWO_DAYS_MS = ONE_DAY_MS * 2;
        final long SIX_DAYS_MS = 6 * ONE_DAY_MS;

        // A positive diff means start is earlier than end. Each bucket includes its upper edge, so
        // exactly one day gives 1 and exactly six days gives 3. Example: a start three days before
        // end gives a diff of 259,200,000 ms, which fails the first three tests and the six-day
        // test, and returns 3.
        long diff = endTimestamp - startTimestamp;
        if (diff <= 0) return 0;                                  // same time or later
        if (diff > 0 && diff <= ONE_DAY_MS) return 1;             // up to one day
        if (diff > ONE_DAY_MS && diff <= TWO_DAYS_MS) return 2;   // up to two days
        if (diff > SIX_DAYS_MS) return 4;                         // more than six days
        return 3;                                                  // up to six days
    }

    /**
     * 将 yyyy-MM-dd 格式的日期字符串转为 long 时间戳，解析失败时返回默认值
     *
     * @param dateStr      yyyy-MM-dd 格式日期字符串
     * @param defaultValue 解析失败时的默认值
     * @return 毫秒时间戳
     */
    public static long parseDateOrDefault(String dateStr, long defaultValue) {
        // A new formatter is created on each call, so parsing here never touches the shared static
        // instances; DateFormat.parse(String) reads from the start of the text and may leave
        // trailing characters unread.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date d = null;
        try {
            d = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only a ParseException leaves d null and yields defaultValue; a parsed value is midnight
        // of that day in the default time zone.
        if (d != null) {
            return d.getTime();
        }
        return defaultValue;
    }

    /**
     * 当天显示 HH:mm，否则显示 yyyy-MM-dd HH:mm
     *
     * @param timestamp 时间戳
     */
    public static String formatRelativeTime(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(new Date().getTime());

            // 置零参照日期时间部分
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int second = calendar.get(Calendar.SECOND);
            int ms = calendar.get(Calendar.MILLISECOND);
            // Subtracting the elapsed part of the day from now gives today's local midnight.
            // Example: at 14:30:15.200 the subtraction removes 52,215,200 ms.
            long referenceDateMs = calendar.getTimeInMillis()
                    - (hour * 60 * 60 * 1000)
                    - (minute * 60 * 1000)
                    - (second * 1000)
                    - ms;

            // The timestamp is measured against midnight rather than now, so gap 0 covers
            // everything from today's midnight onward, including future times, and any earlier
            // instant gives a nonzero gap.
            int gap = classifyDayGap(timestamp, referenceDateMs);
            Date d = new Date(timestamp);

            String result = time.format(d);
            // Example: a timestamp at 09:05 today prints 09:05, while one at 23:50 yesterday lies
            // ten minutes before midnight, gets gap 1 and prints with the full dash date.
            if (gap != 0) {
                result = dashDateTime.format(d);
            }
            return result;
        } catch (Exception e) {
            // Any exception, such as one from the shared formatter, becomes an empty string
            // instead of propagating.
            return "";
        }
    }

    /**
     * 使用给定的格式将时间戳格式化成字符串
     *
     * @param timestamp 时间戳
     * @param format    格式
     */
    public static String formatWithFormat(long timestamp, SimpleDateFormat format) {
        try {
            // Exceptions from the given formatter, including the NullPointerException from a null
            // format, are turned into an empty string.
            return format.format(new Date(timestamp));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a Chinese relative-time label: a year prefix when the timestamp's year differs from
     * the current one, then text chosen by classifyDayGap against today's midnight. Passing true
     * as the first excludeDate value appends hour and minute to the yesterday and older forms.
     * Passing no value or false leaves the time out.
     */
    public static String formatFriendlyTime(long timestamp, boolean... excludeDate) {
        StringBuffer sb = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        Calendar nowDate = Calendar.getInstance();
        nowDate.setTimeInMillis(new Date().getTime());

        int minute = nowDate.get(Calendar.MINUTE);
        int hour = nowDate.get(Calendar.HOUR_OF_DAY);
        int second = nowDate.get(Calendar.SECOND);
        int ms = nowDate.get(Calendar.MILLISECOND);
        long referenceDateMs = nowDate.getTimeInMillis()
                - hour * 60 * 60 * 1000
                - minute * 60 * 1000
                - second * 1000
                - ms;
        Calendar referenceDate = Calendar.getInstance();
        referenceDate.setTimeInMillis(referenceDateMs);

        // The gap is counted from midnight, so an instant three hours ago is still 0 if it fell
        // today, while 23:59 yesterday is already 1.
        int gap = classifyDayGap(timestamp, referenceDateMs);
        int currentYear = calendar.get(Calendar.YEAR);
        int nowYear = nowDate.get(Calendar.YEAR);
        // The prefix is added before the switch, so it also precedes the yesterday text when
        // yesterday was in the previous year.
        if (currentYear != nowYear) {
            sb.append(currentYear);
            sb.append("年 ");
        }

        int month = calendar.get(Calendar.MONTH) ;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayStr = "";
        // Only the day is zero-padded to two digits; month, hour and minute are appended unpadded,
        // giving forms such as 3月05日 9时5分.
        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = "" + day;
        }
        String unit;
        switch (gap) {
            case 0:
                // Elapsed time from now picks the unit. Under a minute, including any future
                // timestamp whose delta is negative, gives the just-now text. 5 minutes 30 seconds
                // gives 5 and the minutes-ago unit, because the division truncates. Under a day
                // gives whole hours.
                long deltaMs = nowDate.getTimeInMillis() - timestamp;
                if (deltaMs < 60 * 1000) {
                    unit = "刚刚";
                    sb.append(unit);
                } else if (deltaMs >= 60 * 1000 && deltaMs < 60 * 1000 * 60) {
                    unit = "分钟前";
                    sb.append(deltaMs / (60 * 1000));
                    sb.append(unit);
                } else if (deltaMs >= 60 * 1000 * 60 && deltaMs < 60 * 1000 * 60 * 24) {
                    unit = "小时前";
                    sb.append(deltaMs / (60 * 1000 * 60));
                    sb.append(unit);
                }
                return sb.toString();

            case 1:
                unit = "昨天 ";
                // The varargs array is empty when no flag is passed; the null check covers an
                // explicitly passed null array.
                if (excludeDate != null && excludeDate.length > 0 && excludeDate[0]) {
                    sb.append(unit);
                    sb.append(calendar.get(Calendar.HOUR_OF_DAY));
                    sb.append("时");
                    sb.append(calendar.get(Calendar.MINUTE));
                    sb.append("分");
                } else {
                    sb.append(unit);
                }
                return sb.toString();

            // Every gap of more than one day shares the month-day form; unlike formatDayLabel,
            // bucket 2 gets no label of its own here.
            case 2:
            case 3:
            case 4:
                unit = "日";
                if (excludeDate != null && excludeDate.length > 0 && excludeDate[0]) {
                    sb.append(month + 1);
                    sb.append("月");
                    sb.append(dayStr);
                    sb.append(unit);
                    sb.append(" ");
                    sb.append(calendar.get(Calendar.HOUR_OF_DAY));
                    sb.append("时");
                    sb.append(calendar.get(Calendar.MINUTE));
                    sb.append("分");
                } else {
                    sb.append(month + 1);
                    sb.append("月");
                    sb.append(dayStr);
                    sb.append(unit);
                }
                return sb.toString();

            default:
                return sb.toString();
        }
    }

    /**
     * 时间戳按给定格式转换成字符串
     *
     * @param format     字符串格式如 "yyyy-MM-dd HH:mm:ss"
     * @param timeMillis 时间戳
     */
    public static String formatWithPattern(String format, Long timeMillis) {
        // timeMillis must be non-null because it is unboxed for new Date, and an invalid pattern
        // makes the SimpleDateFormat constructor throw IllegalArgumentException; neither is
        // caught.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeMillis));
    }

    /**
     * Labels a timestamp by calendar day relative to today's midnight: today (also any later
     * time), yesterday, the day before yesterday, or zero-padded month and day for older times.
     * Example: an instant two days and one hour before today's midnight falls in bucket 3 and
     * prints as month and day.
     */
    public static String formatDayLabel(long timestamp) {
        StringBuffer sb = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        Calendar nowDate = Calendar.getInstance();
        nowDate.setTimeInMillis(new Date().getTime());

        int minute = nowDate.get(Calendar.MINUTE);
        int hour = nowDate.get(Calendar.HOUR_OF_DAY);
        int second = nowDate.get(Calendar.SECOND);
        int ms = nowDate.get(Calendar.MILLISECOND);
        long referenceDateMs = nowDate.getTimeInMillis()
                - hour * 60 * 60 * 1000
                - minute * 60 * 1000
                - second * 1000
                - ms;
        Calendar referenceDate = Calendar.getInstance();
        referenceDate.setTimeInMillis(referenceDateMs);

        int gap = classifyDayGap(timestamp, referenceDateMs);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteValue = calendar.get(Calendar.MINUTE);

        String dayStr;
        if (day < 10) {
            dayStr = "0" + day;
        } else {
            dayStr = "" + day;
        }
        String minuteStr;
        if (minuteValue < 10) {
            minuteStr = "0" + minuteValue;
        } else {
            minuteStr = "" + minuteValue;
        }
        String unit;
        switch (gap) {
            case 0:
                unit = "今天";
                sb.append(unit);
                break;
            case 1:
                unit = "昨天 ";
                sb.append(unit);
                break;
            case 2:
                unit = "前天 ";
                sb.append(unit);
                break;
            case 3:
            case 4:
                unit = "日";
                sb.append(month + 1);
                sb.append("月");
                sb.append(dayStr);
                sb.append(unit);
                break;
        }

        return sb.toString();
    }

    /**
     * 判断两个时间戳是否是同一天
     */
    public static boolean isSameDay(long timestamp1, long timestamp2) {
        Date d1 = new Date();
        d1.setTime(timestamp1);
        Date d2 = new Date();
        d2.setTime(timestamp2);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);

        // The fields are read in the default time zone, so two instants can count as the same day
        // on one device and as different days on another.
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            if (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 格式化成 yyyy-MM-dd HH:mm 格式的字符串
     *
     * @param timestamp 时间戳
     */
    public static String formatDashDateTime(long timestamp) {
        try {

            Date d = new Date(timestamp);
            // Uses the shared dashDateTime instance; any exception becomes an empty string.
            return dashDateTime.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get the timestamp for one month before the given date.
     */
    public static long getPreviousMonthMillis(long timestamp) {
        Calendar c = Calendar.getInstance();
        Date date = new Date(timestamp);
        c.setTime(date);
        // Calendar.add clamps the day to the length of the target month, so day 31 becomes day 30
        // when the previous month has 30 days; the time of day is kept.
        c.add(Calendar.MONTH, -1);
        return c.getTime().getTime();
    }

    /**
     * Get day of month (1-31) using Calendar.
     */
    public static int getDayOfMonth(long timestamp) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(timestamp);
        // The value is read in the default time zone, so one timestamp can give different days on
        // devices in different zones.
        return cl.get(Calendar.DAY_OF_MONTH);
    }
}
