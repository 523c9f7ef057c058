/*
 * Turns a past timestamp into a localized relative-time string such as "just now", "N hours ago"
 * or "last week", using string resources from the Context. Anything four weeks old or older falls
 * back to a short English date.
 */
package com.solsanor.generic.utils;

import android.content.Context;

import com.gopro.goprovr.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeAgo {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS   = 60 * MINUTE_MILLIS;

    private static final long DAY_MILLIS   = HOUR_MILLIS * 24;
    private static final long MONTH_MILLIS = DAY_MILLIS * 30;

    public static String getTimeAgo(long time, Context ctx) {

        String timeAgo = null;

        // Values below 10^12 are taken as seconds, so 1500000000 becomes 1500000000000 ms;
        // millisecond values above the threshold pass through unchanged.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future timestamps and non-positive ones (zero, or negatives after scaling) give null
        // rather than a string.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            timeAgo = ctx.getString(R.string.android_time_format_just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            timeAgo = ctx.getString(R.string.android_time_format_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so a diff of 300000 ms (5 minutes) formats with 5, and 2
            // min 59 s gives 2.
            timeAgo = ctx.getString(R.string.android_time_format_minutes_ago, diff / MINUTE_MILLIS);
        } else if (diff < 90 * MINUTE_MILLIS) {
            // Anything from 50 up to 90 minutes is rounded to a single hour.
            timeAgo = ctx.getString(R.string.android_time_format_hour_ago);
        } else if (diff < 24 * HOUR_MILLIS) {
            timeAgo = ctx.getString(R.string.android_time_format_hours_ago, diff / HOUR_MILLIS);
        } else if (diff < 48 * HOUR_MILLIS) {
            timeAgo = ctx.getString(R.string.android_time_format_yesterday);
        } else if (diff < 7 * DAY_MILLIS){
            timeAgo = ctx.getString(R.string.android_time_format_days_ago, diff / DAY_MILLIS);
        } else if (diff < 2 * 7 * DAY_MILLIS){
            timeAgo = ctx.getString(R.string.android_time_format_last_week);
        } else if (diff < 3 * 7 * DAY_MILLIS){
            timeAgo = ctx.getString(R.string.android_time_format_two_weeks_ago);
        } else if (diff < 4 * 7 * DAY_MILLIS){
            timeAgo = ctx.getString(R.string.android_time_format_three_weeks_ago);
        } else {
            Date date = new Date(time);
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.ENGLISH);
            timeAgo = dateFormat.format(date);
        }
        return timeAgo;
    }
}
