/*
 * Holds the GSI elevation reading; the boxed Double stays null when no elevation number was read.
 */
package jp.minodex.core.json.gsi;

/**
 * The answer of GSI's elevation service: {"elevation": metres, "hsrc": source}. Where GSI has no
 * value it writes "-----", which does not parse as a number, so the caller falls back to Google.
 */
public class GSIElevationResponse {

	private Double elevation;

	public Double getElevation() {
		return elevation;
	}

}
