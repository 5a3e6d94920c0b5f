/*
 * Gives the JS layer a framed TCP link between devices. startServer binds a listener on a pool
 * thread and starts a daemon accept thread, while connect dials out on the pool. Both sides hand
 * each new socket to register, which stores it in conns under a generated id and starts a daemon
 * reader thread. Incoming frames become "message" events, and send writes frames on the pool.
 * Every teardown path goes through drop, and because drop removes the conns entry first, each
 * connection reports "close" exactly once.
 */
package app.dalvolio.mobile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.bridge.helpers.SocketWriter;

/**
 * LectureLinkPlugin — a small TCP link between two phones on the same local
 * network.
 *
 * One phone hosts a ServerSocket, the other dials its address. Frames are
 * length-prefixed (4-byte big-endian size + body), so each message arrives as
 * one whole document on the far side. There is no discovery: a link only forms
 * when the dialing phone is given the host's address and port.
 *
 * Blocking java.net sockets run on a cached pool, with one reader thread per
 * connection and a per-connection send lock so concurrent sends never
 * interleave a frame. Incoming messages and open/close events are reported to
 * JS as "lanEvent".
 */
@CapacitorPlugin(name = "LectureLink")
public class LectureLinkPlugin extends Plugin {

  // 8 MiB ceiling per frame — a hard stop so a corrupt length prefix can
  // neither allocate unbounded nor wedge a read.
  private static final int MAX_MSG = 8 * 1024 * 1024;
  // Cap accepted connections so a stray dialer cannot exhaust the accept loop.
  private static final int MAX_CONNS = 8;

  /**
   * Runs openServer, dialing and writes so plugin methods return without blocking the caller; the
   * accept and read loops use their own daemon threads instead of this pool.
   */
  private final ExecutorService io = Executors.newCachedThreadPool();
  /**
   * A connection is live exactly while its id is in this map; drop relies on removal here to
   * decide who emits "close".
   */
  private final Map<String, SocketWriter> conns = new ConcurrentHashMap<>();
  /**
   * Ids start at c1 and are never reused within one plugin instance; each phone numbers its own
   * links, so the two ends of one link need not share an id.
   */
  private final AtomicInteger seq = new AtomicInteger();
  /**
   * Volatile because openServer writes it on a pool thread while stopServer and handleOnDestroy
   * read and clear it on other threads; null means no listener.
   */
  private volatile ServerSocket server;

