/*
 * Handles a focus alarm by passing the current time to ScreenTimeHelper.onAlarm, then asks it to
 * schedule the next alarm.
 */
package app.dalvolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import focus.ScreenTimeHelper;

public class FocusAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ScreenTimeHelper.onAlarm(context, System.currentTimeMillis());
        ScreenTimeHelper.scheduleNext(context);
    }
}
