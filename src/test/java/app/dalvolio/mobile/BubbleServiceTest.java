/*
 * Robolectric tests that drive the floating bubble from the page's DeltaShare calls through
 * BubbleService, CaptureActivity and the screenshot path. startBubble and grantConsent play
 * Android's part: they take the next started service or activity from the application shadow and
 * run it through a Robolectric controller. The running controller is shared by a test's steps and
 * ended in endTheBubble, so the static flags on BubbleService are cleared before the next test.
 * Time moves only through idleFor on the main looper, which is how the 250 ms hide, the 3 s frame
 * timeout and the 1.5 s reopen are reached.
 */
package app.dalvolio.mobile;

import static app.dalvolio.mobile.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Native graphics keep real pixels in bitmaps, which the saved-screenshot check at the end of the
 * screenshot test reads back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenCaptureShadow.class)
public class BubbleServiceTest {

    /**
     * The application whose shadow records every service and activity started or stopped during a
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What Android's screen-capture service was handed to report a stop through. */
    private IMediaProjectionCallback projectionCallback;
    /**
     * Null until startBubble builds it; the first test destroys it itself, which is why the
     * teardown checks the flag first.
     */
    private ServiceController<BubbleService> running;

    @After
    public void endTheBubble() {
        // Destroys only a service still running, since isRunning is set in onCreate and cleared in
        // onDestroy; a second destroy or a null controller is avoided this way.
        if (BubbleService.isRunning) running.destroy();
    }

    /**
     * Advances the main looper's clock, running every posted task that falls due; idleFor(0) runs
     * only what is already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page starts the bubble; Android then runs the service it asked for. */
    private BubbleService startBubble(Page page) throws Exception {
        // Overlay permission granted, unlike the refused case in the first test, so the page's
        // startBubble succeeds.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(page.call("DeltaShare", "startBubble", "{}").getBoolean("success"));
        // The page only asks for the service; the test picks the intent up and runs it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BubbleService.class.getName(), started.getComponent().getClassName());
        // Without a resultData extra, onStartCommand only returns START_NOT_STICKY; onCreate is
        // what adds the bubble window.
        running = Robolectric.buildService(BubbleService.class, started).create().startCommand(0, 1);
        return running.get();
    }

    /** The user grants CaptureActivity's request; Android hands the grant on to the service. */
    private void grantConsent(Intent captureActivityIntent) {
        assertEquals(CaptureActivity.class.getName(), captureActivityIntent.getComponent().getClassName());
        // setup runs onCreate with no saved state, so CaptureActivity makes the consent request
        // that the shadow records.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, captureActivityIntent).setup();
        ShadowActivity.IntentForResult request = shadowOf(capture.get()).getNextStartedActivityForResult();
        Binder token = new Binder();
        // Answers the IMediaProjection calls MediaProjection makes: start or registerCallback keep
        // the callback so a stop can be reported later, flags pass through unchanged, validity
        // checks say true, anything else returns 0, false or null by return type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": case "registerCallback": projectionCallback = (IMediaProjectionCallback) args[0]; return null;
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // attachInterface lets the token resolve to the proxy in the same process when the grant's
        // binder is read back.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // A RESULT_OK with data makes onActivityResult start BubbleService with the grant and the
        // activity's own extras, then finish.
        shadowOf(capture.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(grant));
        assertTrue(capture.get().isFinishing());
        Intent withGrant = shadowOf(app).getNextStartedService();
        // Start id 2 delivers the grant: onStartCommand registers ProjectionStopCallback, sets
        // hasProjection and, with EXTRA_SCREENSHOT set, posts BubbleActionTask 3.
        running.withIntent(withGrant).startCommand(0, 2);
        assertTrue(BubbleService.hasProjection);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void thePageStartsQueriesAndStopsTheBubble() throws Exception {
        Page page = Page.launch();
        String bubbleEvents = page.listen("DeltaShare", "bubble");
        // With overlays refused, the status says available but not granted, startBubble fails with
        // code OVERLAY, and no service is started.
        ShadowSettings.setCanDrawOverlays(false);
        JSObject status = data(page.call("DeltaShare", "bubbleStatus", "{}"));
        assertTrue(status.getBoolean("available"));
        assertFalse(status.getBoolean("running"));
        assertFalse(status.getBoolean("overlayGranted"));
        JSObject refused = page.call("DeltaShare", "startBubble", "{}");
        assertEquals("OVERLAY", refused.getJSObject("error").getString("code"));
        assertNull(shadowOf(app).getNextStartedService());
        page.call("DeltaShare", "openOverlaySettings", "{}");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent names this package in its data.
        assertEquals("package:app.dalvolio.mobile", settings.getDataString());

        BubbleService service = startBubble(page);
        assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        status = data(page.call("DeltaShare", "bubbleStatus", "{}"));
        assertTrue(status.getBoolean("running"));
        assertFalse(status.getBoolean("projection"));
        // The first bubble event comes from notifyBubble in onCreate.
        assertTrue(data(page.await(bubbleEvents, 1).get(0)).getBoolean("running"));
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.bubbleView));

