/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. A tile overlay on the in-memory map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A tile overlay on a map.
 */
public final class TileOverlay {

    private final List<TileOverlay> owner;

    /**
     * Made by GoogleMap.addTileOverlay; owner is the map's list of tile overlays.
     */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        // The options are not kept, while the real TileOverlay keeps their z-index, visibility and
        // provider.
        this.owner = owner;
    }

    /**
     * Takes the overlay off its map.
     */
    public void remove() {
        this.owner.remove(this);
    }
}
