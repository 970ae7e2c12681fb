/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. One map tile image as a TileProvider hands it over.
 */
package com.google.android.gms.maps.model;

/**
 * A tile image: its size in px and its encoded (PNG or JPEG) bytes.
 */
public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
