/*
 * Holds one notice record as string fields plus a list of Attachment objects, and passes it
 * between Android components through the Parcelable contract. writeToParcel writes every field in
 * a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order. getFeed_level derives a level from the push title when an observatory value is
 * present. isJMX and isOitaWaterLevelHistory classify the record by its category or its
 * observatory field. The two translation-source methods collect text fields, each passed through
 * AppUtil.getSanitizedString, into lists.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppUtil;

public class Commons implements Parcelable, Cloneable {

	/**
	 * Shallow copy from Object.clone, so the copy shares the same attachments list instance and a
	 * change to that list through one object shows in the other.
	 */
	@Override
	public Commons clone() throws CloneNotSupportedException{
		return (Commons)super.clone();
	}

	private String id;
	private String created_at;
	private String updated_at;
	private String commons_category;
	private String commons_jisX0402;
	private String detail_body;
	private String detail_subtitle;
	private String detail_title;
	private String detail_url;
	private String feed_label;
	private String feed_level;
	private String number_of_error;
	private String number_of_sent;
	private String pn_body;
	private String pn_title;
	private String sent_at;
	private String source_type;
	private String oita_waterlevel_observatory;

	/**
	 * Null until set or read from a parcel; after unparceling it is a fixed-size list from
	 * Arrays.asList, so add or remove on it throws UnsupportedOperationException.
	 */
	private List<Attachment> attachments;

	public Commons() {
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getCommons_category() {
		return commons_category;
	}
	public void setCommons_category(String commons_category) {
		this.commons_category = commons_category;
	}

	public String getCommons_jisX0402() {
		return commons_jisX0402;
	}
	public void setCommons_jisX0402(String commons_jisX0402) {
		this.commons_jisX0402 = commons_jisX0402;
	}

	public String getUpdated_at() {
		return updated_at;
	}
	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getDetail_subtitle() {
		return detail_subtitle;
	}
	public void setDetail_subtitle(String detail_subtitle) {
		this.detail_subtitle = detail_subtitle;
	}

	public String getDetail_body() {
		return detail_body;
	}
	public void setDetail_body(String detail_body) {
		this.detail_body = detail_body;
	}

	public String getDetail_title() {
		return detail_title;
	}
	public void setDetail_title(String detail_title) {
		this.detail_title = detail_title;
	}

	public String getDetail_url() {
		return detail_url;
	}
	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public String getFeed_label() {
		return feed_label;
	}
	public void setFeed_label(String feed_label) {
		this.feed_label = feed_label;
	}

	/**
	 * Replaces the stored feed_level only when an observatory value and a push title both exist.
	 * The observatory check tests only for non-null, so an empty string also takes this path,
	 * unlike isOitaWaterLevelHistory. The phrases are tested in order and the first match wins, so
	 * a title containing both the first and the third phrase yields "200". When no phrase matches,
	 * the stored field is returned.
	 */
	public String getFeed_level() {

		if(oita_waterlevel_observatory != null && pn_title != null) {
			if(pn_title.contains("氾濫注意水位")) {
				return "200";
			} else if (pn_title.contains("避難判断水位")) {
				return "400";
			} else if (pn_title.contains("氾濫危険水位")) {
				return "600";
			}
		}

		return feed_level;
	}

	public void setFeed_level(String feed_level) {
		this.feed_level = feed_level;
	}

	public String getNumber_of_error() {
		return number_of_error;
	}
	public void setNumber_of_error(String number_of_error) {
		this.number_of_error = number_of_error;
	}

	public String getNumber_of_sent() {
		return number_of_sent;
	}
	public void setNumber_of_sent(String number_of_sent) {
		this.number_of_sent = number_of_sent;
	}

	public String getPn_body() {
		return pn_body;
	}
	public void setPn_body(String pn_body) {
		this.pn_body = pn_body;
	}

	public String getPn_title() {
		return pn_title;
	}
	public void setPn_title(String pn_title) {
		this.pn_title = pn_title;
	}

	public String getSent_at() {
		return sent_at;
	}
	public void setSent_at(String sent_at) {
		this.sent_at = sent_at;
	}

	public String getSource_type() {
		return source_type;
	}
	public void setSource_type(String source_type) {
		this.source_type = source_type;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes the raw feed_level field, not the getFeed_level result, so the derived value is
	 * recomputed after unparceling. The write order must stay identical to the read order in the
	 * Parcel constructor, because adding or moving a field on one side only shifts every later
	 * value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(created_at);
		dest.writeString(updated_at);
		dest.writeString(commons_category);
		dest.writeString(commons_jisX0402);
		dest.writeString(detail_body);
		dest.writeString(detail_subtitle);
		dest.writeString(detail_title);
		dest.writeString(detail_url);
		dest.writeString(feed_label);
		dest.writeString(feed_level);
		dest.writeString(number_of_error);
		dest.writeString(number_of_sent);
		dest.writeString(pn_body);
		dest.writeString(pn_title);
		dest.writeString(sent_at);
		dest.writeString(source_type);
		dest.writeString(oita_waterlevel_observatory);

		// A null list is written as a null array and comes back as null; an empty list becomes an
		// empty array and comes back as an empty list.
		Attachment[] attachments = null;
		if(this.attachments != null){
			attachments = this.attachments.toArray(new Attachment[0]);
		}
		dest.writeParcelableArray(attachments, flags);

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Commons createFromParcel(Parcel in) {
			return new Commons(in);
		}

		public Commons[] newArray(int size) {
			return new Commons[size];
		}
	};

	private Commons(Parcel in) {
		this.id = in.readString();
		this.created_at = in.readString();
		this.updated_at = in.readString();
		this.commons_category = in.readString();
		this.commons_jisX0402 = in.readString();
		this.detail_body = in.readString();
		this.detail_subtitle = in.readString();
		this.detail_title = in.readString();
		this.detail_url = in.readString();
		this.feed_label = in.readString();
		this.feed_level = in.readString();
		this.number_of_error = in.readString();
		this.number_of_sent = in.readString();
		this.pn_body = in.readString();
		this.pn_title = in.readString();
		this.sent_at = in.readString();
		this.source_type = in.readString();
		this.oita_waterlevel_observatory = in.readString();

		// Uses Attachment's class loader so the elements can be instantiated. copyOf converts the
		// Parcelable[] into an Attachment[] and throws ArrayStoreException if any element is not
		// an Attachment.
		Parcelable[] parcelables = in.readParcelableArray(Attachment.class.getClassLoader());
		Attachment[] objects = parcelables == null ? null : Arrays.copyOf(parcelables, parcelables.length, Attachment[].class);
		if(objects != null){
			this.attachments = Arrays.asList(objects);
		}

	}
	
	/**
	 * Adds only the non-null fields, in the order title, subtitle, body, push title. The list
	 * therefore holds zero to four entries, and a position does not identify a field: with only
	 * body and push title set, index 0 is the body.
	 */
	public List<String> getTranslateSources() {
		List<String> sources = new ArrayList<String>();
		
		if (getDetail_title() != null) {
			sources.add(AppUtil.getSanitizedString(getDetail_title()));
		}
		
		if (getDetail_subtitle() != null) {
			sources.add(AppUtil.getSanitizedString(getDetail_subtitle()));
		}
		
		if (getDetail_body() != null) {
			sources.add(AppUtil.getSanitizedString(getDetail_body()));
		}
		
		if (getPn_title() != null) {
			sources.add(AppUtil.getSanitizedString(getPn_title()));
		}
		
		return sources;
	}
	
	/**
	 * Always returns exactly two entries, push title then push body, with no null checks, so
	 * callers can rely on those two positions.
	 */
	public List<String> getTranslateMoreSources() {
		List<String> sources = new ArrayList<String>();
		sources.add(AppUtil.getSanitizedString(getPn_title()));
		sources.add(AppUtil.getSanitizedString(getPn_body()));
		
		return sources;
	}

	/**
	 * Exact, case-sensitive match against the same eight categories that IndexResponse uses as its
	 * JMX section list; a null category is never JMX.
	 */
	public boolean isJMX() {
		
		if (commons_category == null) {
			return false;
		}

		String[] types = {
				"WeatherEmergencyWarningsAndWarningsAndAdvisories",
				"SedimentDisastersWarningFromJMA",
				"TornadoWarning",
				"FloodForecastingFromJMA",
				"SeismicIntensityInformation",
				"EarthquakeAndSeismicIntensityInformation",
				"TsunamiForecast",
				"VolcanicForecastsAndWarnings", };
		
		for (String type : types) {
			if (commons_category.equals(type)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * True only for a non-null, non-empty observatory string.
	 */
	public boolean isOitaWaterLevelHistory() {

		if (oita_waterlevel_observatory == null) {
			return false;
		}

		return oita_waterlevel_observatory.length() > 0;

	}

	public String getOita_waterlevel_observatory() {
		return oita_waterlevel_observatory;
	}

	public void setOita_waterlevel_observatory(String oita_waterlevel_observatory) {
		this.oita_waterlevel_observatory = oita_waterlevel_observatory;
	}

}
