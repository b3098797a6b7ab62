/*
 * Holds the object under "totals" in TableData's JSON: earnings, booking count, referral and
 * rating figures. Every value is typed as a String, so callers parse any number themselves.
 */
package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Totals {

    @SerializedName("earnings") @Expose private String earnings;
    @SerializedName("booking_no") @Expose private String bookingNo;
    @SerializedName("ref_customers_no") @Expose private String refCustomersNo;
    @SerializedName("ref_earnings") @Expose private String refEarnings;
    @SerializedName("poll_rating") @Expose private String pollRating;
    /**
     * "pref_customers_no" and "ref_customers_no" differ by one letter but are separate keys, so
     * mixing them up reads the wrong count.
     */
    @SerializedName("pref_customers_no") @Expose private String prefCustomersNo;

    public String getEarnings() {
        return earnings;
    }

    public String getBookingNo() {
        return bookingNo;
    }

    public String getRefCustomersNo() {
        return refCustomersNo;
    }

    public String getRefEarnings() {
        return refEarnings;
    }

    public String getPollRating() {
        return pollRating;
    }

    public String getPrefCustomersNo() {
        return prefCustomersNo;
    }
}
