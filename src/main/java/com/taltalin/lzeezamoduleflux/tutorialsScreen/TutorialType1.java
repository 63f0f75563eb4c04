/*
 * Holds the description text and picture drawable for a picture-style tutorial page. It can turn
 * itself into a TutorialFragment1 by putting itself in the fragment's arguments, and it implements
 * Parcelable so that Bundle can carry it. writeToParcel, the Parcel constructor and CREATOR must
 * stay in step for the page to rebuild.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

public class TutorialType1 extends Tutorial implements Parcelable {

    private String description;
    private int pictureResourceId;

    private TutorialType1() {
    }

    public TutorialType1(String description, @DrawableRes int pictureResourceId) {
        this.description = description;
        this.pictureResourceId = pictureResourceId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPictureResourceId(int pictureResourceId) {
        this.pictureResourceId = pictureResourceId;
    }

    @Override
    public Fragment getFragment() {
        Fragment fragment = new TutorialFragment1();
        Bundle bundle = new Bundle();
        // "tutorial" is the key TutorialFragment1 reads with getParcelable, so both places must
        // change together.
        bundle.putParcelable("tutorial", this);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public int getPictureResourceId() {
        return pictureResourceId;
    }

    /**
     * Field order here is description then picture id; the Parcel constructor must read in exactly
     * this order or the values are mismatched.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeInt(this.pictureResourceId);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them: string, then int.
     */
    protected TutorialType1(Parcel in) {
        this.description = in.readString();
        this.pictureResourceId = in.readInt();
    }

    /**
     * Parcel finds this static field by name when rebuilding a TutorialType1 from a Bundle.
     */
    public static final Parcelable.Creator<TutorialType1> CREATOR = new Parcelable.Creator<TutorialType1>() {
        @Override
        public TutorialType1 createFromParcel(Parcel source) {
            return new TutorialType1(source);
        }

        @Override
        public TutorialType1[] newArray(int size) {
            return new TutorialType1[size];
        }
    };
}
