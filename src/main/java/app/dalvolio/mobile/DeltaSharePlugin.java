/*
 * Queues content shared into the app as JSON records in one static list: files copied into the
 * cache "shared" folder, plain text, and screenshots from the bubble. The page reads the list with
 * getPending and trims it with clear. handleIntent fills the list from incoming intents, both on a
 * new intent and whenever the page polls, and stamps each intent with extras so it is read only
 * once. A ds_open extra is captured separately and handed out once, either through consumeOpen or
 * as an openTarget event. The static instance set in load lets static callers push "shared" and
 * "bubble" events, and those calls do nothing until the plugin has loaded.
 */
package app.dalvolio.mobile;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import core.ServiceLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Hands content that was shared into the app over to the web layer.
 *
 * Shared files are copied into the app's own cache; the web layer is given
 * the cached path rather than the original URI.
 */
@CapacitorPlugin(name = "DeltaShare")
public class DeltaSharePlugin extends Plugin {

    // Shared items waiting for the web layer.
    // { id, kind, mime, name, path, size, text, at }
    private static final List<JSObject> pending = new ArrayList<>();
    /**
     * Set in load; notifyShared and notifyBubble return without doing anything while it is still
     * null.
     */
    private static DeltaSharePlugin instance;

    // Open target passed as the ds_open extra; handed out once.
    private static String launchOpen = null;

