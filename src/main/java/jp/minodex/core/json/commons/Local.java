/*
 * Holds one row of the local index and copies its three strings through a Parcel in a fixed order,
 * so that a tapped row can be passed to the next list.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the Commons local index: a prefecture (id, name) or a city (city) to list the
 * Commons of. Parcelable so that a tapped entry is handed to the next list.
 */
public class Local implements Parcelable {

	/**
	 * There are no setters; in this class only the parcel constructor assigns these fields.
	 */
	private String id;
	private String name;
	private String city;

	public Local() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is id, name, city; Local(Parcel) reads in the same order, and changing one
		// side alone shifts every field.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(city);
	}

	/**
	 * This must stay public, static and named CREATOR for Android to rebuild a Local from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Local> CREATOR = new Parcelable.Creator<Local>() {
		public Local createFromParcel(Parcel in) {
			return new Local(in);
		}

		public Local[] newArray(int size) {
			return new Local[size];
		}
	};

	private Local(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.city = in.readString();
	}

}
