/*
 * Holds a reply parsed by Gson with a success flag, an error text and a list of country code
 * strings. A key absent from the JSON leaves its field null.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CountryCodeData {

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;
    @SerializedName("country_codes") @Expose private List<String> countryCodes = null;

    public String getError() {
        return error;
    }

    public List<String> getCountryCodes() {
        return countryCodes;
    }

    public Boolean getSuccess() {
        return success;
    }
}
