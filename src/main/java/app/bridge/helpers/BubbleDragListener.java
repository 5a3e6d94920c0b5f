/*
 * Handles the whole bubble gesture through the window state the service shares. ACTION_DOWN
 * records the touch point, the layout position and the time. ACTION_MOVE becomes a drag once the
 * finger moves past service.dp(8): it moves bubbleParams by the raw offset and adds a close target
 * near the bottom, whose highlight follows overDropTarget. ACTION_UP or CANCEL toggles the menu on
 * a short tap, stops the service on a drop over the target, or otherwise snaps the bubble to the
 * nearer side edge.
 */
package app.bridge.helpers;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dalvolio.mobile.BubbleService;

/**
 * Touch listener for the bubble — handles drag, drop-to-close, and tap-to-open-menu.
 */
public final class BubbleDragListener implements View.OnTouchListener {

    /** The service that owns the bubble. */
    public final BubbleService service;

    /** Set on ACTION_DOWN; the raw X of the touch-down. */
    public float touchDownRawX;

    /** Set on ACTION_DOWN; the raw Y of the touch-down. */
    public float touchDownRawY;

    /** Set on ACTION_DOWN; the {@code bubbleParams.x} layout value at the moment the drag started. */
    public int startParamX;

    /** Set on ACTION_DOWN; the {@code bubbleParams.y} layout value at the moment the drag started. */
    public int startParamY;

    /** Set on ACTION_DOWN; {@code System.currentTimeMillis()} for telling a tap from a drag. */
    public long touchDownTime;

    /** Becomes true once the gesture's movement exceeds the drag threshold. */
    public boolean dragging;

