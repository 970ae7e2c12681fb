/*
 * Holds one search result as raw strings plus a list of additional notes, and copies all of it
 * through a Parcel in a fixed order. Latitude, longitude, altitude and distance stay text, so a
 * caller must parse them before computing with them. The parcel writer and the parcel constructor
 * list the same nineteen fields in the same order, so a new field has to go at the same place in
 * both.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A place (shelter, AED …) of the shelter search. All values are strings as the API sends them;
 * annotationImage names the filter the place belongs to. Parcelable so that a place is handed to
 * its detail and map screens.
 */
public class Place implements Parcelable {

	private String id;
	/**
	 * Coordinates are kept as text, and they are null when the result leaves them out.
	 */
	private String latitude;
	private String longitude;
	private String altitude;
	private String title;
	private String zipCode;
	private String address;
	private String tel;
	private String facility;
	private String facilityType;
	private String href;
	private String storm_level;
	/**
	 * This is separate from storm_level and travels on its own through the Parcel; either one may
	 * be filled or null.
	 */
	private String strom_level;
	private String tsunami_level;
	private String annotationId;
	private String annotationImage;
	private String equipment;
	/**
	 * This is text as the server sends it; nothing here computes it.
	 */
	private String distance;
	/**
	 * This is null when the JSON has no additional key, but after a Parcel round trip it is empty,
	 * not null.
	 */
	private List<Additional> additional;

	public Place() {
	}

	public String getId() {
		return id;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public String getTitle() {
		return title;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getAddress() {
		return address;
	}

	public String getTel() {
		return tel;
	}

	public String getFacility() {
		return facility;
	}

	public String getFacilityType() {
		return facilityType;
	}

	public String getHref() {
		return href;
	}

	public String getStorm_level() {
		return storm_level;
	}

	public String getStrom_level() {
		return strom_level;
	}

	public String getTsunami_level() {
		return tsunami_level;
	}

	public String getAnnotationId() {
		return annotationId;
	}

	public String getAnnotationImage() {
		return annotationImage;
	}

	public String getEquipment() {
		return equipment;
	}

	public String getDistance() {
		return distance;
	}

	public List<Additional> getAdditional() {
		return additional;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order of these fields must match the read order in Place(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(altitude);
		dest.writeString(title);
		dest.writeString(zipCode);
		dest.writeString(address);
		dest.writeString(tel);
		dest.writeString(facility);
		dest.writeString(facilityType);
		dest.writeString(href);
		dest.writeString(storm_level);
		dest.writeString(strom_level);
		dest.writeString(tsunami_level);
		dest.writeString(annotationId);
		dest.writeString(annotationImage);
		dest.writeString(equipment);
		dest.writeString(distance);
		// The list is written last, after the eighteen strings, with each element going through
		// Additional.writeToParcel.
		dest.writeTypedList(additional);
	}

	/**
	 * Android finds this field by name, so it must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them. A null additional list comes back
	 * empty.
	 */
	private Place(Parcel in) {
		this.id = in.readString();
		this.latitude = in.readString();
		this.longitude = in.readString();
		this.altitude = in.readString();
		this.title = in.readString();
		this.zipCode = in.readString();
		this.address = in.readString();
		this.tel = in.readString();
		this.facility = in.readString();
		this.facilityType = in.readString();
		this.href = in.readString();
		this.storm_level = in.readString();
		this.strom_level = in.readString();
		this.tsunami_level = in.readString();
		this.annotationId = in.readString();
		this.annotationImage = in.readString();
		this.equipment = in.readString();
		this.distance = in.readString();
		// readTypedList fills a list that already exists, so the list is created first.
		this.additional = new ArrayList<Additional>();
		in.readTypedList(this.additional, Additional.CREATOR);
	}

}
