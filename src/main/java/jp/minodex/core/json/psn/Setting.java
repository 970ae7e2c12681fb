/*
 * Read-only holder of the id and name of one registered area.
 */
package jp.minodex.core.json.psn;

/**
 * A broadcast area that the device is registered for, as the PSN settings API lists it: {"id",
 * "name"}.
 */
public class Setting {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
