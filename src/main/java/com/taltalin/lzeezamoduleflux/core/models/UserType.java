package com.taltalin.lzeezamoduleflux.core.models;

/**
 * How the user signs in: with an app account or through a social network.
 */
public class UserType {

    public static final UserType APP = new UserType(1);
    public static final UserType FACEBOOK = new UserType(2);
    public static final UserType TWITTER = new UserType(3);

    private int mType = 0;

    private UserType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }
}
