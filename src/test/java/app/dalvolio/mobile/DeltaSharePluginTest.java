/*
 * Drives the DeltaShare plugin through intents sent to MainActivity and through calls made the way
 * the page makes them, then checks the pending records it reports. Share intents, at launch or
 * later through newIntent, produce copied file records or text records and one shared event per
 * accepted share. The tests read records back with getPending and drop them with clear. They also
 * check that an open extra is handed out once, through an event and then consumeOpen. Each test
 * starts from an empty record list, which the @Before step ensures.
 */
package app.dalvolio.mobile;

import static app.dalvolio.mobile.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeltaSharePluginTest {

    @Before
    public void noRecordsLeftFromEarlierTests() {
        // The sender authority is registered before any activity starts, so the content URIs the
        // tests build resolve when the plugin copies them.
        Robolectric.setupContentProvider(SenderProvider.class, "sender");
        // A throwaway page clears every record through the plugin, so counts in each test start
        // from zero.
        Page.launch().call("DeltaShare", "clear", "{}");
    }

    /** The pending records by name. */
    private static Map<String, JSONObject> pending(Page page) throws Exception {
        JSONArray items = data(page.call("DeltaShare", "getPending", "{}")).getJSONArray("items");
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Files are keyed by their name, and text records, which carry none, by their text;
            // two records with the same key would collapse into one entry.
            byName.put(item.optString("name", item.optString("text")), item);
        }
        return byName;
    }

    private static void assertCopied(JSONObject item, String kind, String mime, String name, String extension) throws Exception {
        assertEquals(kind, item.getString("kind"));
        assertEquals(mime, item.getString("mime"));
        assertEquals(name, item.getString("name"));
        File copy = new File(item.getString("path"));
        // Each copy sits in a directory named shared and is named after its record id plus an
        // extension chosen from the type, such as the id followed by .png.
        assertEquals("shared", copy.getParentFile().getName());
        assertEquals(item.getString("id") + extension, copy.getName());
        // Each sent stream holds its own name as content, as the next check shows, so the size is
        // the name's length: 9 bytes for photo.png.
        assertEquals(name.length(), item.getLong("size"));
        assertEquals(name, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void filesAndTextSharedIntoTheAppAreCopiedAndListedOnce() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, SenderProvider.file("image/png", "photo.png"));
        Page page = Page.launch(send);
        // The share from the launch intent is still reported after this listener is added, so its
        // event is the first one awaited under this id.
        String shared = page.listen("DeltaShare", "shared");
        page.await(shared, 1);
        Map<String, JSONObject> items = pending(page);
        assertEquals(1, items.size());
        assertCopied(items.get("photo.png"), "image", "image/png", "photo.png", ".png");
        assertEquals(1, pending(page).size());   // the launch intent is read once

        // The resolver's type wins over the sender's, which stands in where the resolver has none;
        // a stream that the clip data carries too is copied once.
        Uri pdf = SenderProvider.file("application/pdf", "notes.pdf");
        Uri untyped = SenderProvider.file("-", "scan");
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(pdf, untyped)));
        ClipData clip = ClipData.newRawUri("", pdf);
        clip.addItem(new ClipData.Item(untyped));
        multiple.setClipData(clip);
        page.controller.newIntent(multiple);
        // Answers under a listener id accumulate, so the second share is the second answer under
        // the same id.
        page.await(shared, 2);
        items = pending(page);
        // One earlier record plus notes.pdf and scan makes three; the clip data's copies of the
        // same two streams add nothing.
        assertEquals(3, items.size());
        assertCopied(items.get("notes.pdf"), "file", "application/pdf", "notes.pdf", ".pdf");
        // The scan stream has no resolver type, so it takes the intent's image/jpeg, which gives
        // kind image and a .jpg copy.
        assertCopied(items.get("scan"), "image", "image/jpeg", "scan", ".jpg");

        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "read chapter 4"));
        page.await(shared, 3);
        assertEquals("text", pending(page).get("read chapter 4").getString("kind"));

        // Nothing added, no event.
        File secret = new File(page.activity.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // A file URI into the app's own files directory is not copied, even though it names an
        // existing file.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        // Text made only of spaces is not recorded.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")));
        // The counts are unchanged: three events, and four records (1 from launch, 2 from the
        // multiple share, 1 text).
        assertEquals(3, page.answers(shared).size());
        assertEquals(4, pending(page).size());
    }

    @Test
    public void clearDropsTheGivenRecordsOrAllAndEndsTheShareIntent() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(SenderProvider.file("text/plain", "a.txt"), SenderProvider.file("text/plain", "b.txt"),
                        SenderProvider.file("text/plain", "c.txt"))));
        Page page = Page.launch(send);
        Map<String, JSONObject> items = pending(page);
        // Ids go in as a JSON array, here the ids of a.txt and c.txt.
        String ids = new JSONArray(Arrays.asList(items.get("a.txt").getString("id"), items.get("c.txt").getString("id"))).toString();

        assertTrue(page.call("DeltaShare", "clear", "{\"ids\":" + ids + "}").getBoolean("success"));
        assertEquals(Arrays.asList("b.txt"), new ArrayList<>(pending(page).keySet()));
        // Clearing also replaces the activity's intent with a MAIN one, so the share it came from
        // is no longer there to read.
        assertEquals(Intent.ACTION_MAIN, page.activity.getIntent().getAction());

        // Options without ids clear every record.
        page.call("DeltaShare", "clear", "{}");
        assertTrue(pending(page).isEmpty());
    }

    @Test
    public void anOpenTargetIsHandedOutOnce() throws Exception {
        Page page = Page.launch(new Intent(Intent.ACTION_MAIN).putExtra("ds_open", "note:42"));
        String opens = page.listen("DeltaShare", "openTarget");
        // The ds_open extra of the launch intent arrives as an openTarget event carrying its value
        // under open.
        assertEquals("note:42", data(page.await(opens, 1).get(0)).getString("open"));
        // Once the event has handed it out, the target is gone and consumeOpen answers an empty
        // string.
        assertEquals("", data(page.call("DeltaShare", "consumeOpen", "{}")).getString("open"));

        page.controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("ds_open", "deck:7"));
        assertEquals("deck:7", data(page.await(opens, 2).get(1)).getString("open"));
        assertEquals("", data(page.call("DeltaShare", "consumeOpen", "{}")).getString("open"));
        // The consumeOpen calls added no events.
        assertEquals(2, page.answers(opens).size());
    }
}
