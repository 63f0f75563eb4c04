package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Welcome page that offers login or sign-up; it has no fields of its own.
 */
public class Login extends Welcome {

    public Login(int iconId, String title, String description) {
        super(iconId, title, description);
    }

    protected Login(Parcel in) {
        super(in);
    }

    /**
     * Needed so a Login comes back out of a Parcel as Login rather than as the parent type.
     */
    public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
        @Override
        public Login createFromParcel(Parcel source) {
            return new Login(source);
        }

        @Override
        public Login[] newArray(int size) {
            return new Login[size];
        }
    };
}
