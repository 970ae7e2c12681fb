/*
 * Holds the URL of one attached file and copies it through a Parcel, so an Attachment can cross
 * activity or fragment boundaries.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to a Commons item, as the JSON object {"url": ...} in its attachments array.
 * Parcelable so that it travels with its Commons in a Bundle.
 */
public class Attachment implements Parcelable {

	private String url;

	public Attachment() {
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The single string written here is read back by Attachment(Parcel); both sides must
		// change together.
		dest.writeString(url);
	}

	/**
	 * Android looks this field up by name when unparcelling, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	private Attachment(Parcel in) {
		this.url = in.readString();
	}

}
