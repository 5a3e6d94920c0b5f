/*
 * The floating bubble: a foreground service that shows a round bubble in an overlay window over
 * other apps while the app is not in front. BubbleDragListener moves it, opens its menu and turns
 * it off; the window state they share lives in public fields here. The service also holds the
 * screen-capture projection that CaptureActivity obtains, and takes screenshots through it: the
 * bubble hides, the screen is mirrored into an ImageReader whose ScreenshotImageListener saves the
 * first frame with content, and BubbleActionTask 2 brings the bubble back when none arrives.
 */
package app.dalvolio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.bridge.helpers.BubbleActionTask;
import app.bridge.helpers.BubbleDragListener;
import app.bridge.helpers.ProjectionStopCallback;
import app.bridge.helpers.ScreenshotImageListener;

public class BubbleService extends Service {

    /** Extras CaptureActivity passes on with a granted screen-capture consent. */
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";
    /** Set on the CaptureActivity intent when a screenshot waits for the consent. */
    public static final String EXTRA_SCREENSHOT = "screenshot";

    private static final String CHANNEL = "bubble";
    private static final int NOTIFICATION_ID = 1;

    /** Set by MainActivity on start and stop; the bubble hides while the app is in front. */
    public static volatile boolean appInForeground;
    /** The running service, or null. */
    public static volatile BubbleService instance;
    public static volatile boolean isRunning;
    /** Whether a screen-capture projection is held. */
    public static volatile boolean hasProjection;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public WindowManager windowManager;
    public View bubbleView;
    public WindowManager.LayoutParams bubbleParams;
    public View menuView;
    public TextView dropTarget;
    public boolean overDropTarget;
    public boolean awaitingFrame;
    public boolean hiddenForCapture;
    public boolean resetScheduled;
    /** Frames from before this uptime may still show the bubble and are skipped. */
    public long captureNotBefore;
    /** The reader the screen is mirrored into while a screenshot is taken. */
    public ImageReader reader;

    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isRunning = true;
        startForeground(NOTIFICATION_ID, notification());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        View bubble = new View(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#A573FC"));
        bg.setStroke(dp(2), Color.WHITE);
        bubble.setBackground(bg);
        bubble.setContentDescription("Bubble: tap for the menu, drag to move");
        bubble.setOnTouchListener(new BubbleDragListener(this));
        bubbleView = bubble;
        bubbleParams = new WindowManager.LayoutParams(dp(52), dp(52), overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        bubbleParams.y = dp(120);
        try {
            windowManager.addView(bubbleView, bubbleParams);
        } catch (Exception e) {
            Log.w("DeltaBubble", "could not show the bubble", e);
        }
        refreshBubble();
        DeltaSharePlugin.notifyBubble();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent data = intent == null ? null : intent.getParcelableExtra(EXTRA_RESULT_DATA);
        if (data != null) {
            // Android 10 and later want the media-projection type in force before the projection.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            releaseProjection();
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mpm.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
            if (projection != null) {
                projection.registerCallback(new ProjectionStopCallback(this), handler);
                hasProjection = true;
                if (intent.getBooleanExtra(EXTRA_SCREENSHOT, false)) handler.post(new BubbleActionTask(this, 3));
            }
            DeltaSharePlugin.notifyBubble();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        dismissMenu();
        removeDropTarget();
        releaseProjection();
        removeWindow(bubbleView);
        handler.removeCallbacksAndMessages(null);
        instance = null;
        isRunning = false;
        DeltaSharePlugin.notifyBubble();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The overlay window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before. */
    @SuppressWarnings("deprecation")
    public static int overlayType() {
        return Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows the bubble only while the app is not in front and no capture hides it. */
    public void refreshBubble() {
        bubbleView.setVisibility(appInForeground || hiddenForCapture ? View.GONE : View.VISIBLE);
    }

    /** One tappable row of the bubble menu. */
    public View menuItem(String label, View.OnClickListener onClick) {
        TextView item = new TextView(this);
        item.setText(label);
        item.setTextColor(Color.WHITE);
        item.setTextSize(15);
        item.setPadding(dp(14), dp(12), dp(14), dp(12));
        item.setOnClickListener(onClick);
        return item;
    }

    public void dismissMenu() {
        View menu = menuView;
        menuView = null;
        removeWindow(menu);
    }

    public void removeDropTarget() {
        View target = dropTarget;
        dropTarget = null;
        overDropTarget = false;
        removeWindow(target);
    }

    private void removeWindow(View view) {
        if (view == null) return;
        try {
            windowManager.removeView(view);
        } catch (Exception ignored) {}
    }

    /** Takes a screenshot, asking for screen-capture consent first when none is held. */
    public void startScreenshot() {
        dismissMenu();
        if (projection == null) {
            startActivity(new Intent(this, CaptureActivity.class)
                    .putExtra(EXTRA_SCREENSHOT, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        hiddenForCapture = true;
        refreshBubble();
        // Lets the bubble and the menu leave the screen before it is mirrored.
        handler.postDelayed(new BubbleActionTask(this, 0), 250L);
    }

    /** Mirrors the screen into a new ImageReader and waits for a frame, BubbleActionTask 2 being the timeout. */
    public static void beginCapture(BubbleService s) {
        s.releaseCapture();
        DisplayMetrics m = s.getResources().getDisplayMetrics();
        int w = m.widthPixels;
        int h = m.heightPixels;
        try {
            s.reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            s.reader.setOnImageAvailableListener(new ScreenshotImageListener(s, w, h), s.handler);
            s.display = s.projection.createVirtualDisplay("bubble-capture", w, h, m.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, s.reader.getSurface(), null, s.handler);
        } catch (RuntimeException e) {
            // From Android 14 a projection mirrors only once: ask for consent again.
            Log.w("DeltaBubble", "capture failed", e);
            s.releaseProjection();
            s.hiddenForCapture = false;
            s.refreshBubble();
            s.startScreenshot();
            return;
        }
        s.awaitingFrame = true;
        s.captureNotBefore = SystemClock.uptimeMillis() + 150L;
        s.handler.postDelayed(new BubbleActionTask(s, 2), 3000L);
    }

    /** The RGBA image as a Bitmap of the given size, row padding dropped. */
    public static Bitmap imageToBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        int rowPadding = plane.getRowStride() - pixelStride * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        if (rowPadding == 0) return padded;
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        padded.recycle();
        return bitmap;
    }

    /** Ends the mirroring of a screenshot. */
    public void releaseCapture() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** Stops and forgets the projection. */
    public void releaseProjection() {
        releaseCapture();
        MediaProjection p = projection;
        projection = null;
        hasProjection = false;
        if (p != null) p.stop();
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Floating bubble", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Bubble is on")
                .setOngoing(true)
                .build();
    }
}
