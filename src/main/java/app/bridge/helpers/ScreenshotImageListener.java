/*
 * Handles each frame that the capture ImageReader delivers and always closes the acquired Image in
 * finally, so the reader's buffer queue is freed. A frame is used only while the service's
 * awaitingFrame is set and captureNotBefore has passed. Clearing awaitingFrame after a save makes
 * later frames, and the timeout task, do nothing. The saved file goes to the service's handler as
 * DispatchRunnable code 7.
 */
package app.bridge.helpers;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

import app.dalvolio.mobile.BubbleService;
import app.dalvolio.mobile.DeltaSharePlugin;

import core.DispatchRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * {@link android.media.ImageReader.OnImageAvailableListener} for the screenshot capture
 * session. Takes the first frame that is not all black once the wait time has passed,
 * converts it to a {@link Bitmap}, writes it as a PNG and posts the resulting
 * {@link java.io.File} back to the main handler.
 */
public final class ScreenshotImageListener implements ImageReader.OnImageAvailableListener {

    public final BubbleService service;
    public final int imageWidth;
    public final int imageHeight;

    public ScreenshotImageListener(BubbleService service, int imageWidth, int imageHeight) {
        this.service = service;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            // acquireLatestImage skips older queued frames and can return null when no frame is
            // ready.
            image = reader.acquireLatestImage();
            if (image == null) return;
            if (service.awaitingFrame && SystemClock.uptimeMillis() >= service.captureNotBefore) {
                Bitmap bitmap = BubbleService.imageToBitmap(image, imageWidth, imageHeight);
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                // sample an 11x11 grid; any non-black pixel means the frame has content
                outer:
                for (int sx = 1; sx < 12; sx++) {
                    for (int sy = 1; sy < 12; sy++) {
                        // Sample points run from 1/12 to 11/12 of each side, so the edges are
                        // skipped: on a 1080-wide bitmap, sx=1 reads x=90 and sx=11 reads x=990.
                        int pixel = bitmap.getPixel((bw * sx) / 12, (bh * sy) / 12);
                        // 16777215 masks off the alpha byte and keeps only RGB, so a pixel counts
                        // as black whatever its alpha.
                        if ((pixel & 16777215) != 0) {
                            // A random UUID name means a new capture never overwrites an earlier
                            // file in the share directory.
                            File outFile = new File(DeltaSharePlugin.dir(service), UUID.randomUUID() + ".png");
                            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                            // Cleared only once the file is written, so a failed write leaves
                            // the timeout to report it.
                            service.awaitingFrame = false;
                            bitmap.recycle();
                            service.handler.post(new DispatchRunnable(service, 7, outFile));
                            break outer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("DeltaBubble", "frame failed", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

}
