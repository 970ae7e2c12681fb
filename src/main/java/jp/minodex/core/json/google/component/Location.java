/*
 * Plain latitude and longitude holder with setters, so it can be read from JSON and also built in
 * code.
 */
package jp.minodex.core.json.google.component;

/**
 * A point as the Google APIs write it: {"lat": degrees, "lng": degrees}. Also the form in which the
 * fixed user location is stored.
 */
public class Location {

	/**
	 * Primitives default to 0.0, so a missing key reads as 0 rather than null.
	 */
	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}

}
