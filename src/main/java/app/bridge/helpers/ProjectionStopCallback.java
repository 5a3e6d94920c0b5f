/*
 * Passes the projection's stop to the service by posting BubbleActionTask code 6, which takes that
 * task's default teardown branch, so the teardown runs on the service handler's thread and not in
 * this callback.
 */
package app.bridge.helpers;

import android.media.projection.MediaProjection;

import app.dalvolio.mobile.BubbleService;

/**
 * {@link MediaProjection.Callback} registered against the active screen-capture
 * projection. When the projection stops, this callback posts the service's stop handling.
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {

    public final BubbleService service;

    public ProjectionStopCallback(BubbleService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        service.handler.post(new BubbleActionTask(service, 6));
    }
}