    public BubbleDragListener(BubbleService service) { this.service = service; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw coordinates are relative to the screen, so they stay steady while the bubble
                // window moves under the finger.
                this.touchDownRawX = event.getRawX();
                this.touchDownRawY = event.getRawY();
                this.startParamX = service.bubbleParams.x;
                this.startParamY = service.bubbleParams.y;
                this.touchDownTime = System.currentTimeMillis();
                this.dragging = false;
                // Returning true claims the gesture, so the MOVE and UP events that follow keep
                // arriving here.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - this.touchDownRawX;
                float dy = event.getRawY() - this.touchDownRawY;
                // The threshold applies to total movement since touch-down, and once dragging is
                // set it stays true until the next ACTION_DOWN.
                if (!this.dragging && Math.hypot(dx, dy) > service.dp(8)) {
                    this.dragging = true;
                    service.dismissMenu();
                    // The null check means only one drop target is ever added, and only when
                    // windowManager exists.
                    if (service.dropTarget == null && service.windowManager != null) {
                        TextView deleteZone = new TextView(service);
                        deleteZone.setText("\u2715");
                        deleteZone.setTextColor(Color.WHITE);
                        deleteZone.setTextSize(24);
                        deleteZone.setGravity(Gravity.CENTER);
                        GradientDrawable zoneBg = new GradientDrawable();
                        zoneBg.setShape(GradientDrawable.OVAL);
                        zoneBg.setColor(Color.parseColor("#CC1E1B4B"));
                        zoneBg.setStroke(service.dp(2), Color.WHITE);
                        deleteZone.setBackground(zoneBg);
                        deleteZone.setContentDescription("Drop here to turn the bubble off");
                        int zoneSize = service.dp(64);
                        WindowManager.LayoutParams zoneParams = new WindowManager.LayoutParams(zoneSize, zoneSize, BubbleService.overlayType(),
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
                        // x and y are offsets from the top-left corner.
                        zoneParams.gravity = Gravity.TOP | Gravity.START;
                        int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
                        // Worked case with screen 1080x2400, dp(64)=192 and dp(120)=360:
                        // zoneX=540-96=444 and the target's center sits at y=2040, so
                        // params.y=1944.
                        int zoneX = (screenWidth / 2) - (zoneSize / 2);
                        int zoneY = service.getResources().getDisplayMetrics().heightPixels - service.dp(120);
                        zoneParams.x = zoneX;
                        zoneParams.y = zoneY - (zoneSize / 2);
                        service.dropTarget = deleteZone;
                        service.overDropTarget = false;
                        try {
                            service.windowManager.addView(service.dropTarget, zoneParams);
                        } catch (Exception e) {
                            // A failed add leaves no target for the rest of this drag, because
                            // this block runs only on the move that starts the drag.
                            service.dropTarget = null;
                        }
                    }
                }
                if (!this.dragging) {
                    return true;
                }
                WindowManager.LayoutParams params = service.bubbleParams;
                // Position is the start value plus the total raw offset, not a running sum of
                // deltas, so dropped MOVE events cause no drift.
                params.x = this.startParamX + ((int) dx);
                params.y = this.startParamY + ((int) dy);
                try {
                    // Update failures are ignored and the drag goes on with the next event.
                    service.windowManager.updateViewLayout(service.bubbleView, service.bubbleParams);
                } catch (Exception e) {
                }
                if (service.dropTarget != null) {
                    int offsetX;
                    int offsetY;
                    if (service.bubbleView.getWidth() > 0) {
                        // Half the width is used on both axes to turn the top-left position into
                        // the bubble's center; dp(26) is used while getWidth() is still 0.
                        offsetX = service.bubbleView.getWidth() / 2;
                        offsetY = service.bubbleView.getWidth() / 2;
                    } else {
                        offsetX = service.dp(26);
                        offsetY = service.dp(26);
                    }
                    DisplayMetrics metrics = service.getResources().getDisplayMetrics();
                    // Measures to the same center point the target was placed at: half the screen
                    // width, and heightPixels minus dp(120).
                    double distance = Math.hypot((service.bubbleParams.x + offsetX) - (metrics.widthPixels / 2), (service.bubbleParams.y + offsetY) - (metrics.heightPixels - service.dp(120)));
                    boolean nearDelete = distance < service.dp(84);
                    // Styling changes only when the state flips, so the haptic pulse fires once on
                    // entry and not on every MOVE.
                    if (nearDelete != service.overDropTarget) {
                        service.overDropTarget = nearDelete;
                        service.dropTarget.setScaleX(nearDelete ? 1.3f : 1.0f);
                        service.dropTarget.setScaleY(nearDelete ? 1.3f : 1.0f);
                        ((GradientDrawable) service.dropTarget.getBackground()).setColor(Color.parseColor(nearDelete ? "#EF4444" : "#CC1E1B4B"));
                        if (nearDelete) {
                            service.dropTarget.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap means no drag and less than 400 ms since ACTION_DOWN. CANCEL is handled
                // the same way, and a slow press without movement falls through to the edge snap.
                if (!this.dragging && System.currentTimeMillis() - this.touchDownTime < 400) {
                    // Tapping while the menu is open closes it, so a tap toggles the menu.
                    if (service.menuView != null) {
                        service.dismissMenu();
                    } else {
                        LinearLayout menuContainer = new LinearLayout(service);
                        menuContainer.setOrientation(LinearLayout.VERTICAL);
                        GradientDrawable bg = new GradientDrawable();
                        bg.setColor(Color.parseColor("#1E1B4B"));
                        bg.setCornerRadius(service.dp(18));
                        bg.setStroke(service.dp(1), Color.parseColor("#A573FC"));
                        menuContainer.setBackground(bg);
                        menuContainer.setPadding(service.dp(8), service.dp(8), service.dp(8), service.dp(8));
                        menuContainer.addView(service.menuItem("📸  Screenshot → notes", new BubbleMenuClickListener(service, 0)));
                        menuContainer.addView(service.menuItem("🚀  Open DeltaSpace", new BubbleMenuClickListener(service, 1)));
                        menuContainer.addView(service.menuItem("✕  Hide bubble", new BubbleMenuClickListener(service, 2)));
                        WindowManager.LayoutParams menuParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT, BubbleService.overlayType(),
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        menuParams.gravity = Gravity.TOP | Gravity.START;
                        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
                        int menuWidth = service.dp(230);
                        int bubbleX = service.bubbleParams.x;
                        // The half is chosen from bubbleParams.x, the bubble's left edge. On the
                        // left half the menu opens to the right of the bubble. On the right half
                        // it ends left of the bubble, and the max clamps it at 0.
                        boolean leftSide = bubbleX < metrics.widthPixels / 2;
                        menuParams.x = leftSide ? bubbleX + service.dp(58) : Math.max(0, ((bubbleX + service.dp(52)) - menuWidth) - service.dp(58));
                        // Places the menu dp(20) above the bubble's top, but never closer than
                        // dp(24) to the screen top.
                        menuParams.y = Math.max(service.dp(24), service.bubbleParams.y - service.dp(20));
                        menuContainer.setOnTouchListener(new BubbleMenuOutsideTouchListener(service));
                        // If addView fails, menuView is reset to null, so the next tap tries to
                        // open the menu again and does not call dismissMenu.
                        service.menuView = menuContainer;
                        try {
                            service.windowManager.addView(service.menuView, menuParams);
                        } catch (Exception e) {
                            service.menuView = null;
                        }
                    }
                } else if (this.dragging && service.overDropTarget && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Reached only for ACTION_UP, so a CANCEL over the target snaps the bubble and
                    // does not stop the service.
                    service.removeDropTarget();
                    service.stopSelf();
                } else {
                    // snap the bubble to the nearer screen edge
                    DisplayMetrics metrics = service.getResources().getDisplayMetrics();
                    int size;
                    if (service.bubbleView.getWidth() > 0) {
                        size = service.bubbleView.getWidth();
                    } else {
                        size = service.dp(52);
                    }
                    // The bubble's center picks the edge: with width 1080 and size 156, x=400
                    // gives center 478, below 540, and snaps to 0, while x=500 gives 578 and snaps
                    // to 924.
                    service.bubbleParams.x = (service.bubbleParams.x + (size / 2) >= metrics.widthPixels / 2) ? metrics.widthPixels - size : 0;
                    // Clamps y between dp(24) and heightPixels-size-dp(24); if the screen is too
                    // short for both, the max keeps dp(24).
                    service.bubbleParams.y = Math.max(service.dp(24), Math.min(service.bubbleParams.y, (metrics.heightPixels - size) - service.dp(24)));
                    try {
                        service.windowManager.updateViewLayout(service.bubbleView, service.bubbleParams);
                    } catch (Exception e) {
                    }
                }
                // Called after every UP or CANCEL branch, including taps where no target was ever
                // created.
                service.removeDropTarget();
                return true;
            }
            // Other actions, such as extra pointers, return false and leave the gesture state as
            // it was.
            default:
                return false;
        }
    }
}
