/*
 * Runs one of several bubble service actions, chosen by the code given at construction. Codes 0
 * and 1 both begin a capture, 2 handles a capture timeout, 3 starts a screenshot, 4 redraws the
 * bubble, and 5 opens the app flagged as shared. Any other code, such as the 6 that
 * ProjectionStopCallback posts, tears down after the projection stops.
 */
package app.bridge.helpers;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.dalvolio.mobile.BubbleService;
import app.dalvolio.mobile.DeltaSharePlugin;
import app.dalvolio.mobile.MainActivity;

import core.DispatchRunnable;

/**
 * {@link Runnable} posted by the floating bubble service; {@code actionType} selects what it does.
 */
public final class BubbleActionTask implements Runnable {

    public final int actionType;
    public final BubbleService service;

    public BubbleActionTask(BubbleService service, int actionType) {

        this.actionType = actionType;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.actionType) {
            case 0: {
                BubbleService.beginCapture(service);
                return;
            }
            case 1: {
                BubbleService.beginCapture(service);
                return;
            }
            case 2: { // no usable frame arrived in time
                // The check makes the timeout a no-op once ScreenshotImageListener has saved a
                // frame and cleared awaitingFrame; otherwise the bubble is shown again and the
                // user is told to retry.
                if (service.awaitingFrame) {
                    service.awaitingFrame = false;
                    service.hiddenForCapture = false;
                    service.refreshBubble();
                    Toast.makeText(service, "Screenshot didn't work, try again", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                service.startScreenshot();
                return;
            }
            case 4: {
                service.refreshBubble();
                return;
            }
            case 5: { // open the app with the shared flag
                // These flags let the Service start the activity and bring an existing instance
                // forward instead of stacking another one.
                Intent main = new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                main.putExtra("delta_shared", true);
                try {
                    service.startActivity(main);
                } catch (Exception e) {
                    Log.w("DeltaBubble", "could not open app", e);
                }
                // Runs even when startActivity fails, because that exception is only logged.
                DeltaSharePlugin.notifyShared();
                service.handler.postDelayed(new DispatchRunnable(service, 8, main), 1500L);
                return;
            }
            default: { // screen-capture projection stopped
                service.releaseProjection();
                // Waiting on a frame is cancelled here as well, so a pending timeout task does
                // nothing after the stop.
                if (service.awaitingFrame) {
                    service.awaitingFrame = false;
                }
                service.hiddenForCapture = false;
                service.refreshBubble();
                DeltaSharePlugin.notifyBubble();
                return;
            }
        }
    }

}
