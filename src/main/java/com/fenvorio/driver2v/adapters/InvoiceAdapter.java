/*
 * Shows invoices in a RecyclerView, each row giving number, date, orders and costs from an
 * Invoice. onCreateViewHolder inflates invoice_item and its ViewHolder looks up the four TextViews
 * once, and onBindViewHolder fills them for each position. The list is held by reference as passed
 * in.
 */
package com.fenvorio.driver2v.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.model.Invoice;

import java.util.ArrayList;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

  private ArrayList<Invoice> arrayList;

  public InvoiceAdapter(ArrayList<Invoice> arrayList) {
    this.arrayList = arrayList;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflating with the parent but without attaching lets the RecyclerView apply the layout
    // params and add the row itself.
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.invoice_item, parent, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // Each getter's value is passed straight to setText for its field.
    holder.number.setText(arrayList.get(position) .getNumber());
    holder.date.setText(arrayList.get(position) .getDate());
    holder.orders.setText(arrayList.get(position) .getOrders());
    holder.costs.setText(arrayList.get(position) .getCosts());

  }

  @Override
  public int getItemCount() {
    // The row count follows the list's current size.
    return arrayList.size();
  }

  /**
   * Caches the four label views so binding a recycled row needs no further lookups.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    private TextView number;
    private TextView date;
    private TextView orders;
    private TextView costs;

    public ViewHolder(View view) {
      super(view);
      number = (TextView) view.findViewById(R.id.invoice_number);
      date = (TextView) view.findViewById(R.id.invoice_date);
      orders = (TextView) view.findViewById(R.id.orders);
      costs = (TextView) view.findViewById(R.id.costs);
    }

  }

}
