/*
 * Reads the success flag and error text that Gson parses from a profile image reply.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileImageData {

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
