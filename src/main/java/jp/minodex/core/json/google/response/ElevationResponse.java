/*
 * Holds the elevation results of one request; the list is null when the JSON has no results key.
 */
package jp.minodex.core.json.google.response;

import java.util.Collection;

import jp.minodex.core.json.google.component.Elevation;

/**
 * The answer of the Google Elevation API: {"results": [Elevation…], "status": …}.
 */
public class ElevationResponse {

	private Collection<Elevation> results;

	public Collection<Elevation> getResults() {
		return results;
	}

}
