/*
 * Mirrors the nested JSON: the persons list sits one level down in Pfif, and either level is null
 * when its key is absent.
 */
package jp.minodex.core.json.google.response;

import java.util.List;

import jp.minodex.core.json.google.component.Person;

/**
 * A Person Finder search result: {"pfif": {"persons": [Person…]}}, the PFIF document and the
 * person records it holds.
 */
public class PersonFinderResponse {

	private Pfif pfif;

	public Pfif getPfif() {
		return pfif;
	}

	/**
	 * The PFIF document.
	 */
	public static class Pfif {

		private List<Person> persons;

		public List<Person> getPersons() {
			return persons;
		}

	}

}
