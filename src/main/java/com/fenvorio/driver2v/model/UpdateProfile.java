package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson result of a profile update; getSuccess returns null, not false, when the key is absent.
 */
public class UpdateProfile {
    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
