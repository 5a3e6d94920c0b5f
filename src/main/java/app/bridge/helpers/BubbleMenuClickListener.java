/*
 * Routes a tap on one of the three bubble menu items to the service, using the code the item was
 * built with: 0 starts a screenshot, 1 closes the menu and opens the main activity, and any other
 * code closes the menu and stops the service.
 */
package app.bridge.helpers;

import android.content.Intent;
import android.view.View;

import app.dalvolio.mobile.BubbleService;
import app.dalvolio.mobile.MainActivity;

/**
 * Click handler for the little popup menu (screenshot / open app / hide).
 */
public final class BubbleMenuClickListener implements View.OnClickListener {

    public final int actionType;
    public final BubbleService service;

    public BubbleMenuClickListener(BubbleService service, int actionType) {
        this.actionType = actionType;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        switch (this.actionType) {
            case 0:
                service.startScreenshot();
                return;
            case 1:
                service.dismissMenu();
                // Android requires FLAG_ACTIVITY_NEW_TASK when a Service context starts an
                // activity.
                service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            default:
                service.dismissMenu();
                service.stopSelf();
        }
    }
}
