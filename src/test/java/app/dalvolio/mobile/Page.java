package app.dalvolio.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and talks to its plugins as the page does: a message to the
 * bridge's "androidBridge" interface, the answer read from the script the bridge evaluates.
 */
final class Page {

    private static final String REPLY = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler bridge;
    private int callbackId = 0;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    static Page launch(Intent intent) {
        RecordingWebViewShadow.evaluated.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static Page launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Sends a call and returns its callback id, under which its answers come. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        try {
            JSObject message = new JSObject();
            message.put("type", "message");
            message.put("callbackId", id);
            message.put("pluginId", plugin);
            message.put("methodName", method);
            message.put("options", new JSObject(options));
            bridge.postMessage(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
        return id;
    }

    /** The answer to one call: {success, data} or {success: false, error}. */
    JSObject call(String plugin, String method, String options) {
        return await(post(plugin, method, options), 1).get(0);
    }

    /** Adds a listener for an event; its events come under the returned id. */
    String listen(String plugin, String event) {
        return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The answers under an id so far. */
    List<JSObject> answers(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> out = new ArrayList<>();
        for (String script : RecordingWebViewShadow.evaluated) {
            if (!script.startsWith(REPLY)) continue;
            try {
                JSObject answer = new JSObject(script.substring(REPLY.length(), script.length() - 1));
                if (id.equals(answer.getString("callbackId"))) out.add(answer);
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return out;
    }

    /** Waits up to five seconds for at least {@code count} answers under an id. */
    List<JSObject> await(String id, int count) {
        waitFor(count + " answers to " + id, () -> answers(id).size() >= count);
        return answers(id);
    }

    /** Waits up to five seconds, running the main looper, until {@code done} holds. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static JSObject data(JSObject answer) {
        try {
            if (!answer.getBoolean("success")) fail("call failed: " + answer);
            return answer.getJSObject("data");
        } catch (JSONException e) {
            throw new AssertionError(answer.toString(), e);
        }
    }
}
