/*
 * Asks Android for screen-capture consent and hands a granted result to BubbleService, together
 * with the extras it was opened with; it finishes either way and shows nothing of its own.
 */
package app.dalvolio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import core.ServiceLauncher;

public class CaptureActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is still waiting on the request it already made.
        if (savedInstanceState != null) return;
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent svc = new Intent(this, BubbleService.class).putExtras(getIntent())
                    .putExtra(BubbleService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(BubbleService.EXTRA_RESULT_DATA, data);
            if (Build.VERSION.SDK_INT >= 26) ServiceLauncher.startForegroundService(this, svc);
            else startService(svc);
        }
        finish();
    }
}
