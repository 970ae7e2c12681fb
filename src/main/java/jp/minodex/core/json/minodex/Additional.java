/*
 * Holds a title and description pair and copies both through a Parcel in the order that they are
 * read back.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An additional note on a place: {"title", "description"}. Parcelable so that it travels with its
 * Place.
 */
public class Additional implements Parcelable {

	private String title;
	private String description;

	public Additional() {
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is title, then description, which Additional(Parcel) reads in the same order;
		// Place writes its additional list through this method.
		dest.writeString(title);
		dest.writeString(description);
	}

	/**
	 * Place passes this to readTypedList to rebuild its additional notes.
	 */
	public static final Parcelable.Creator<Additional> CREATOR = new Parcelable.Creator<Additional>() {
		public Additional createFromParcel(Parcel in) {
			return new Additional(in);
		}

		public Additional[] newArray(int size) {
			return new Additional[size];
		}
	};

	private Additional(Parcel in) {
		this.title = in.readString();
		this.description = in.readString();
	}

}
