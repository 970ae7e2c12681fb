/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose renderer needs the Google Play
 * services APK. Converts between screen pixels and coordinates with Web-Mercator math from the
 * view's size and the camera, as the real map draws it (bearing and tilt left out).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen/coordinate conversion for one camera position and view size.
 */
public final class Projection {

    /** The width in dp of the whole world at zoom 0. */
    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
    }

    /**
     * The pixel of the view where the coordinate is drawn.
     */
    public Point toScreenLocation(LatLng latLng) {
        double dx = x(latLng.longitude) - x(this.camera.target.longitude);
        // The shorter way round the world.
        dx -= Math.floor(dx + 0.5);
        double dy = y(latLng.latitude) - y(this.camera.target.latitude);
        return new Point((int) Math.round(this.width / 2.0 + dx * this.worldSize), (int) Math.round(this.height / 2.0 + dy * this.worldSize));
    }

    /**
     * The coordinate drawn at the pixel of the view.
     */
    public LatLng fromScreenLocation(Point point) {
        double x = x(this.camera.target.longitude) + (point.x - this.width / 2.0) / this.worldSize;
        double y = y(this.camera.target.latitude) + (point.y - this.height / 2.0) / this.worldSize;
        return new LatLng(latitude(y), longitude(x));
    }

    /**
     * The longitude's place across the world map, from 0 (180°W) to 1 (180°E).
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * The latitude's place down the world map, from 0 (north edge) to 1 (south edge).
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * The inverse of x.
     */
    static double longitude(double x) {
        return x * 360 - 180;
    }

    /**
     * The inverse of y.
     */
    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
