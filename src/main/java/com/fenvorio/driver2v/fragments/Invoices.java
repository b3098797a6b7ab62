/*
 * Fetches the invoice list through a Retrofit call and shows it in a RecyclerView, where tapping a
 * row opens that invoice's PDF by URL. The layout is inflated once in onCreate and reused, and
 * onCreateView detaches it from any old parent before returning it. getInvoices shows a progress
 * dialog that each reply path dismisses: list() on success, the error branch (which also logs out
 * on "Access Denied"), and onFailure. getArray copies the server's InvoiceParams into Invoice
 * items for the adapter.
 */
package com.fenvorio.driver2v.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvorio.driver2v.InputData;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.adapters.InvoiceAdapter;
import com.fenvorio.driver2v.adapters.RecyclerItemClickListener;
import com.fenvorio.driver2v.dialog.MaterialProgressDialog;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.SingletonRest;
import com.fenvorio.driver2v.model.Invoice;
import com.fenvorio.driver2v.model.InvoiceData;
import com.fenvorio.driver2v.model.InvoiceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Invoices extends Fragment {

    private static final String TEST_URL = "http://test-host.example:88";
    /**
     * Joined with each invoice's pdf path to form the URL opened on tap, as HOST_URL + getPdf().
     */
    public static final String HOST_URL = "https://host.example/";
    private String invoiceUrl;
    private RecyclerView recyclerView;
    private View view;
    private List<InvoiceParams> listInvoices;
    private Map<String, String> inputMap;
    private InputData inputData;
    private MaterialProgressDialog progressDialog;
    private InvoiceAdapter invoiceAdapter;
    /**
     * Kept so list() can remove the previous touch listener before adding a new one.
     */
    private RecyclerItemClickListener itemClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once without a parent and reused each time the fragment's view is recreated.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_invoices, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inputData = new InputData();
        progressDialog = MaterialProgressDialog.getProgressDialog(getActivity());
        // The request starts before init sets recyclerView; Retrofit delivers the callback later
        // on the main thread, after onCreateView has returned and the field is set.
        getInvoices();

        // A reused view may still sit in its old container, and Android throws
        // IllegalStateException when a child that already has a parent is added again, so it is
        // detached first.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        initActionBar(view);
        init(view);


        return view;
    }

    private void init(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.invoices_recycler);
    }

    private void getInvoices() {
        progressDialog.show();
        inputMap = inputData.data();
        Call<InvoiceData> getInvoices = SingletonRest.getInstance().setInvoices(inputMap);
        getInvoices.enqueue(new Callback<InvoiceData>() {
            @Override
            public void onResponse(Call<InvoiceData> call, Response<InvoiceData> response) {
                // A screen already left, or a reply without a parsed body (a non-2xx status), only
                // hides the progress dialog. Otherwise the success flag decides between the list
                // and the error path.
                if (!isAdded() || response.body() == null) {
                    progressDialog.dismiss();
                    return;
                }
                if (response.body().getSuccess()) {
                    listInvoices = response.body().getInvoices();
                    list();
                } else {
                    // Only the exact error text "Access Denied" logs the user out; every error
                    // text is shown as a toast.
                    if (response.body().getError().equals("Access Denied")){
                        AppManager.getInstance().logOut(getActivity());
                    }
                    Toast.makeText(getActivity(), response.body().getError(), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<InvoiceData> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds a new layout manager and adapter on each call, then dismisses the progress dialog
     * that getInvoices opened.
     */
    private void list() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        final ArrayList<Invoice> arrayList = getArray();
        invoiceAdapter = new InvoiceAdapter(arrayList);
        recyclerView.setAdapter(invoiceAdapter);

        // Each call replaces the earlier touch listener. Positions index the arrayList captured here.
        recyclerView.removeOnItemTouchListener(itemClickListener);
        recyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplication(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes arrayList, so the opened URL belongs to the row tapped; the
                // URL is kept in invoiceUrl.
                invoiceUrl = HOST_URL + arrayList.get(position).getPdf();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(invoiceUrl));
                Log.d("XXX", invoiceUrl);
                startActivity(i);
            }
        }));
        progressDialog.dismiss();
    }

    private void initActionBar(View view) {
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.invoices));
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.btnLeft);
        btnLeft.setImageResource(R.drawable.ic_arrow_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Needs listInvoices from a successful reply; keeps the server order and maps invno to number,
     * idate to date and amount to costs.
     */
    private ArrayList<Invoice> getArray() {
        ArrayList<Invoice> invoicesArray = new ArrayList<Invoice>();
        for (int i = 0; i < listInvoices.size(); i++) {
            Invoice invoice = new Invoice();
            invoice.setNumber(listInvoices.get(i).getInvno());
            invoice.setDate(listInvoices.get(i).getIdate());
            invoice.setOrders(listInvoices.get(i).getOrders());
            invoice.setCosts(listInvoices.get(i).getAmount());
            invoice.setPdf(listInvoices.get(i).getPdf());
            invoicesArray.add(invoice);
        }
        return invoicesArray;
    }
}
