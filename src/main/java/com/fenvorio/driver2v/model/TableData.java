/*
 * Wraps a reply holding a success flag, an error, a code string and two nested figure sets parsed
 * into Totals and TotalsBest.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.SerializedName;

public class TableData {

    @SerializedName("success") private Boolean success;
    @SerializedName("error") private String error;
    @SerializedName("ref_code") private String code;
    @SerializedName("totals") private Totals totals;
    @SerializedName("totals_best") private TotalsBest totalsBest;

    public Totals getTotals() {
        return totals;
    }

    public TotalsBest getTotalsBest() {
        return totalsBest;
    }

    public String getCode() {
        return code;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
