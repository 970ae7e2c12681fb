/*
 * Public fields hold the three strings of one account; the class has no methods.
 */
package jp.minodex.core.json.twitter;

/**
 * An official account listed on the links tab: {"account_name", "timeline_url",
 * "profile_image_url"}.
 */
public class Account {

	public String account_name;
	public String timeline_url;
	public String profile_image_url;

}
