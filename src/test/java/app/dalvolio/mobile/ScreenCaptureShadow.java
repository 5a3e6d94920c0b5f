/*
 * Replaces ImageReader so a test can feed frames by hand. The listener and handler that the code
 * registers are recorded, post builds an RGBA frame and schedules the listener on that handler,
 * and acquireLatestImage hands the frame out. Registration must come before post, because post
 * uses both recorded values.
 */
package app.dalvolio.mobile;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The screen mirrored into the bubble's ImageReader, which Robolectric cannot fill: the test
 * posts each frame itself, as the mirrored display would.
 */
@Implements(ImageReader.class)
public class ScreenCaptureShadow {

    /**
     * The real reader, handed to the listener as the source of the image.
     */
    @RealObject private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private Image frame;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Returns the posted frame once; later calls get null until the next post.
     */
    @Implementation
    protected Image acquireLatestImage() {
        Image latest = frame;
        frame = null;
        return latest;
    }

    /** Posts a frame of one colour, each row padded past its pixels as a display's buffer is. */
    void post(int width, int height, int rgb) {
        // Each row carries 64 bytes past its pixels, so a width of 10 gives a stride of 104, of
        // which 40 bytes are pixels.
        int rowStride = width * 4 + 64;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Absolute puts write R, G and B from bits 16 to 23, 8 to 15 and 0 to 7 of rgb,
                // then opaque alpha, leaving the buffer's position at 0 for the reader.
                pixels.put(y * rowStride + x * 4, (byte) (rgb >> 16)).put(y * rowStride + x * 4 + 1, (byte) (rgb >> 8))
                        .put(y * rowStride + x * 4 + 2, (byte) rgb).put(y * rowStride + x * 4 + 3, (byte) 0xFF);
            }
        }
        frame = new Frame(width, height, rowStride, pixels);
        // The listener runs on the handler given at registration, as a real reader's would.
        handler.post(() -> listener.onImageAvailable(reader));
    }

    /**
     * A one-plane RGBA image over the filled buffer; a reader must step rows by the row stride
     * rather than by width times 4.
     */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        Frame(int width, int height, int rowStride, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.plane = new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            };
        }

        /**
         * Only the format, the size and the single plane carry meaning; the other getters report
         * zero, and close does nothing.
         */
        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
        @Override public void close() {}
    }
}