  /** Capability probe; always reports the link as available. It never opens
   *  a socket, so it is safe to call up front. */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject r = new JSObject();
    r.put("available", true);
    call.resolve(r);
  }

  /** Open a ServerSocket on an ephemeral port and start accepting dialers in
   *  the background. Resolves with the bound port + any local IPv4s worth
   *  dialling. Idempotent: a second call while one is already open resolves
   *  with the existing server. */
  @PluginMethod
  public void startServer(PluginCall call) {
    io.execute(() -> openServer(call));
  }

  private synchronized void openServer(PluginCall call) {
    try {
      ServerSocket s = server;
      // An open server is reused, which is what makes a repeat call idempotent; a closed one is
      // replaced by a fresh socket.
      if (s == null || s.isClosed()) {
        s = new ServerSocket();
        s.setReuseAddress(true);
        // Bind wildcard on an ephemeral port: the OS picks a free one.
        s.bind(new InetSocketAddress(0));
        server = s;
        // The accept loop watches this specific socket, so after stopServer closes it, that loop
        // ends even if a later call opens a new server.
        ServerSocket owned = s;
        Thread t = new Thread(() -> acceptLoop(owned), "lecture-link-accept");
        t.setDaemon(true);
        t.start();
      }
      JSObject r = new JSObject();
      r.put("port", s.getLocalPort());
      // The port is resolved even when localIps finds nothing and the list is empty.
      r.put("ips", new JSArray(localIps()));
      call.resolve(r);
    } catch (Exception e) {
      call.reject("Could not open the Wi-Fi link: " + e.getMessage());
    }
  }

  private void acceptLoop(ServerSocket owned) {
    // The loop condition is rechecked after every accepted or failed accept, so closing the socket
    // is the only way out.
    while (!owned.isClosed()) {
      Socket client = null;
      try {
        client = owned.accept();
        // With 8 live links a ninth dialer is closed at once and no "open" event fires; slots free
        // up only when drop removes an entry.
        if (conns.size() >= MAX_CONNS) {
          try { client.close(); } catch (IOException ignore) {}
          continue;
        }
        SocketWriter w = register(client);
        JSObject evt = new JSObject();
        evt.put("type", "open");
        evt.put("conn", w.id);
        evt.put("remote", String.valueOf(client.getInetAddress()));
        notifyListeners("lanEvent", evt);
      } catch (IOException e) {
        // A client that register could not set up is closed.
        if (client != null) try { client.close(); } catch (IOException ignore) {}
        // accept() throws when stopServer closes the socket — that is the normal
        // shutdown path, not an error worth surfacing.
        if (owned.isClosed()) break;
      }
    }
  }

  /** Dial a peer's address. `host` is an IPv4 literal or hostname; `port` is
   *  its bound port. Resolves once the socket is connected (or rejects with the
   *  reason on timeout/refusal). */
  @PluginMethod
  public void connect(PluginCall call) {
    String host = call.getString("host", "");
    int port = call.getInt("port", 0);
    // The timeout is clamped to 500–10000 ms: 100 becomes 500, 20000 becomes 10000, and a missing
    // value gives 2500.
    int timeoutMs = Math.max(500, Math.min(10_000, call.getInt("timeoutMs", 2500)));
    // The default port 0 fails this check, so a call without a port is rejected before any socket
    // is created.
    if (host.isEmpty() || port <= 0 || port > 65535) {
      call.reject("Bad address");
      return;
    }
    io.execute(() -> {
      Socket s = new Socket();
      try {
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        SocketWriter w = register(s);
        JSObject r = new JSObject();
        r.put("conn", w.id);
        call.resolve(r);
      } catch (Exception e) {
        // Reached on refusal, timeout or a register failure; closing here releases the unconnected
        // or half-set-up socket.
        try { s.close(); } catch (IOException ignore) {}
        call.reject("Could not reach the other phone (" + e.getMessage() + ")");
      }
    });
  }

  /** Write one length-prefixed message to a connection. Locking the output
   *  stream per-connection is what stops two in-flight sends from interleaving
   *  their frames on the wire. */
  @PluginMethod
  public void send(PluginCall call) {
    // A missing or unknown id looks up "" or a stale key, yields null and is rejected as not
    // connected.
    SocketWriter w = conns.get(call.getString("conn", ""));
    String data = call.getString("data", "");
    if (w == null) { call.reject("Not connected"); return; }
    // The limit is checked on UTF-8 bytes, not characters, matching the byte length the reader
    // compares against MAX_MSG (8,388,608).
    byte[] body = data.getBytes(StandardCharsets.UTF_8);
    if (body.length > MAX_MSG) { call.reject("Message too large"); return; }
    io.execute(() -> writeMessage(w, body, call));
  }

  private void writeMessage(SocketWriter w, byte[] body, PluginCall call) {
    try {
      // Locking the writer object keeps the length and body of one frame together; the int written
      // must be the 4-byte big-endian value readLoop's readInt expects.
      synchronized (w) {
        w.output.writeInt(body.length);
        w.output.write(body);
        w.output.flush();
      }
      // Resolves once the bytes are flushed to the socket, not when the peer has read them.
      call.resolve();
    } catch (Exception e) {
      // A failed write ends the link; closing the socket also makes the reader's read fail, and
      // that reader's own drop then returns early.
      drop(w);
      call.reject("Send failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public void close(PluginCall call) {
    SocketWriter w = conns.get(call.getString("conn", ""));
    // An unknown or already dropped id still resolves, so close can be called repeatedly.
    if (w != null) drop(w);
    call.resolve();
  }

  @PluginMethod
  public void stopServer(PluginCall call) {
    // Closing the listener makes accept throw so acceptLoop exits, but links already accepted stay
    // open.
    ServerSocket s = server;
    server = null;
    if (s != null) {
      try { s.close(); } catch (IOException ignore) {}
    }
    call.resolve();
  }

  private SocketWriter register(Socket s) throws IOException {
    s.setTcpNoDelay(true);   // frames are small and latency matters more than batching
    s.setKeepAlive(true);
    // The per-connection id returned to JS and carried on every event.
    String id = "c" + seq.incrementAndGet();
    SocketWriter w = new SocketWriter(id, s);
    // The entry is stored before the reader starts, so a drop from an immediately failing read
    // finds it and still emits "close".
    conns.put(id, w);
    Thread t = new Thread(() -> readLoop(w), "lecture-link-read-" + id);
    t.setDaemon(true);
    t.start();
    return w;
  }

  private void readLoop(SocketWriter w) {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(w.socket.getInputStream(), 64 * 1024))) {
      while (true) {
        int len = in.readInt();
        // The length is checked before allocating: a prefix of 9,000,000 exceeds 8,388,608 and
        // ends the link without reading the body.
        if (len < 0 || len > MAX_MSG) break; // hostile or desynced — drop the link
        // A zero-length prefix yields an empty string message.
        byte[] buf = new byte[len];
        // Blocks until the full body arrives; EOF mid-body throws and ends the loop.
        in.readFully(buf);
        JSObject evt = new JSObject();
        evt.put("type", "message");
        evt.put("conn", w.id);
        evt.put("data", new String(buf, StandardCharsets.UTF_8));
        notifyListeners("lanEvent", evt);
      }
    } catch (IOException ignore) {
      // EOF / closed / reset — the peer left or we closed; either way tear down.
    }
    // Reached after both a bad length and any read error.
    drop(w);
  }

  private void drop(SocketWriter w) {
    // ConcurrentHashMap.remove returns the value to only one caller, so racing drops from reader,
    // sender and close emit a single event.
    if (conns.remove(w.id) == null) return; // already dropped — fire "close" once
    try { w.socket.close(); } catch (IOException ignore) {}
    JSObject evt = new JSObject();
    evt.put("type", "close");
    evt.put("conn", w.id);
    notifyListeners("lanEvent", evt);
  }

  /** Non-loopback IPv4s, most-useful first. Only site-local addresses are
   *  advertised — the ones a peer on the same WLAN/hotspot can actually reach.
   *
   *  A phone may hold several live interfaces at once — wlan0 (Wi-Fi), an
   *  ap0/swlan0 soft-AP, and rmnet/ccmni/tun cellular+VPN plumbing. Cellular
   *  and tunnel interfaces are excluded outright, and Wi-Fi / AP / ethernet
   *  addresses are ranked ahead of anything unclassified. */
  private static List<String> localIps() {
    List<String> primary = new ArrayList<>();   // wlan0 / ap / swlan / eth
    List<String> secondary = new ArrayList<>(); // anything else non-cellular, kept as a last resort
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration means no interfaces, giving an empty list.
      if (ifaces == null) return primary;
      for (NetworkInterface iface : Collections.list(ifaces)) {
        if (!iface.isUp() || iface.isLoopback()) continue;
        String name = iface.getName() == null ? "" : iface.getName();
        // Skip cellular + tunnel/plumbing interfaces.
        if (name.startsWith("rmnet") || name.startsWith("ccmni")
            || name.startsWith("tun") || name.startsWith("dummy")) continue;
        // Prefix matching means any interface name starting with "ap" or "eth" counts as LAN.
        boolean isLan = name.startsWith("wlan") || name.startsWith("ap")
          || name.startsWith("swlan") || name.startsWith("eth");
        for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
          if (!(addr instanceof Inet4Address)) continue;
          // isSiteLocalAddress keeps only 10/8, 172.16/12 and 192.168/16, so for example a
          // 100.64.x.x address is never advertised.
          if (addr.isLoopbackAddress() || !addr.isSiteLocalAddress()) continue;
          String ip = addr.getHostAddress();
          if (isLan) primary.add(ip); else secondary.add(ip);
        }
      }
    } catch (Exception ignore) {
      // Enumeration can throw on exotic networks; return what was collected.
    }
    primary.addAll(secondary);
    return primary;
  }

  @Override
  public void handleOnDestroy() {
    ServerSocket s = server;
    server = null;
    if (s != null) { try { s.close(); } catch (IOException ignore) {} }
    // Iterates over a copy because drop removes entries; each drop closes its socket and emits
    // "close".
    for (SocketWriter w : new ArrayList<>(conns.values())) drop(w);
    // shutdownNow interrupts pool tasks still running, such as in-flight connects or writes.
    io.shutdownNow();
  }
}
