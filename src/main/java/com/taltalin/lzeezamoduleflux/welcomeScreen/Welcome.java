package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One welcome page: an icon, a title and a description, passed to WelcomeFragment as a
 * Parcelable.
 */
public class Welcome implements Parcelable {

    private int iconId;
    private String title;
    private String description;

    public Welcome(int iconId, String title, String description) {
        this.iconId = iconId;
        this.title = title;
        this.description = description;
    }

    public Welcome() {
    }

    public int getIconId() {
        return iconId;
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

    /**
     * Subclasses write their own fields after these, in the same order their Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconId);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    protected Welcome(Parcel in) {
        this.iconId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<Welcome> CREATOR = new Parcelable.Creator<Welcome>() {
        @Override
        public Welcome createFromParcel(Parcel source) {
            return new Welcome(source);
        }

        @Override
        public Welcome[] newArray(int size) {
            return new Welcome[size];
        }
    };
}
