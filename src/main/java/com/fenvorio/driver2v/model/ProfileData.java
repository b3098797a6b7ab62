/*
 * Carries a user's profile values as Gson reads them from JSON. There are no setters, so every
 * value comes from deserialization, and any key missing from the reply leaves its getter returning
 * null.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson profile response. Field names differ from JSON keys (firstName is "first_name", secondName
 * is "last_name"), so renaming a field keeps the mapping but renaming a key string breaks it.
 */
public class ProfileData {

    /**
     * The dialing code arrives under its own key, apart from the number under "mobile", so callers
     * join the two themselves.
     */
    @SerializedName("mobile_country_code") @Expose private String mobileCode;
    /**
     * Thumbnail and full image come from different keys ("profileimg_thumb" here, "profileimg" for
     * imageUrl) and are never derived from each other.
     */
    @SerializedName("profileimg_thumb") @Expose private String smallImage;
    @SerializedName("first_name") @Expose private String firstName;
    @SerializedName("last_name") @Expose private String secondName;
    @SerializedName("email") @Expose private String email;
    @SerializedName("mobile") @Expose private String phoneNumber;
    @SerializedName("street") @Expose private String street;
    @SerializedName("suburb") @Expose private String suburb;
    @SerializedName("postcode") @Expose private String postCode;
    @SerializedName("licence") @Expose private String licence;
    /**
     * Gson matches keys by exact case, so the reply must spell this key in upper case.
     */
    @SerializedName("ABN") @Expose private String ABN;
    @SerializedName("profileimg") @Expose private String imageUrl;
    /**
     * The street number has its own key, apart from the street name, so a full address needs both
     * fields.
     */
    @SerializedName("street_no") @Expose private String streetNumber;

    public String getMobileCode() {
        return mobileCode;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getLicence() {
        return licence;
    }

    public String getABN() {
        return ABN;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
