/*
 * Holds one elevation value, boxed so that it stays null when the result has none.
 */
package jp.minodex.core.json.google.component;

/**
 * One result of the Google Elevation API: {"elevation": metres, …}.
 */
public class Elevation {

	private Double elevation;

	public Double getElevation() {
		return elevation;
	}

}
