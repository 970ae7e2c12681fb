/*
 * Holds the prefecture and city names of one point, each null when absent.
 */
package jp.minodex.core.json.minodex;

/**
 * The answer of the reverse geocoder: {"prefecture", "city"} of a point.
 */
public class ReverseGeocodeResponse {

	private String prefecture;
	private String city;

	public String getPrefecture() {
		return prefecture;
	}

	public String getCity() {
		return city;
	}

}
