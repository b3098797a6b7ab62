package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One invoice as the server sends it; every value is a String, pdf a path under the invoice host.
 */
public class InvoiceParams {

    @SerializedName("invno") @Expose private String invno;
    @SerializedName("idate") @Expose private String idate;
    @SerializedName("orders") @Expose private String orders;
    @SerializedName("amount") @Expose private String amount;
    @SerializedName("pdf") @Expose private String pdf;

    public String getInvno() {
        return invno;
    }

    public String getIdate() {
        return idate;
    }

    public String getOrders() {
        return orders;
    }

    /**
     * Amount arrives as a String, so any arithmetic needs the caller to parse it.
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Only the path is stored, so the invoice host must be prefixed before the PDF can be opened.
     */
    public String getPdf() {
        return pdf;
    }
}
