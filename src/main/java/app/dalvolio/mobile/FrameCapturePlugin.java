/*
 * Registers the "FrameCapture" plugin name with the bridge; it has no methods yet.
 */
package app.dalvolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FrameCapture")
public class FrameCapturePlugin extends Plugin {
}
