/*
 * Holds an icon drawable and a description for a tutorial page that TutorialFragment3 displays.
 * getFragment places this object in a fresh fragment's arguments under "tutorial". The Parcelable
 * implementation writes and reads the two fields in a fixed order so the Bundle can rebuild it.
 */
package com.taltalin.lzeezamoduleflux.tutorialsScreen;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

public class TutorialType3 extends Tutorial implements Parcelable {

    private int iconResourceId;
    private String description;

    private TutorialType3() {
    }

    public TutorialType3(@DrawableRes int iconResourceId, String description) {
        this.iconResourceId = iconResourceId;
        this.description = description;
    }

    @Override
    public Fragment getFragment() {
        Fragment fragment = new TutorialFragment3();
        Bundle bundle = new Bundle();
        // The "tutorial" key must match the lookup in TutorialFragment3.onCreateView.
        bundle.putParcelable("tutorial", this);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is int then String; the Parcel constructor reads them back in that same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconResourceId);
        dest.writeString(this.description);
    }

    /**
     * Must read in writeToParcel's order, or the icon id and description are misread.
     */
    protected TutorialType3(Parcel in) {
        this.iconResourceId = in.readInt();
        this.description = in.readString();
    }

    /**
     * Parcel looks up this CREATOR field to rebuild TutorialType3 objects from a parcel.
     */
    public static final Parcelable.Creator<TutorialType3> CREATOR = new Parcelable.Creator<TutorialType3>() {
        @Override
        public TutorialType3 createFromParcel(Parcel source) {
            return new TutorialType3(source);
        }

        @Override
        public TutorialType3[] newArray(int size) {
            return new TutorialType3[size];
        }
    };
}
