/*
 * Runnable that clears the service's resetScheduled flag, takes the bubble out of its
 * hidden-for-capture state and redraws it.
 */
package app.bridge.helpers;

import app.dalvolio.mobile.BubbleService;

/**
 * Clears the pending-reset flag and refreshes the bubble.
 */
public final class BubbleResetTask implements Runnable {

    public final BubbleService service;

    /** Always false here; when true the hidden-for-capture state would be kept. */
    public final boolean keepState;

    public BubbleResetTask(BubbleService service) {
        this.service = service;
        this.keepState = false;
    }

    @Override
    public final void run() {
        service.resetScheduled = false;
        if (!this.keepState) {
            service.hiddenForCapture = false;
        }
        // The redraw runs after both flags change, so it sees the bubble as no longer hidden.
        service.refreshBubble();
    }
}
