/*
 * A Parcelable Welcome subtype that adds no fields. Writing and reading both delegate to Welcome,
 * and its own CREATOR rebuilds objects through Finish(Parcel), so instances read back from a
 * parcel keep the Finish type.
 */
package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Parcel;
import android.os.Parcelable;

public class Finish extends Welcome {

    public Finish(int iconId, String titleText, String explanationText) {
        super(iconId, titleText, explanationText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public Finish() {
    }

    protected Finish(Parcel in) {
        super(in);
    }

    /**
     * Android looks up CREATOR on the concrete class, so Finish needs this field of its own.
     */
    public static final Parcelable.Creator<Finish> CREATOR = new Parcelable.Creator<Finish>() {
        @Override
        public Finish createFromParcel(Parcel source) {
            return new Finish(source);
        }

        @Override
        public Finish[] newArray(int size) {
            return new Finish[size];
        }
    };
}
