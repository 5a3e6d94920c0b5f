/*
 * Runs FocusAlarmReceiver once under Robolectric with seeded daily usage stats, then checks what
 * it leaves behind. The stored screen time must total only today's foreground time, the checked-at
 * timestamp must fall inside the test's run, and a wake-up alarm must be queued that broadcasts
 * back to the same receiver at least one interval later.
 */
package focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.dalvolio.mobile.FocusAlarmReceiver;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class ScreenTimeHelperTest {

    private static final long MINUTE = 60_000L;

    @Test
    public void focusAlarmStoresTodaysScreenTimeAndSchedulesTheNext() {
        Application app = RuntimeEnvironment.getApplication();
        // Taken before the receiver runs, so it is the lower bound for the stored checked-at time.
        long now = System.currentTimeMillis();
        // Local midnight today marks where today's usage starts.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Today's entries add up to 20 + 5 = 25 minutes.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.reader", today, now, 20 * MINUTE));
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.chat", today, now, 5 * MINUTE));
        // Yesterday's 90 minutes end at today - 1, so counting them would give 115 minutes instead
        // of the expected 25.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.chat", today - 86_400_000L, today - 1, 90 * MINUTE));

        new FocusAlarmReceiver().onReceive(app, new Intent(app, FocusAlarmReceiver.class));
        // Upper bound for the checked-at time, taken after the receiver returns.
        long after = System.currentTimeMillis();

        SharedPreferences prefs = app.getSharedPreferences(ScreenTimeHelper.PREFS, Context.MODE_PRIVATE);
        // The -1 default makes a missing key fail instead of reading as zero.
        assertEquals(25 * MINUTE, prefs.getLong(ScreenTimeHelper.KEY_SCREEN_TIME, -1));
        long checkedAt = prefs.getLong(ScreenTimeHelper.KEY_CHECKED_AT, -1);
        assertTrue(checkedAt >= now && checkedAt <= after);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        // Only a lower bound, since the trigger may be computed from a clock reading taken after
        // checkedAt.
        assertTrue(next.getTriggerAtMs() >= checkedAt + ScreenTimeHelper.INTERVAL_MS);
        // The alarm must fire back at FocusAlarmReceiver so the check repeats, and as a broadcast
        // rather than an activity or service start.
        assertEquals(new ComponentName(app, FocusAlarmReceiver.class),
                shadowOf(next.operation).getSavedIntent().getComponent());
        assertTrue(shadowOf(next.operation).isBroadcastIntent());
    }

    /**
     * Builds one daily usage record for a package covering first to last with the given foreground
     * milliseconds.
     */
    private static android.app.usage.UsageStats stats(String pkg, long first, long last, long foreground) {
        return UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(first).setLastTimeStamp(last)
                .setTotalTimeInForeground(foreground).build();
    }
}