        // Hidden while the app is in front, shown once it leaves.
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        // Pausing and stopping the page's activity puts the app out of front; the bubble's new
        // visibility is only seen once the looper has run.
        page.controller.pause().stop();
        idleFor(0);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());

        assertTrue(page.call("DeltaShare", "stopBubble", "{}").getBoolean("success"));
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopBubble only asks for the stop; destroy runs onDestroy, which removes the window and
        // sends the second event.
        running.destroy();
        assertFalse(data(page.call("DeltaShare", "bubbleStatus", "{}")).getBoolean("running"));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.bubbleView));
        assertFalse(data(page.await(bubbleEvents, 2).get(1)).getBoolean("running"));
    }

    @Test
    public void tapOpensTheMenuDragSnapsToAnEdgeAndADropOnTheTargetTurnsItOff() throws Exception {
        Page page = Page.launch();
        BubbleService service = startBubble(page);
        page.controller.pause().stop();
        idleFor(0);
        View bubble = service.bubbleView;

        // A press and release with no movement counts as a tap and opens a menu of three rows.
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(3, ((ViewGroup) service.menuView).getChildCount());
        // A touch outside the menu window dismisses it and leaves menuView null.
        service.menuView.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 0, 0));
        assertNull(service.menuView);
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) service.menuView).getChildAt(1).performClick();
        // Row 1 opens MainActivity and closes the menu.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(service.menuView);

        // A move under the threshold stays a press; past it the bubble follows and the target shows.
        DisplayMetrics screen = service.getResources().getDisplayMetrics();
        int startY = service.bubbleParams.y;
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Half of dp(8) is below the drag threshold, so no drop target appears yet.
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + service.dp(8) / 2, 10));
        assertNull(service.dropTarget);
        // Past the threshold the bubble follows the finger: x starts at 0, so it becomes
        // widthPixels / 2, for example 160 on a 320-pixel-wide screen.
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + screen.widthPixels / 2, 30));
        assertNotNull(service.dropTarget);
        assertEquals(screen.widthPixels / 2, service.bubbleParams.x);
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10 + screen.widthPixels / 2, 30));
        // Release snaps to the right edge, leaving one bubble width: 320 - 52 = 268 at density 1;
        // the 20 px vertical move stays.
        assertEquals(screen.widthPixels - service.dp(52), service.bubbleParams.x);
        assertEquals(startY + 20, service.bubbleParams.y);
        assertNull(service.dropTarget);
        assertNull(service.menuView);

        // Onto the target, whose centre is half across and dp(120) above the bottom.
        int targetX = screen.widthPixels / 2 - service.dp(26);
        // The bubble's top-left that puts its 52 dp centre on the target's centre, hence dp(26)
        // off each axis.
        int targetY = screen.heightPixels - service.dp(120) - service.dp(26);
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // The down was at 0,0, so these offsets move the bubble's top-left onto targetX and
        // targetY.
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, targetX - service.bubbleParams.x, targetY - service.bubbleParams.y));
        assertTrue(service.overDropTarget);
        bubble.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, targetX - service.bubbleParams.x, targetY - service.bubbleParams.y));
        // A drop on the target stops the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aScreenshotAfterConsentIsSavedListedAndOpensTheApp() throws Exception {
        Page page = Page.launch();
        String shared = page.listen("DeltaShare", "shared");
        // Clears pending items so the screenshot is the only one listed.
        page.call("DeltaShare", "clear", "{}");
        BubbleService service = startBubble(page);
        shadowOf(app).clearNextStartedActivities();
        page.controller.pause().stop();
        idleFor(0);

        service.bubbleView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        service.bubbleView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        ((ViewGroup) service.menuView).getChildAt(0).performClick();
        // Row 0 starts a screenshot; with no projection held it opens CaptureActivity with
        // EXTRA_SCREENSHOT, and the grant posts BubbleActionTask 3.
        grantConsent(shadowOf(app).getNextStartedActivity());
        // 300 ms covers the 250 ms that startScreenshot leaves for the bubble and menu to go
        // before mirroring.
        idleFor(300);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        assertTrue(service.awaitingFrame);

        // A black frame is passed over, the next one with content is saved.
        ScreenCaptureShadow screen = Shadow.extract(service.reader);
        DisplayMetrics size = service.getResources().getDisplayMetrics();
        // Passes captureNotBefore, 150 ms after beginCapture, so the frames below are not skipped
        // as too early.
        idleFor(200);
        // An all-black frame is not saved, so awaitingFrame stays set.
        screen.post(size.widthPixels, size.heightPixels, Color.BLACK);
        idleFor(0);
        assertTrue(service.awaitingFrame);
        screen.post(size.widthPixels, size.heightPixels, Color.rgb(120, 200, 120));
        idleFor(0);
        assertFalse(service.awaitingFrame);

        page.await(shared, 1);
        JSONArray items = data(page.call("DeltaShare", "getPending", "{}")).getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject shot = items.getJSONObject(0);
        assertEquals("bubble", shot.getString("source"));
        File png = new File(shot.getString("path"));
        assertEquals(new File(app.getCacheDir(), "shared"), png.getParentFile());
        // The saved file holds the posted colour, read from a pixel inside the frame.
        assertEquals(Color.rgb(120, 200, 120), BitmapFactory.decodeFile(png.getPath()).getPixel(5, 5));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("delta_shared", false));

        // The app is still not in front 1.5 s later: it is opened once more; the bubble is back.
        idleFor(1500);
        // DispatchRunnable code 8 starts the same intent again because the app stayed out of
        // front; BubbleResetTask, due 1000 ms after saving, has shown the bubble.
        assertEquals(open, shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
    }

    @Test
    public void noFrameInTimeOrAStoppedProjectionBringsTheBubbleBack() throws Exception {
        Page page = Page.launch();
        String bubbleEvents = page.listen("DeltaShare", "bubble");
        BubbleService service = startBubble(page);
        grantConsent(shadowOf(app).getNextStartedActivity());
        page.controller.pause().stop();
        idleFor(0);

        // The projection is already held, so startScreenshot hides the bubble and schedules
        // mirroring without asking for consent.
        service.startScreenshot();
        idleFor(300);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        // No frame arrives, so BubbleActionTask 2 fires at 3000 ms, shows the bubble and posts the
        // failure toast.
        idleFor(3000);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        assertEquals("Screenshot didn't work, try again", ShadowToast.getTextOfLatestToast());

        service.startScreenshot();
        idleFor(300);
        // Reports a stop through the callback the projection registered, as Android would when
        // capture ends.
        projectionCallback.onStop();
        idleFor(0);
        assertFalse(BubbleService.hasProjection);
        assertFalse(service.awaitingFrame);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        // The last bubble event reports the service still running but holding no projection.
        List<JSObject> events = page.answers(bubbleEvents);
        JSObject last = events.get(events.size() - 1).getJSObject("data");
        assertTrue(last.getBoolean("running"));
        assertFalse(last.getBoolean("projection"));
    }
}