    /** Takes the ds_open extra off the intent, if it carries one. */
    public static void checkOpen(Intent intent) {
        if (intent == null) return;
        try {
            String o = intent.getStringExtra("ds_open");
            // The extra is removed once read, so a second call on the same intent leaves
            // launchOpen alone and the target is only handed out once.
            if (o != null) { launchOpen = o; intent.removeExtra("ds_open"); }
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void consumeOpen(PluginCall call) {
        // Reads the activity's current intent first, so a target that came with the launch intent
        // is found even when handleOnNewIntent never ran; when none exists the page gets "" rather
        // than null.
        checkOpen(getActivity() != null ? getActivity().getIntent() : null);
        JSObject out = new JSObject();
        out.put("open", launchOpen == null ? "" : launchOpen);
        launchOpen = null;   // handed out once
        call.resolve(out);
    }

    private static boolean alreadyHandled(Intent i) {
        // A failure while reading the extra counts as not handled, so that intent would be read
        // again.
        try { return i.getBooleanExtra("delta_share_handled", false); }
        catch (Exception e) { return false; }
    }

    // Sequence number stamped on each handled intent.
    private static int seenSeq = 0;

    private static void markHandled(Intent i) {
        try {
            // The flag is written into the same Intent object the activity holds, so a later
            // getPending on getActivity().getIntent() sees it and skips the intent; the sequence
            // runs 1, 2, 3 across handled intents.
            i.putExtra("delta_share_handled", true);
            i.putExtra("delta_share_seq", ++seenSeq);
        } catch (Exception ignored) {}
    }

    /** Whether BubbleService is declared in this build's manifest. */
    private boolean bubbleDeclared() {
        try {
            // Any exception, including a component that is not in the manifest, makes this false,
            // and the bubble methods then treat the build as lacking the bubble.
            getContext().getPackageManager().getServiceInfo(new ComponentName(getContext(), BubbleService.class), 0);
            return true;
        } catch (Exception e) { return false; }
    }

    @PluginMethod
    public void startBubble(PluginCall call) {
        // The codes LITE and OVERLAY let the page tell the two refusals apart; below API 23 there
        // is no overlay permission to check.
        if (!bubbleDeclared()) { call.reject("The floating bubble is only in the full build", "LITE"); return; }
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getContext())) {
            call.reject("Allow “Display over other apps” first", "OVERLAY"); return;
        }
        Intent bubble = new Intent(getContext(), BubbleService.class);
        // API 26 and later go through ServiceLauncher.startForegroundService, and earlier versions
        // use a plain startService.
        if (Build.VERSION.SDK_INT >= 26) ServiceLauncher.startForegroundService(getContext(), bubble);
        else getContext().startService(bubble);
        // Unless a projection is already held, open CaptureActivity to obtain one.
        if (!BubbleService.hasProjection) {
            // A failed launch is ignored and the call still resolves, leaving the service running
            // without a projection, which bubbleStatus then reports as false.
            try { getContext().startActivity(new Intent(getContext(), CaptureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) {}
        }
        call.resolve();
    }

    @PluginMethod
    public void stopBubble(PluginCall call) {
        // In a build without the service this only resolves.
        if (bubbleDeclared()) getContext().stopService(new Intent(getContext(), BubbleService.class));
        call.resolve();
    }

    /** Bubble availability, state and overlay permission. */
    @PluginMethod
    public void bubbleStatus(PluginCall call) {
        JSObject r = new JSObject();
        boolean avail = bubbleDeclared();
        r.put("available", avail);
        // running and projection are forced to false when the service is not declared, whatever
        // BubbleService's static fields hold.
        r.put("running", avail && BubbleService.isRunning);
        r.put("projection", avail && BubbleService.hasProjection);
        r.put("overlayGranted", Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void openOverlaySettings(PluginCall call) {
        // The package: URI opens the overlay permission page for this app rather than the general
        // list.
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open settings");
        }
    }

    @PluginMethod
    public void getPending(PluginCall call) {
        // Picks up a share still sitting in the activity's intent.
        handleIntent(getContext(), getActivity().getIntent());
        JSObject out = new JSObject();
        JSONArray a = new JSArray();
        // Copies under the class lock, which the static synchronized adders also hold, so no
        // record is added while the snapshot is taken.
        synchronized (DeltaSharePlugin.class) {
            for (JSObject o : pending) a.put(o);
        }
        out.put("items", a);
        call.resolve(out);
    }

    // Removes the given ids (or everything when none are given) and turns a
    // SEND intent back into MAIN so it is not imported again.
    @PluginMethod
    public void clear(PluginCall call) {
        // Without ids every record is dropped; with ids ["a","b"] and records a and c, only c
        // remains; if the list cannot be read, everything is dropped rather than partly kept.
        JSArray ids = call.getArray("ids");
        synchronized (DeltaSharePlugin.class) {
            if (ids == null) { pending.clear(); }
            else {
                try {
                    List<Object> keep = ids.toList();
                    Iterator<JSObject> it = pending.iterator();
                    while (it.hasNext()) {
                        if (keep.contains(it.next().getString("id"))) it.remove();
                    }
                } catch (Exception ignored) { pending.clear(); }
            }
        }
        Intent intent = getActivity().getIntent();
        if (intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            // Once the action is MAIN, this intent no longer matches the share branch in
            // handleIntent, even apart from the handled flag.
            intent.setAction(Intent.ACTION_MAIN);
        }
        call.resolve();
    }

    public static File dir(Context c) {
        // Copied shares all go into cache/shared; the mkdirs result is ignored, so a missing
        // folder only shows up later as a failed write.
        File d = new File(c.getCacheDir(), "shared");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** Records a screenshot taken by the bubble. */
    public static synchronized void addCapturedFile(File file) {
        JSObject o = new JSObject();
        // The id is the file name minus ".png", so "abc.png" becomes "abc" and clear can remove it
        // by that id.
        o.put("id", file.getName().replace(".png", ""));
        o.put("kind", "image");
        o.put("mime", "image/png");
        o.put("name", "Screenshot.png");
        o.put("path", file.getAbsolutePath());
        o.put("size", file.length());
        o.put("at", System.currentTimeMillis());
        o.put("source", "bubble");
        pending.add(o);
    }

    public static synchronized void addText(String text) {
        // Null or blank text adds no record.
        if (text == null || text.trim().isEmpty()) return;
        JSObject o = new JSObject();
        o.put("id", UUID.randomUUID().toString());
        o.put("kind", "text");
        o.put("mime", "text/plain");
        o.put("text", text);
        o.put("at", System.currentTimeMillis());
        pending.add(o);
    }

    /**
     * Copies one shared content-uri into our cache and records it.
     * Anything we cannot read is logged and skipped.
     */
    public static synchronized void addUri(Context c, Uri uri, String mimeHint) {
        if (uri == null) return;
        try {
            // A file uri into our own data folder is refused, so a sender cannot have our private
            // files copied out to the page.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalFile().toPath()
                    .startsWith(new File(c.getApplicationInfo().dataDir).getCanonicalFile().toPath())) {
                throw new SecurityException("file in the app's private data");
            }
            String mime = c.getContentResolver().getType(uri);
            // The resolver's type wins, then the sender's hint, then application/octet-stream.
            if (mime == null) mime = mimeHint != null ? mimeHint : "application/octet-stream";
            String name = displayName(c, uri);
            // Picks the extension by substring, checking png first: "image/jpeg" gives ".jpg",
            // "application/pdf" gives ".pdf", and "text/plain" gives none.
            String ext = mime.contains("png") ? ".png"
                    : mime.contains("jpeg") || mime.contains("jpg") ? ".jpg"
                    : mime.contains("webp") ? ".webp"
                    : mime.contains("pdf") ? ".pdf" : "";
            // One random UUID names the cache file and serves as the record id, so two shares of
            // the same file never overwrite each other.
            String id = UUID.randomUUID().toString();
            File out = new File(dir(c), id + ext);

            try (InputStream in = c.getContentResolver().openInputStream(uri);
                 FileOutputStream os = new FileOutputStream(out)) {
                // With no stream from the resolver, nothing is recorded.
                if (in == null) return;
                // Copies in 64 KiB chunks until read reports no more bytes.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }

            JSObject o = new JSObject();
            o.put("id", id);
            o.put("kind", mime.startsWith("image/") ? "image" : "file");
            o.put("mime", mime);
            o.put("name", name != null ? name : out.getName());
            o.put("path", out.getAbsolutePath());
            o.put("size", out.length());
            o.put("at", System.currentTimeMillis());
            pending.add(o);
        } catch (Exception e) {
            // Any failure, such as a revoked permission or an I/O error, is logged and that item
            // is skipped, while the other URIs of the same share still get copied.
            Log.w("DeltaShare", "could not copy shared uri " + uri, e);
        }
    }

    private static String displayName(Context c, Uri uri) {
        // Returns DISPLAY_NAME from the first row, or null when there is no cursor, no row or no
        // such column, or when the query throws.
        try (Cursor cur = c.getContentResolver().query(uri, null, null, null, null)) {
            if (cur != null && cur.moveToFirst()) {
                int idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cur.getString(idx);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Picks the shared payload out of an incoming intent, if there is one.
     * Returns true when something was taken.
     */
    public static boolean handleIntent(Context c, Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (action == null) return false;
        // One intent is read once.
        if (alreadyHandled(intent)) return false;
        // The intent is marked before any copying, so an intent whose copies all fail is not
        // retried.
        markHandled(intent);
        String type = intent.getType();
        // took compares the list size before and after, so a share that added nothing returns
        // false and triggers no event.
        int before = pending.size();
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // SEND usually carries one Uri and SEND_MULTIPLE a list; elements that are not Uris
            // are skipped.
            Object s = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
            if (s instanceof Uri) uris.add((Uri) s);
            else if (s instanceof ArrayList) {
                for (Object o : (ArrayList<?>) s) if (o instanceof Uri) uris.add((Uri) o);
            }
            // Uris in the clip data that the stream extra did not already carry.
            ClipData cd = intent.getClipData();
            if (cd != null) {
                for (int i = 0; i < cd.getItemCount(); i++) {
                    Uri u = cd.getItemAt(i).getUri();
                    // Uri equality removes duplicates, so a stream X that is also clip item X is
                    // copied once.
                    if (u != null && !uris.contains(u)) uris.add(u);
                }
            }
            for (Uri u : uris) addUri(c, u, type);
            // Text is taken only from a SEND with no URIs, so text sent alongside files is not
            // recorded.
            if (uris.isEmpty() && Intent.ACTION_SEND.equals(action)) {
                addText(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        int uriCount = uris.size();
        // Other actions, such as MAIN or VIEW, are marked handled but add nothing and return
        // false.
        boolean took = pending.size() > before;
        Log.i("DeltaShare", "intent " + action + " type=" + type
                + " uris=" + uriCount + " pending=" + pending.size());
        return took;
    }

    /** Tells the page that shared items are waiting. */
    public static synchronized void notifyShared() {
        DeltaSharePlugin p = instance;
        if (p == null) return;
        // The payload is empty because the page fetches the items with getPending; true asks
        // Capacitor to hold the event until a listener is attached.
        p.notifyListeners("shared", new JSObject(), true);
    }

    /** Pushes the bubble's running and projection state to the page. */
    public static void notifyBubble() {
        DeltaSharePlugin p = instance;
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("running", BubbleService.isRunning);
        o.put("projection", BubbleService.hasProjection);
        p.notifyListeners("bubble", o, true);
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // The shared event fires only when this intent actually added records.
        if (handleIntent(getContext(), intent)) notifyListeners("shared", new JSObject(), true);
        checkOpen(intent);
        // Sent as an event and cleared right away, so consumeOpen will not return the same target
        // again.
        if (launchOpen != null) {
            JSObject o = new JSObject();
            o.put("open", launchOpen);
            launchOpen = null;
            notifyListeners("openTarget", o, true);
        }
    }

    @Override
    public void load() {
        instance = this;
    }
}
