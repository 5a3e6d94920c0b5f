/*
 * Hosts the Capacitor bridge and registers the app's native plugins before the bridge starts. It
 * then lays the web content out edge-to-edge under transparent system bars, using a dark backdrop
 * and padding taken from the insets. On start and stop it updates BubbleService's static
 * foreground flag. When a service instance exists, it also posts the same BubbleActionTask to that
 * service's handler.
 */
package app.dalvolio.mobile;

import android.graphics.Color;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import app.bridge.helpers.BubbleActionTask;

public class MainActivity extends BridgeActivity {
  // Register the app's own native plugins before the bridge starts.
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    registerPlugin(FrameCapturePlugin.class);
    registerPlugin(LicencePlugin.class);
    registerPlugin(LectureLinkPlugin.class);
    registerPlugin(FocusGuardPlugin.class);
    registerPlugin(DeltaSpeakPlugin.class);
    registerPlugin(DeltaSharePlugin.class);
    super.onCreate(savedInstanceState);

    // Draw edge-to-edge behind transparent system bars
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // Transparent bar colours only reveal the root background because the decor no longer fits
    // system windows.
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);

    // Set the root view background shown behind the transparent bars
    android.view.View rootView = findViewById(android.R.id.content);
    // This dark backdrop is why the bar icons below are switched to their light form.
    rootView.setBackgroundColor(Color.parseColor("#0F172A"));

    // Light system-bar icons over the dark background
    WindowInsetsControllerCompat controller =
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.setAppearanceLightStatusBars(false);
    controller.setAppearanceLightNavigationBars(false);

    // Handle system insets for edge-to-edge display
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      // Pad content so it stays clear of the status and navigation bars
      v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), systemBars.bottom);
      // Returning the insets unconsumed lets child views receive them too.
      return insets;
    });

    // Forces a dispatch so the listener runs for the current insets rather than waiting for the
    // next change.
    ViewCompat.requestApplyInsets(rootView);
  }

  // Tell BubbleService whether the app is in the foreground and have it
  // refresh on its own handler.
  @Override
  public final void onStart() {
    super.onStart();
    // The flag is set before posting, so the task, which runs later on the service's handler, sees
    // the new value.
    BubbleService.appInForeground = true;
    BubbleService svc = BubbleService.instance;
    // With no running service, only the static flag changes.
    if (svc != null) svc.handler.post(new BubbleActionTask(svc, 4));
  }

  @Override
  public final void onStop() {
    // Cleared before super.onStop, mirroring onStart, so the posted task sees the app as
    // backgrounded.
    BubbleService.appInForeground = false;
    BubbleService svc = BubbleService.instance;
    if (svc != null) svc.handler.post(new BubbleActionTask(svc, 4));
    super.onStop();
  }
}
