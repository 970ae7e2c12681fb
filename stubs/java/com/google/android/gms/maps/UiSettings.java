/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. Keeps the map's control and gesture switches; MapView reads the gesture one.
 */
package com.google.android.gms.maps;

/**
 * The map's user-interface switches.
 */
public final class UiSettings {

    /**
     * Only stored: no zoom or my-location buttons are ever drawn, unlike the SDK.
     */
    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled = true;
    boolean gesturesEnabled = true;

    UiSettings() {
    }

    /**
     * Shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    /**
     * Shows or hides the my-location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    /**
     * Turns every gesture (here: dragging the map) on or off.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }
}
