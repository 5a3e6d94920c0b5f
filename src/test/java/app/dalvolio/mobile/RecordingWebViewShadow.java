package app.dalvolio.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridge evaluates in the page, where Robolectric keeps only the last. */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {

    static final List<String> evaluated = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }
}
