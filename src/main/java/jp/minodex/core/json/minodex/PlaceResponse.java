/*
 * Holds the places, the fallback radius and the sections of one answer; sections can be replaced,
 * so a merged answer can carry the sections of both.
 */
package jp.minodex.core.json.minodex;

import java.util.Collection;
import java.util.List;

/**
 * The answer of the shelter search: {"places": [Place…], "nearBy": radius, "sections": [...], …}.
 * nearBy is the radius in which the server would find places when this answer has none.
 */
public class PlaceResponse {

	private List<Place> places;
	/**
	 * This is boxed so that it stays null when the answer has no nearBy value.
	 */
	private Integer nearBy;
	private Collection<Section> sections;

	public List<Place> getPlaces() {
		return places;
	}

	public Integer getNearBy() {
		return nearBy;
	}

	public Collection<Section> getSections() {
		return sections;
	}

	public void setSections(Collection<Section> sections) {
		this.sections = sections;
	}

}
