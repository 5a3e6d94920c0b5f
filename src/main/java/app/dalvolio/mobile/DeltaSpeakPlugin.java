/*
 * Speaks text through Android's TextToSpeech engine for the web page and lists the voices it has
 * installed. The engine binds asynchronously in load, so speak and voices calls that arrive before
 * it is ready are parked in waiting and replayed from the init callback. Each speak call is stored
 * in pending under its utterance id and resolved later, through finishUtterance or by stop, so the
 * page's promise settles when speech ends rather than when it starts. A failure to speak resolves
 * the call; only a missing engine, or one that failed to start, rejects it.
 */
package app.dalvolio.mobile;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.bridge.helpers.SpeakProgressListener;

/**
 * Native text-to-speech for the web layer.
 */
@CapacitorPlugin(name = "DeltaSpeak")
public class DeltaSpeakPlugin extends Plugin {

    private TextToSpeech tts;
    /**
     * Written by the init callback and read by every call; volatile makes the new value visible
     * across threads.
     */
    private volatile boolean ready = false;
    /** Set by the init callback when the engine failed to start; calls are then rejected. */
    private volatile boolean failed = false;
    // Calls that arrived while the engine was still binding. They are parked
    // rather than failed and replayed once the engine is up.
    private final List<PluginCall> waiting = new ArrayList<>();

    /**
     * Written by speak and emptied by finish, which is also reachable from outside through
     * finishUtterance, hence the concurrent map.
     */
    private final Map<String, PluginCall> pending = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();

    /** Parks the call until the engine is ready; true when the call was taken. */
    private boolean waitReady(PluginCall call) {
        // Checked under the lock that the init callback drains under, so no call parks after it.
        synchronized (waiting) {
            if (ready) return false;
            // With no engine object, or one that failed to start, the call is rejected at once
            // instead of being parked.
            if (tts == null || failed) { call.reject("No text-to-speech engine"); return true; }
            waiting.add(call);
        }
        return true;
    }

    @Override
    public void handleOnDestroy() {
        if (tts != null) { tts.stop(); tts.shutdown(); }
    }

    @Override
    public void load() {
        tts = new TextToSpeech(getContext(), status -> {
            List<PluginCall> waiting;
            // The parked calls are copied and the list cleared under the lock before replay, so a
            // call that parks again during replay does not change the list being iterated.
            synchronized (this.waiting) {
                ready = (status == TextToSpeech.SUCCESS);
                failed = !ready;
                waiting = new ArrayList<>(this.waiting); this.waiting.clear();
            }
            for (PluginCall c : waiting) {
                // Re-dispatch by the method, because a parked call does not
                // remember which of the two it was.
                if ("voices".equals(c.getMethodName())) voices(c); else speak(c);
            }
        });
        tts.setOnUtteranceProgressListener(new SpeakProgressListener(this));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        if (waitReady(call)) return;
        String text = call.getString("text", "");
        // Empty or blank text resolves straight away without touching the engine.
        if (text == null || text.trim().isEmpty()) { call.resolve(); return; }

        // Defaults are en-IN, rate 0.95 and pitch 1.0.
        String lang = call.getString("lang", "en-IN");
        String voice = call.getString("voice");
        float rate = call.getFloat("rate", 0.95f);
        float pitch = call.getFloat("pitch", 1.0f);

        try {
            tts.setLanguage(Locale.forLanguageTag(lang));

            // A voice the page named is used when the engine has it.
            if (voice != null) {
                // A voice name the engine lacks leaves the current voice in place; an exception
                // here is caught and resolves the call.
                for (Voice v : tts.getVoices()) {
                    if (v.getName().equals(voice)) { tts.setVoice(v); break; }
                }
            }

            tts.setSpeechRate(rate);
            tts.setPitch(pitch);

            // Ids run "ds1", "ds2" and so on, and each keys its waiting call in pending.
            String id = "ds" + seq.incrementAndGet();
            pending.put(id, call);   // resolved by the progress listener

            Bundle params = new Bundle();
            // QUEUE_FLUSH cuts off any utterance that is still playing, and the call for it stays
            // in pending until finish runs for its id.
            int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);
            if (r == TextToSpeech.SUCCESS) return;

            // Refused to start: resolve right away.
            pending.remove(id);
        } catch (Exception e) {
            // A failure here still resolves the call.
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The keys are copied first because finish removes entries while this walks over them.
        if (tts != null) tts.stop();
        // Resolve everything still waiting on an utterance.
        for (String id : new ArrayList<>(pending.keySet())) finish(id);
        call.resolve();
    }

    @PluginMethod
    public void voices(PluginCall call) {
        if (waitReady(call)) return;
        String area = call.getString("lang", "");
        JSArray out = new JSArray();
        try {
            for (Voice v : tts.getVoices()) {
                String loc = v.getLocale().toLanguageTag();
                // Filters on the first two letters of lang, ignoring case: "en-IN" keeps "en-US"
                // and "en-GB" and drops "hi-IN".
                if (!area.isEmpty() && !loc.toLowerCase(Locale.ROOT)
                        .startsWith(area.substring(0, Math.min(2, area.length())).toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // Voices that are not installed are left out.
                if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                JSObject o = new JSObject();
                o.put("id", v.getName());
                o.put("name", v.getName());
                o.put("lang", loc);
                Boolean m = male(v.getName());
                // When the name gives no gender, the page gets a JSON null.
                o.put("male", m == null ? JSONObject.NULL : m);
                o.put("local", !v.isNetworkConnectionRequired());
                out.put(o);
            }
        } catch (Exception e) {
            // leave the list as far as it got
        }
        JSObject r = new JSObject();
        r.put("voices", out);
        r.put("ready", ready);
        call.resolve(r);
    }

    /** Resolves the call waiting on the given utterance. */
    public static void finishUtterance(DeltaSpeakPlugin p, String id) { p.finish(id); }

    private void finish(String id) {
        PluginCall c = pending.remove(id);
        if (c != null) c.resolve();
    }

    /** Guesses a voice's gender from its name; null when the name does not tell. */
    public static Boolean male(String n) {
        String s = n.toLowerCase(Locale.ROOT);
        // "female" is tested first because it contains "male"; the name segments in the two lists
        // decide the rest.
        if (s.contains("female") || s.matches(".*-x-(ahp|cxx|hia|hic)-.*")) return false;
        if (s.contains("male") || s.matches(".*-x-(end|ene|hid|hie|iom|iol|tpd|tpc|rjs|gba)-.*")) return true;
        return null;
    }
}
