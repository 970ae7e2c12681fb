/*
 * Stand-in for the Google Maps SDK (play-services-maps), whose classes need the Google Play
 * services APK to initialise. Where the camera looks: target, zoom, tilt and bearing.
 */
package com.google.android.gms.maps.model;

/**
 * A camera position.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // Values are stored unchecked, whereas the SDK rejects a null target or a tilt outside 0
        // to 90 and brings bearing into [0, 360).
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /**
     * A builder starting from the position.
     */
    public static Builder builder(CameraPosition position) {
        return new Builder(position);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + this.target + ", zoom=" + this.zoom + ", tilt=" + this.tilt + ", bearing=" + this.bearing + "}";
    }

    /**
     * Builds a camera position from another with some values changed.
     */
    public static final class Builder {

        private final LatLng target;
        private final float zoom;
        private final float tilt;
        private float bearing;

        private Builder(CameraPosition position) {
            this.target = position.target;
            this.zoom = position.zoom;
            this.tilt = position.tilt;
            this.bearing = position.bearing;
        }

        /**
         * Sets the bearing in degrees clockwise from north.
         */
        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * The position.
         */
        public CameraPosition build() {
            return new CameraPosition(this.target, this.zoom, this.tilt, this.bearing);
        }
    }
}
