/*
 * The fragment forwards its lifecycle to the matching methods here, most of which have no body;
 * onDestroy drops the callback, so a ready() answer still pending afterwards reaches no one.
 * ready() answers through post, so the callback runs later on the main thread, never inside the
 * ready() call.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

/**
 * The Street View panorama of a place, driven by its fragment's lifecycle. Once ready() is
 * called it tells its callback whether a panorama could be shown for the position of its options.
 * Street View imagery comes from Google's Street View service, which this build has no client
 * for, so no panorama becomes active and the callback is told so.
 */
public class PanoramaView extends FrameLayout {

    /**
     * Told whether the panorama is active, i.e. shows imagery of the position.
     */
    public interface Callback {
        void onChanged(boolean isActive);
    }

    private final StreetViewPanoramaOptions options;
    private Callback callback;

    public PanoramaView(Context context, StreetViewPanoramaOptions options) {
        super(context);
        this.options = options;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Cleared so that a ready() already posted but not yet run finds null and tells no one.
        this.callback = null;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Tells the callback, on the main thread, whether the panorama of the options' position is
     * shown: never, as no Street View imagery can be had here.
     */
    public void ready() {
        // post defers the callback to the view's message queue, so the answer arrives only after
        // ready() has returned.
        post(() -> {
            if (this.callback != null) {
                this.callback.onChanged(false);
            }
        });
    }
}
