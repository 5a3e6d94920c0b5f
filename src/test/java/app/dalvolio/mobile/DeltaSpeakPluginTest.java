/*
 * Checks the DeltaSpeak plugin against Robolectric's TextToSpeech shadow, firing the engine's init
 * callback and utterance reports by hand. Calls posted before init wait and are then replayed on
 * success or rejected on failure. Each speak call settles when its utterance is reported done,
 * stopped or failed, and stop settles whatever is left. The voices call lists installed voices of
 * the asked language with a gender guess. The tests post calls without waiting where an answer
 * must not come yet, and they poll the shadow's spoken list to know that an utterance reached the
 * engine.
 */
package app.dalvolio.mobile;

import static app.dalvolio.mobile.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Robolectric's TextToSpeech is the device's engine; it reports each utterance done at once. */
@RunWith(RobolectricTestRunner.class)
public class DeltaSpeakPluginTest {

    /**
     * The plugin's engine, found as the last TextToSpeech instance created.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static void awaitSpoken(String text) {
        // Polls, running the main looper each time, until the engine has been handed the text.
        Page.waitFor("the engine to speak " + text, () -> shadowOf(engine()).getSpokenTextList().contains(text));
    }

    @Test
    public void callsBeforeTheEngineIsReadyWaitAndAreReplayed() throws Exception {
        Page page = Page.launch();
        // Posted rather than called, since call would wait for an answer that must not come before
        // init.
        String speak = page.post("DeltaSpeak", "speak", "{\"text\":\"Hello\",\"lang\":\"en-GB\",\"rate\":1.2}");
        String voices = page.post("DeltaSpeak", "voices", "{}");
        // Gives the plugin time to answer; no answer under either id means both calls are being
        // held.
        Thread.sleep(200);
        assertTrue(page.answers(speak).isEmpty());
        assertTrue(page.answers(voices).isEmpty());

        // Reporting a successful start replays both held calls.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.await(speak, 1);
        assertEquals("Hello", shadowOf(engine()).getLastSpokenText());
        // The en-GB tag was applied as the engine's language, Locale.UK.
        assertEquals(Locale.UK, shadowOf(engine()).getCurrentLanguage());
        assertTrue(data(page.await(voices, 1).get(0)).getBoolean("ready"));
    }

    @Test
    public void anEngineThatFailsToStartRejectsWaitingAndLaterCalls() throws Exception {
        Page page = Page.launch();
        String speak = page.post("DeltaSpeak", "speak", "{\"text\":\"Hello\"}");
        Thread.sleep(200);
        // A failed start rejects the call that was waiting.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(false, page.await(speak, 1).get(0).getBoolean("success"));
        // Calls made after the failure are rejected at once rather than held.
        assertEquals(false, page.call("DeltaSpeak", "voices", "{}").getBoolean("success"));
    }

    @Test
    public void speakSettlesWhenItsUtteranceEndsAndStopSettlesTheRest() throws Exception {
        Page page = Page.launch();
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Whitespace-only text succeeds at once, and nothing reaches the engine.
        assertTrue(page.call("DeltaSpeak", "speak", "{\"text\":\"   \"}").getBoolean("success"));
        assertTrue(shadowOf(engine()).getSpokenTextList().isEmpty());

        // The engine's reports are held back, to be given by hand.
        UtteranceProgressListener reports = shadowOf(engine()).getUtteranceProgressListener();
        // With no listener set, the shadow cannot report each utterance done at once; the plugin's
        // own listener is kept in reports so its reports can be given by hand.
        engine().setOnUtteranceProgressListener(null);
        String first = page.post("DeltaSpeak", "speak", "{\"text\":\"one\"}");
        // Each text is awaited before the next post, so the plugin's utterance ids follow the
        // order spoken: one is ds1 and four is ds4, because the blank text took no id.
        awaitSpoken("one");
        String second = page.post("DeltaSpeak", "speak", "{\"text\":\"two\"}");
        awaitSpoken("two");
        String third = page.post("DeltaSpeak", "speak", "{\"text\":\"three\"}");
        awaitSpoken("three");
        String fourth = page.post("DeltaSpeak", "speak", "{\"text\":\"four\"}");
        awaitSpoken("four");
        assertTrue(page.answers(first).isEmpty());

        // Each kind of end report settles its own call: done here, then stop, then error.
        reports.onDone("ds1");
        page.await(first, 1);
        reports.onStop("ds2", true);   // cut off by the next QUEUE_FLUSH
        page.await(second, 1);
        reports.onError("ds3", TextToSpeech.ERROR_SYNTHESIS);
        page.await(third, 1);
        // The fourth utterance got no report, so its call is still open.
        assertTrue(page.answers(fourth).isEmpty());

        // stop settles every call still open and stops the engine.
        page.call("DeltaSpeak", "stop", "{}");
        page.await(fourth, 1);
        assertTrue(shadowOf(engine()).isStopped());
    }

    @Test
    public void voicesOfTheAskedLanguageThatAreInstalledWithAGenderGuess() throws Exception {
        // An empty feature set, so a voice built with it counts as installed.
        Set<String> none = Collections.emptySet();
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-iol-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, none));
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-ahp-network", new Locale("en", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, none));
        // Listed as UK English but marked not installed, so it is left out of every list.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-gba-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false,
                Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-rjs-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, none));
        ShadowTextToSpeech.addVoice(new Voice("hi-in-standard-local", new Locale("hi", "IN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, none));
        Page page = Page.launch();
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Asking for en-IN matches on the language alone, so three installed English voices come
        // back, while the uninstalled one and the Hindi one do not.
        JSONArray voices = data(page.call("DeltaSpeak", "voices", "{\"lang\":\"en-IN\"}")).getJSONArray("voices");
        assertEquals(3, voices.length());
        for (int i = 0; i < voices.length(); i++) {
            JSONObject v = voices.getJSONObject(i);
            switch (v.getString("name")) {
                // local is the opposite of the voice's network flag, so the network voice on the
                // next line reports false.
                case "en-us-x-iol-local": assertEquals(true, v.get("male")); assertEquals(true, v.get("local")); break;
                case "en-in-x-ahp-network": assertEquals(false, v.get("male")); assertEquals(false, v.get("local")); break;
                // lang is the voice's locale written as a language tag.
                case "en-gb-x-rjs-local": assertEquals("en-GB", v.getString("lang")); assertEquals(true, v.get("male")); break;
                default: throw new AssertionError(v.toString());
            }
        }
        JSONObject unknown = data(page.call("DeltaSpeak", "voices", "{\"lang\":\"hi\"}")).getJSONArray("voices").getJSONObject(0);
        // Where there is no guess for a voice, male is JSON null rather than false.
        assertEquals(JSONObject.NULL, unknown.get("male"));
    }
}
