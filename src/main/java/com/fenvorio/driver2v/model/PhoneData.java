package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson result of sending a referral by SMS; success is null when the key is absent.
 */
public class PhoneData {

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;

    /**
     * A null return means the key was missing, and unboxing it directly throws
     * NullPointerException.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
