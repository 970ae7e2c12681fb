/*
 * Holds the two Commons lists of the feed and flattens either one into a list of title and body
 * strings, kept in item order so that entries can be matched back to items by index.
 */
package jp.minodex.core.json.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppUtil;

/**
 * The feed of the top screen: {"first": [Commons…], "second": [Commons…]}, the upper and the lower
 * rotating cell.
 */
public class FeedResponse {

	/**
	 * Either list is null when the JSON leaves it out; getSortedFeedTranslateSources then gives an
	 * empty list.
	 */
	private Collection<Commons> first;
	private Collection<Commons> second;

	public Collection<Commons> getFirst() {
		return first;
	}

	public void setFirst(Collection<Commons> first) {
		this.first = first;
	}

	public Collection<Commons> getSecond() {
		return second;
	}

	public void setSecond(Collection<Commons> second) {
		this.second = second;
	}

	/**
	 * Two strings per item of the "first" or "second" list, pn_title then pn_body, in list order,
	 * so entries 2k and 2k+1 belong to the k-th item. Any other type, or a missing list, gives an
	 * empty list.
	 */
	public List<String> getSortedFeedTranslateSources(String type) {
		List<String> sources = new ArrayList<String>();

		Collection<Commons> items = null;
		// The constant comes first in equals, so a null type falls through to the empty result
		// instead of throwing.
		if ("first".equals(type)) {
			items = first;
		} else if ("second".equals(type)) {
			items = second;
		}

		if (items == null) {
			return sources;
		}

		// For example, three items give six strings, and item 1's title is entry 2 and its body
		// entry 3.
		for (Commons commons : items) {
			sources.add(AppUtil.getSanitizedString(commons.getPn_title()));
			sources.add(AppUtil.getSanitizedString(commons.getPn_body()));
		}

		return sources;
	}

}
