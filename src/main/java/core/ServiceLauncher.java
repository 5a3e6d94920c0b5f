/*
 * Starts a service in the foreground, which Android asks for from API 26 on.
 */
package core;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.RequiresApi;

public final class ServiceLauncher {

    private ServiceLauncher() {}

    @RequiresApi(26)
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
