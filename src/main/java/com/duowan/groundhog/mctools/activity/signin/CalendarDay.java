package com.duowan.groundhog.mctools.activity.signin;

/** A cell of the sign-in calendar: the day's number as shown, and its date as "yyyy-M-d". */
public class CalendarDay {
    public String day;
    public String date;

    public CalendarDay(String day, String date) {
        this.day = day;
        this.date = date;
    }
}
