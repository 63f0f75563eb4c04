package com.taltalin.lzeezamoduleflux.core.models;

/**
 * User gender; the values are the positions of the sign-up gender spinner.
 */
public class Gender {

    public static final Gender UNKNOWN = new Gender(0);
    public static final Gender Male = new Gender(1);
    public static final Gender Female = new Gender(2);

    private int mType = 0;

    private Gender(int type) {
        this.mType = type;
    }

    /**
     * @return the matching gender, or UNKNOWN for any other value.
     */
    public static Gender fromInt(int type) {
        return Male.getType() == type ? Male :
                Female.getType() == type ? Female : UNKNOWN;
    }

    public int getType() {
        return mType;
    }
}
