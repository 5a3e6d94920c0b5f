/*
 * Checks what MainActivity sets up when it starts: six plugins registered on the bridge, an
 * edge-to-edge window with transparent bars, and a dark root background padded by the system bar
 * insets. It also checks the foreground flag BubbleService reads, which start sets and stop
 * clears.
 */
package app.dalvolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheSixPluginsAndLaysOutEdgeToEdge() {
        Page page = Page.launch();
        for (String plugin : new String[] {"Licence", "DeltaSpeak", "LectureLink", "DeltaShare", "FrameCapture", "FocusGuard"}) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }

        Window window = page.activity.getWindow();
        // Content draws under the bars, so the root view must pad itself.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        View root = page.activity.findViewById(android.R.id.content);
        assertEquals(Color.parseColor("#0F172A"), ((ColorDrawable) root.getBackground()).getColor());
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Light appearance is off, which means light icons over the dark background.
        assertFalse(controller.isAppearanceLightStatusBars());
        assertFalse(controller.isAppearanceLightNavigationBars());

        // System bar insets of 48 at the top and 72 at the bottom become the content view's
        // padding one for one.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 72)).build());
        assertEquals(48, root.getPaddingTop());
        assertEquals(72, root.getPaddingBottom());
    }

    @Test
    public void startAndStopTellTheBubbleWhetherTheAppIsInFront() {
        Page page = Page.launch();
        assertTrue(BubbleService.appInForeground);
        // Stopping clears the flag and starting again sets it; pause alone is not checked.
        page.controller.pause().stop();
        assertFalse(BubbleService.appInForeground);
        page.controller.start();
        assertTrue(BubbleService.appInForeground);
    }
}
