/*
 * writeToParcel and the Parcel constructor must handle the four fields in the same order
 * (position, title, snippet, place), and CREATOR relies on that when a Bundle is unpacked. Fields
 * are set only by the constructors; there are no setters.
 */
package jp.minodex.core.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.json.minodex.Place;

/**
 * What a map marker stands for: its position, title, snippet and, for a shelter pin, the place.
 * Passed to the place screen in a Bundle.
 */
public class MarkerExtra implements Parcelable {

    private LatLng latLng;
    private String title;
    private String snippet;
    private Place place;

    /**
     * An empty extra, for a marker without a callout.
     */
    public MarkerExtra() {
    }

    public MarkerExtra(LatLng latLng, String title, String snippet, Place place) {
        this.latLng = latLng;
        this.title = title;
        this.snippet = snippet;
        this.place = place;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
     * later field.
     */
    protected MarkerExtra(Parcel in) {
        // The class loaders let readParcelable rebuild the LatLng and the Place.
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.title = in.readString();
        this.snippet = in.readString();
        this.place = in.readParcelable(Place.class.getClassLoader());
    }

    public static final Creator<MarkerExtra> CREATOR = new Creator<MarkerExtra>() {
        @Override
        public MarkerExtra createFromParcel(Parcel in) {
            return new MarkerExtra(in);
        }

        @Override
        public MarkerExtra[] newArray(int size) {
            return new MarkerExtra[size];
        }
    };

    public LatLng getLatLng() {
        return this.latLng;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public Place getPlace() {
        return this.place;
    }

    /**
     * @return true for a marker with a title, which gets a callout when tapped
     */
    public boolean hasCallout() {
        // The empty constructor leaves title null, so such an extra has no callout; an empty title
        // string still counts as one.
        return this.title != null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written as null and read back as null.
        dest.writeParcelable(this.latLng, flags);
        dest.writeString(this.title);
        dest.writeString(this.snippet);
        dest.writeParcelable(this.place, flags);
    }
}
