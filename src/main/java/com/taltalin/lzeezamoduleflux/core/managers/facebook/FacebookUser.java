/*
 * Holds five Facebook profile values as plain strings, each with a getter and setter that do no
 * checks, so any field stays null until it is set.
 */
package com.taltalin.lzeezamoduleflux.core.managers.facebook;

/**
 * The Facebook profile fields used to sign in.
 */
public class FacebookUser {

    private String id;
    private String name;
    private String email;
    private String profilePicturePath;
    /**
     * Kept as text, while User keeps gender as an int spinner position, so it cannot be assigned
     * there as it stands.
     */
    private String gender;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfilePicturePath() {
        return profilePicturePath;
    }

    public void setProfilePicturePath(String profilePicturePath) {
        this.profilePicturePath = profilePicturePath;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
