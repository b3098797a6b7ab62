/*
 * Holds a user's names and two profile image links read by Gson. The JSON keys match
 * ProfileData's, but the surname getter here is getLastName, not getSecondName.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserData {
    @SerializedName("profileimg_thumb") @Expose private String profileimgThumb;
    @SerializedName("profileimg") @Expose private String profileimg;
    @SerializedName("first_name") @Expose private String firstName;
    @SerializedName("last_name") @Expose private String lastName;

    public String getProfileimgThumb() {
        return profileimgThumb;
    }

    public String getProfileimg() {
        return profileimg;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
