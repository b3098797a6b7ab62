package com.fenvorio.driver2v.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson response of the invoices call; invoices is null when the reply has no "invoices" key.
 */
public class InvoiceData {

    @SerializedName("success") @Expose private Boolean success;
    @SerializedName("error") @Expose private String error;
    /**
     * Callers must check for null before iterating, because nothing here replaces a missing list
     * with an empty one.
     */
    @SerializedName("invoices") @Expose private List<InvoiceParams> invoices = null;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public List<InvoiceParams> getInvoices() {
        return invoices;
    }
}
