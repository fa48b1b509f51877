/*
 * Formats the current date and time with a SimpleDateFormat pattern given by the caller. When that
 * pattern is rejected, it returns the localized weekday name followed by a comma instead.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {
	public static String formatDate(String pattern, Context context) {
		Date date = new Date();
		SimpleDateFormat sdf = null;
		try{
			sdf = new SimpleDateFormat(pattern);
		}catch(Exception ex){
			// An invalid pattern makes the SimpleDateFormat constructor throw
			// IllegalArgumentException, and the weekday string is returned in its place.
			return getWeekdayName(context);
		}
		return sdf.format(date);
	}

	public static String getWeekdayName(Context context) {
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String dayofweek = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
		// Calendar numbers Sunday as 1, so Sunday maps to week_7 and Monday (2) maps to week_1.
		// The string resources are therefore indexed Monday-first.
		if ("1".equals(dayofweek))
			dayofweek = context.getString(R.string.week_7);
		else if ("2".equals(dayofweek))
			dayofweek = context.getString(R.string.week_1);
		else if ("3".equals(dayofweek))
			dayofweek = context.getString(R.string.week_2);
		else if ("4".equals(dayofweek))
			dayofweek = context.getString(R.string.week_3);
		else if ("5".equals(dayofweek))
			dayofweek = context.getString(R.string.week_4);
		else if ("6".equals(dayofweek))
			dayofweek = context.getString(R.string.week_5);
		else if ("7".equals(dayofweek))
			dayofweek = context.getString(R.string.week_6);
		return dayofweek + ",";
	}
}
