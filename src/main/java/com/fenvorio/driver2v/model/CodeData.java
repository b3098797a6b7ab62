/*
 * Holds a reply that Gson parses into success, error and the referral code, each read-only and
 * null when its JSON key is missing.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson response holding the driver's referral code.
 */
public class CodeData {

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;
    /**
     * Read from the ref_code key.
     */
    @SerializedName("ref_code") @Expose private String code;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public String getCode() {
        return code;
    }
}
