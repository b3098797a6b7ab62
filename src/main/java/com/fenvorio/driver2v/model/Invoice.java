/*
 * A plain mutable holder for one invoice row: five text fields, each with a getter and setter,
 * with no checks, so any value including null is stored as given.
 */
package com.fenvorio.driver2v.model;

/**
 * One invoice row as the list shows it; every value is text.
 */
public class Invoice {

    private String number;
    private String date;
    private String orders;
    private String costs;
    /**
     * Stored exactly as set; nothing here joins it with a host to form a full address.
     */
    private String pdf;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public String getCosts() {
        return costs;
    }

    public void setCosts(String costs) {
        this.costs = costs;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }
}
