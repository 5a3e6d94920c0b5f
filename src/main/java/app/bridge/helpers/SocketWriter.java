/*
 * One live LectureLink connection: its id, its socket and the buffered stream that frames are
 * written to. Writers lock this object, so one frame's length and body stay together.
 */
package app.bridge.helpers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The write side of one connection; {@code output} writes the 4-byte big-endian length with
 * {@code writeInt}, then the body.
 */
public final class SocketWriter {

    /** The connection id, "c1", "c2", … */
    public final String id;
    public final Socket socket;
    public final DataOutputStream output;

    public SocketWriter(String id, Socket socket) throws IOException {
        this.id = id;
        this.socket = socket;
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }
}
