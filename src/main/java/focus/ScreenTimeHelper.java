/*
 * Screen time, checked at each focus alarm: onAlarm keeps today's foreground time from Android's
 * usage statistics, with the time it was taken, in the "focus" preferences; scheduleNext sets the
 * next alarm a fixed interval ahead, delivered to FocusAlarmReceiver.
 */
package focus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import app.dalvolio.mobile.FocusAlarmReceiver;

import java.util.Calendar;
import java.util.List;

public final class ScreenTimeHelper {

    public static final String PREFS = "focus";
    public static final String KEY_SCREEN_TIME = "screenTimeMs";
    public static final String KEY_CHECKED_AT = "checkedAt";
    /** Time between two focus alarms. */
    public static final long INTERVAL_MS = 15 * 60 * 1000L;

    private ScreenTimeHelper() {}

    /** Stores today's screen time, from local midnight up to {@code now}. */
    public static void onAlarm(Context context, long now) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long total = 0;
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, midnight.getTimeInMillis(), now);
        if (stats != null) {
            for (UsageStats s : stats) total += s.getTotalTimeInForeground();
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SCREEN_TIME, total)
                .putLong(KEY_CHECKED_AT, now)
                .apply();
    }

    /** Sets the next focus alarm, INTERVAL_MS from now; it replaces one already set. */
    public static void scheduleNext(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, FocusAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, pi);
    }
}
