/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. The interface a source of tile overlay images implements.
 */
package com.google.android.gms.maps.model;

/**
 * Supplies the images of a tile overlay.
 */
public interface TileProvider {

    /**
     * The answer for a place that has no tile.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * The tile at x, y (counted from the north-west) of the zoom level, NO_TILE when there is
     * none, or null when it can't be had now.
     */
    Tile getTile(int x, int y, int zoom);
}
