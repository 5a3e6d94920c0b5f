/*
 * Closes the bubble menu when Android reports a touch that landed outside the menu's window.
 */
package app.bridge.helpers;

import android.view.MotionEvent;
import android.view.View;

import app.dalvolio.mobile.BubbleService;

/**
 * Touch listener on the menu root that dismisses the menu when the user touches outside
 * its bounds (ACTION_OUTSIDE).
 */
public final class BubbleMenuOutsideTouchListener implements View.OnTouchListener {

    public final BubbleService service;

    public BubbleMenuOutsideTouchListener(BubbleService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            service.dismissMenu();
            // Both branches return false, so the touch is never consumed and the menu items still
            // get their clicks.
            return false;
        }
        return false;
    }
}
