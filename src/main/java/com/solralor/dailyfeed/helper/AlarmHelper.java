package com.solralor.dailyfeed.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class AlarmHelper
{
	/**
	 * Sets the alarm to fire according to the specified interval.
	 *
	 * @param context Context to be used to access the AlarmManager
	 * @param pendingIntent Fired when the alarm triggers
	 * @param timeInMillis Wall clock trigger time of the alarm (RTC_WAKEUP),
	 * also used as the interval of a repeating alarm
	 * @param repeating true for repeating alarm, false for one time
	 */
	public static void setAlarm(Context context, PendingIntent pendingIntent, long timeInMillis, boolean repeating)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (repeating)
		{
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, timeInMillis, pendingIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
		}
	}

	/**
	 * Resets the alarm.
	 *
	 * @param context Context to be used to access the AlarmManager
	 * @param pendingIntent Fired when the alarm triggers
	 */
	public static void resetAlarm(Context context, PendingIntent pendingIntent)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
