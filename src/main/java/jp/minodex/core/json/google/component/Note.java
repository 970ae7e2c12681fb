/*
 * Holds the four PFIF strings of one note and copies them through a Parcel in a fixed order.
 * Person writes and reads its notes as a typed list of these.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Person Finder note on a person, fields named as the PFIF elements: when it was entered, where
 * the person was last known to be ("lat,lng"), a photo URL and the note's text. Parcelable so that
 * it travels with its Person.
 */
public class Note implements Parcelable {

	/**
	 * The date and the location stay the raw strings of the record; nothing here parses them.
	 */
	private String entry_date;
	private String last_known_location;
	private String photo_url;
	private String text;

	public Note() {
	}

	public String getEntryDate() {
		return entry_date;
	}

	public String getLastKnownLocation() {
		return last_known_location;
	}

	public String getPhotoUrl() {
		return photo_url;
	}

	public String getText() {
		return text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order entry_date, last_known_location, photo_url, text must match Note(Parcel),
		// because a mismatch silently swaps fields instead of failing.
		dest.writeString(entry_date);
		dest.writeString(last_known_location);
		dest.writeString(photo_url);
		dest.writeString(text);
	}

	/**
	 * Person passes this creator to readTypedList to rebuild its notes.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	private Note(Parcel in) {
		this.entry_date = in.readString();
		this.last_known_location = in.readString();
		this.photo_url = in.readString();
		this.text = in.readString();
	}

}
