package com.taltalin.lzeezamoduleflux.core.models;

import android.util.Log;

import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user, stored as a Sugar ORM row.
 */
public class User extends SugarRecord {

    private static final String TAG = User.class.getName();

    private String userId;
    private String username;
    private String password;
    private String email;
    private String mobileNumber;
    private String socialMediaId;
    private String profilePictureUrl;
    private int gender;
    private long dateOfBirth;
    private int userType;

    public User() {
    }

    /**
     * An app (not social) user with the given credentials.
     */
    public User(String username, String password) {
        this.username = username;
        this.password = password;
        this.userType = UserType.APP.getType();
    }

    /**
     * Builds the user from the first element of the login reply array. The reply has no password.
     *
     * @return the user, or null when the reply can't be read.
     */
    public static User fromJson(String json) {
        User user = null;
        try {
            JSONObject object = new JSONArray(json).getJSONObject(0);
            user = new User();
            user.setUserId(object.getString("user_id"));
            user.setUsername(object.optString("username", null));
            user.setEmail(object.optString("email", null));
            user.setMobileNumber(object.optString("mobile_no", null));
            user.setSocialMediaId(object.optString("social_media_id", null));
            user.setProfilePictureUrl(object.optString("profile_picture", null));
            // Unknown values fall back to UNKNOWN, so the value is always a spinner position.
            user.setGender(Gender.fromInt(object.optInt("gender")).getType());
            user.setDateOfBirth(object.optLong("birthDate"));
            user.setUserType(object.optInt("user_type"));
        } catch (Exception e) {
            Log.e(TAG, "fromJson() Error = " + e.getMessage());
            user = null;
        }
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getSocialMediaId() {
        return socialMediaId;
    }

    public void setSocialMediaId(String socialMediaId) {
        this.socialMediaId = socialMediaId;
    }

    /**
     * @return a URL or a file path on the device.
     */
    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * @return the birth date in milliseconds, 0 when unset.
     */
    public long getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
