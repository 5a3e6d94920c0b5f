/*
 * Runs a bubble step that carries a value, on the service's handler. Code 7 takes a saved
 * screenshot File: the capture is released, the file becomes a shared record, the bubble is brought
 * back a moment later and the app is opened. Code 8 takes the Intent that opened the app 1.5 s
 * earlier and starts it once more when the app is still not in front.
 */
package core;

import android.content.Intent;
import android.util.Log;

import app.bridge.helpers.BubbleActionTask;
import app.bridge.helpers.BubbleResetTask;
import app.dalvolio.mobile.BubbleService;
import app.dalvolio.mobile.DeltaSharePlugin;

import java.io.File;

public final class DispatchRunnable implements Runnable {

    public final BubbleService service;
    public final int code;
    public final Object arg;

    public DispatchRunnable(BubbleService service, int code, Object arg) {
        this.service = service;
        this.code = code;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 7: { // a screenshot was saved
                service.releaseCapture();
                DeltaSharePlugin.addCapturedFile((File) this.arg);
                // One reset in flight is enough; it shows the bubble once the capture is over.
                if (!service.resetScheduled) {
                    service.resetScheduled = true;
                    service.handler.postDelayed(new BubbleResetTask(service), 1000L);
                }
                service.handler.post(new BubbleActionTask(service, 5));
                return;
            }
            case 8: { // the app should be in front by now
                if (!BubbleService.appInForeground) {
                    try {
                        service.startActivity((Intent) this.arg);
                    } catch (Exception e) {
                        Log.w("DeltaBubble", "could not open app", e);
                    }
                }
                return;
            }
        }
    }
}
