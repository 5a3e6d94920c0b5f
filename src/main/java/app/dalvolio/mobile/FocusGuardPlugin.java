/*
 * Registers the "FocusGuard" plugin name with the bridge; it has no methods yet.
 */
package app.dalvolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FocusGuard")
public class FocusGuardPlugin extends Plugin {
}
