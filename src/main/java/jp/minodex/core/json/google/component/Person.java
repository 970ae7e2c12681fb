/*
 * Holds one Person Finder record and its notes and copies them through a Parcel: seven strings
 * first, then the notes as a typed list. The parcel constructor reads them back in the same order,
 * so the two must always change together.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A person record of Person Finder with its notes, oldest first, fields named as the PFIF elements.
 * Parcelable so that a result row hands it to the detail screen.
 */
public class Person implements Parcelable {

	/**
	 * Every value stays the string of the record; age and sex are not parsed.
	 */
	private String person_record_id;
	private String entry_date;
	private String full_name;
	private String alternate_names;
	private String sex;
	private String age;
	private String photo_url;
	/**
	 * This is null when the record has no notes key, but after a trip through a Parcel it is an
	 * empty list instead.
	 */
	private List<Note> notes;

	public Person() {
	}

	public String getPersonRecordId() {
		return person_record_id;
	}

	public String getEntryDate() {
		return entry_date;
	}

	public String getFullName() {
		return full_name;
	}

	public String getAlternateNames() {
		return alternate_names;
	}

	public String getSex() {
		return sex;
	}

	public String getAge() {
		return age;
	}

	public String getPhotoUrl() {
		return photo_url;
	}

	public List<Note> getNotes() {
		return notes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(person_record_id);
		dest.writeString(entry_date);
		dest.writeString(full_name);
		dest.writeString(alternate_names);
		dest.writeString(sex);
		dest.writeString(age);
		dest.writeString(photo_url);
		// writeTypedList writes the size, or -1 for a null list, and then each Note through its
		// own writeToParcel.
		dest.writeTypedList(notes);
	}

	/**
	 * This must stay public, static and named CREATOR for Android to rebuild a Person.
	 */
	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		public Person createFromParcel(Parcel in) {
			return new Person(in);
		}

		public Person[] newArray(int size) {
			return new Person[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them. A null notes list comes back empty.
	 */
	private Person(Parcel in) {
		this.person_record_id = in.readString();
		this.entry_date = in.readString();
		this.full_name = in.readString();
		this.alternate_names = in.readString();
		this.sex = in.readString();
		this.age = in.readString();
		this.photo_url = in.readString();
		// readTypedList fills a list that it is given, so the list must exist before the call.
		this.notes = new ArrayList<Note>();
		in.readTypedList(this.notes, Note.CREATOR);
	}

}
