/*
 * Turns a JSON event into an ACTION_INSERT intent for the calendar's event editor, with start and
 * end parsed into epoch milliseconds and an optional recurrence written as an RRULE string.
 */
package app.android;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.time.DateUtils;

public abstract class CalendarEventIntentBuilder {

	public static Intent toCalendarIntent(JSONObject event) throws ParseException, JSONException {

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, event.optString("title"));
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"));
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.optString("notes"));
		intent.putExtra(CalendarContract.Events.ALL_DAY, event.optBoolean("all_day"));

		// getString throws JSONException when start or end is missing; both strings must fit the
		// pattern passed to DateUtils.parseDate.
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, DateUtils.parseDate(event.getString("start"), "yyyy-MM-dd'T'HH:mm:ssZZ").getTime());

		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, DateUtils.parseDate(event.getString("end"), "yyyy-MM-dd'T'HH:mm:ssZZ").getTime());


		JSONObject recurrence = event.optJSONObject("recurrence_rule");

		// end_date takes priority over occurence: when both are present, only UNTIL is written.
		if (recurrence != null) {
			// frequency is required; it is upper-cased to match RRULE keywords such as WEEKLY.
			String frequency = recurrence.getString("frequency").toUpperCase();
			int interval = recurrence.optInt("interval", 1);
			String until = recurrence.optString("end_date");
			// -1 marks an absent count.
			int count = recurrence.optInt("occurence", -1);

			String recurrenceString = null;

			if (!TextUtils.isEmpty(until)) {
				Date date = DateUtils.parseDate(until, "yyyy-MM-dd'T'HH:mm:ssZZ");
				// Only the day, taken in the device's time zone, is kept. The repetition runs to the
				// last second of that day, written in UTC, so an occurrence later that day is kept.
				Calendar endOfDay = Calendar.getInstance();
				endOfDay.setTime(date);
				endOfDay.set(Calendar.HOUR_OF_DAY, 23);
				endOfDay.set(Calendar.MINUTE, 59);
				endOfDay.set(Calendar.SECOND, 59);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				recurrenceString = formatter.format(endOfDay.getTime());
				recurrenceString = String.format("FREQ=%s;INTERVAL=%d;UNTIL=%s", frequency, interval, recurrenceString);
			} else {
				// With neither end_date nor a count, the intent carries no RRULE extra.
				if (count <= -1) return intent;
				// For frequency "weekly", interval 2 and occurence 5 this yields
				// FREQ=WEEKLY;INTERVAL=2;COUNT=5; a count of 0 is still written.
				recurrenceString = String.format("FREQ=%s;INTERVAL=%d;COUNT=%d", frequency, interval, count);
			}

			intent.putExtra(CalendarContract.Events.RRULE, recurrenceString);

		}

		return intent;
	}
}
