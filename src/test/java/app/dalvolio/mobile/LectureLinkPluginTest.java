/*
 * Exercises the LectureLink plugin with both ends in one app: a server started on a free port and
 * a connection dialled to it on 127.0.0.1. All link activity arrives as lanEvent events carrying a
 * type and a connection id, and the helpers filter and await those events. Errors come back as
 * failed answers whose message the tests compare. The tests check that text messages arrive
 * intact, that stopping the server leaves live links open, and that close is reported once per
 * end. They also check that bad addresses, unknown links and oversized messages are refused.
 */
package app.dalvolio.mobile;

import static app.dalvolio.mobile.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both ends of a link are this app's, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LectureLinkPluginTest {

    /**
     * A null conn matches every connection, so events of one type can be counted across both ends.
     */
    private static List<JSObject> events(Page page, String listener, String type, String conn) {
        List<JSObject> out = new ArrayList<>();
        for (JSObject answer : page.answers(listener)) {
            JSObject event = answer.getJSObject("data");
            if (event.getString("type").equals(type) && (conn == null || conn.equals(event.getString("conn")))) out.add(event);
        }
        return out;
    }

    /**
     * Waits for at least count events, then demands exactly count, so an extra event fails the
     * test.
     */
    private static List<JSObject> awaitEvents(Page page, String listener, String type, String conn, int count) {
        Page.waitFor(type + " events of " + conn, () -> events(page, listener, type, conn).size() >= count);
        List<JSObject> got = events(page, listener, type, conn);
        assertEquals(type + " events of " + conn, count, got.size());
        return got;
    }

    private static String error(JSObject answer) throws JSONException {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void hostAndDialerExchangeFramedMessagesAndCloseOnce() throws Exception {
        Page page = Page.launch();
        assertTrue(data(page.call("LectureLink", "isAvailable", "{}")).getBoolean("available"));
        String listener = page.listen("LectureLink", "lanEvent");

        JSObject server = data(page.call("LectureLink", "startServer", "{}"));
        int port = server.getInt("port");
        assertTrue(port > 0);
        assertTrue(server.has("ips"));
        String dialer = data(page.call("LectureLink", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}")).getString("conn");
        // Exactly one open event arrives, for the accepted end; the dialling end's id comes from
        // the connect answer instead.
        String host = awaitEvents(page, listener, "open", null, 1).get(0).getString("conn");
        assertNotEquals(dialer, host);

        // Non-ASCII letters, a surrogate pair and a newline must all cross the link unchanged.
        String text = "Notes: λ \uD83D\uDCDA\nline two";
        page.call("LectureLink", "send", new JSObject().put("conn", dialer).put("data", text).toString());
        assertEquals(text, awaitEvents(page, listener, "message", host, 1).get(0).getString("data"));
        // An empty string is still delivered as a message.
        page.call("LectureLink", "send", "{\"conn\":\"" + host + "\",\"data\":\"\"}");
        assertEquals("", awaitEvents(page, listener, "message", dialer, 1).get(0).getString("data"));

        // A listener that stopped accepting leaves the link it made open.
        assertTrue(page.call("LectureLink", "stopServer", "{}").getBoolean("success"));
        // With the server stopped, a new connection is refused with a message starting with Could
        // not reach.
        assertTrue(error(page.call("LectureLink", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}"))
                .startsWith("Could not reach"));
        page.call("LectureLink", "send", "{\"conn\":\"" + dialer + "\",\"data\":\"still here\"}");
        // The host now holds two messages: the earlier one and still here.
        awaitEvents(page, listener, "message", host, 2);

        // Closing one end reports close on both ends.
        page.call("LectureLink", "close", "{\"conn\":\"" + dialer + "\"}");
        awaitEvents(page, listener, "close", dialer, 1);
        awaitEvents(page, listener, "close", host, 1);
        // A second close of the same link reports nothing more, and the pause gives any late event
        // time to arrive before counting.
        page.call("LectureLink", "close", "{\"conn\":\"" + dialer + "\"}");
        Thread.sleep(100);
        assertEquals(2, events(page, listener, "close", null).size());
        // The closed id is gone, so send answers as it would for an id never seen.
        assertEquals("Not connected", error(page.call("LectureLink", "send", "{\"conn\":\"" + dialer + "\",\"data\":\"x\"}")));
    }

    @Test
    public void refusesBadAddressesUnknownLinksAndOversizedMessages() throws Exception {
        Page page = Page.launch();
        // A missing port is a bad address, and so is an empty host.
        assertEquals("Bad address", error(page.call("LectureLink", "connect", "{\"host\":\"127.0.0.1\"}")));
        assertEquals("Bad address", error(page.call("LectureLink", "connect", "{\"host\":\"\",\"port\":80}")));
        assertEquals("Not connected", error(page.call("LectureLink", "send", "{\"conn\":\"c99\",\"data\":\"x\"}")));

        int port = data(page.call("LectureLink", "startServer", "{}")).getInt("port");
        String dialer = data(page.call("LectureLink", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}")).getString("conn");
        // One byte over 8 MiB once encoded: the two-byte "é" makes the difference.
        String big = "é" + "x".repeat(8 * 1024 * 1024 - 1);
        assertEquals("Message too large",
                error(page.call("LectureLink", "send", new JSObject().put("conn", dialer).put("data", big).toString())));
        // The server started here is stopped at the end.
        page.call("LectureLink", "stopServer", "{}");
    }
}
