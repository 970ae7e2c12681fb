/*
 * Mutable holder for one geography row that can be passed through a Parcel. writeToParcel and the
 * Parcel constructor must handle the six fields in the same order and types: int, three strings,
 * int, string. If the two ever differ, the values shift on restore.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the geography list: an area, a shelter type or a shelter list, as the geography API answers it.
 */
public class GeographyItem implements Parcelable {
    private int id;
    private String title;
    private String href;
    private String type;
    private int shelterSubTypeId;
    private String providingStatus;

    /**
     * Empty constructor; fields are filled through the setters.
     */
    public GeographyItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field means changing both
     * methods.
     */
    protected GeographyItem(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.href = in.readString();
        this.type = in.readString();
        this.shelterSubTypeId = in.readInt();
        this.providingStatus = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<GeographyItem> CREATOR = new Creator<GeographyItem>() {
        @Override
        public GeographyItem createFromParcel(Parcel in) {
            return new GeographyItem(in);
        }

        @Override
        public GeographyItem[] newArray(int size) {
            return new GeographyItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.href);
        dest.writeString(this.type);
        dest.writeInt(this.shelterSubTypeId);
        dest.writeString(this.providingStatus);
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return this.href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShelterSubTypeId() {
        return this.shelterSubTypeId;
    }

    public void setShelterSubTypeId(int shelterSubTypeId) {
        this.shelterSubTypeId = shelterSubTypeId;
    }

    public void setProvidingStatus(String providingStatus) {
        this.providingStatus = providingStatus;
    }
}
