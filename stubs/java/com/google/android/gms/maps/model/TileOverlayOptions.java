/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. What a new tile overlay is made of.
 */
package com.google.android.gms.maps.model;

/**
 * The values of a tile overlay to add.
 */
public final class TileOverlayOptions {

    float zIndex;
    boolean visible = true;
    TileProvider tileProvider;

    /**
     * Sets the drawing order; higher draws on top.
     */
    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Shows or hides the overlay.
     */
    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Sets where the tiles come from.
     */
    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
