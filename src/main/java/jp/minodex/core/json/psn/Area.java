/*
 * Holds one area and writes it back as JSON with Gson, leaving out the selected flag.
 */
package jp.minodex.core.json.psn;

import com.google.gson.Gson;

/**
 * A broadcast (PSN) area as the area list API gives it: {"id", "name", "city_id", "available"}.
 * selected is set by the app only and is left out of toJSON, so the JSON of an area, and the key
 * made from it, does not change when it is selected.
 */
public class Area {

	private String id;
	private String name;
	private String city_id;
	private boolean available;
	/**
	 * transient makes Gson skip this field in both directions, so it starts false after parsing.
	 */
	private transient boolean selected;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity_id() {
		return city_id;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String toJSON() {
		// Only id, name, city_id and available reach the output.
		return new Gson().toJson(this);
	}

}
