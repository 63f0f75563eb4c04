package com.taltalin.lzeezamoduleflux.welcomeScreen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Welcome page that asks for a group of runtime permissions under one request code.
 */
public class Permission extends Welcome {

    private String[] permissions;
    private int requestCode;
    private boolean granted;

    public Permission(int iconId, String title, String description, String[] permissions, int requestCode) {
        super(iconId, title, description);
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parent's fields come first, then this page's own, in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.permissions);
        dest.writeInt(this.requestCode);
        dest.writeByte(this.granted ? (byte) 1 : (byte) 0);
    }

    protected Permission(Parcel in) {
        super(in);
        this.permissions = in.createStringArray();
        this.requestCode = in.readInt();
        this.granted = in.readByte() != 0;
    }

    /**
     * Needed so a Permission comes back out of a Parcel as Permission rather than as the parent
     * type.
     */
    public static final Parcelable.Creator<Permission> CREATOR = new Parcelable.Creator<Permission>() {
        @Override
        public Permission createFromParcel(Parcel source) {
            return new Permission(source);
        }

        @Override
        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}
