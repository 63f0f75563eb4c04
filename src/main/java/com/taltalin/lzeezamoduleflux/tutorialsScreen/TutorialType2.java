/*
 * Holds an icon drawable, a title and a description for a tutorial page shown by
 * TutorialFragment2. getFragment stores this object in a new fragment's arguments under
 * "tutorial", and the Parcelable members let the Bundle carry and later rebuild it. The write and
 * read order of the three fields is the contract between writeToParcel and the Parcel constructor.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

public class TutorialType2 extends Tutorial implements Parcelable {

    private int iconResourceId;
    private String title;
    private String description;

    private TutorialType2() {
    }

    public TutorialType2(@DrawableRes int iconResourceId, String title, String description) {
        this.iconResourceId = iconResourceId;
        this.title = title;
        this.description = description;
    }

    @Override
    public Fragment getFragment() {
        Fragment fragment = new TutorialFragment2();
        Bundle bundle = new Bundle();
        // Uses the "tutorial" key that TutorialFragment2 expects; renaming it on one side leaves
        // that fragment with no data.
        bundle.putParcelable("tutorial", this);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIconResourceId() {
        return iconResourceId;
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
     * Writes int, String, String in that order; any new field must be added at the same spot in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconResourceId);
        dest.writeString(this.title);
        dest.writeString(this.description);
    }

    /**
     * Mirrors writeToParcel's order: icon id, then title, then description.
     */
    protected TutorialType2(Parcel in) {
        this.iconResourceId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
    }

    /**
     * Required by Parcel to recreate TutorialType2 instances, for example when the fragment's
     * arguments are restored.
     */
    public static final Parcelable.Creator<TutorialType2> CREATOR = new Parcelable.Creator<TutorialType2>() {
        @Override
        public TutorialType2 createFromParcel(Parcel source) {
            return new TutorialType2(source);
        }

        @Override
        public TutorialType2[] newArray(int size) {
            return new TutorialType2[size];
        }
    };
}
