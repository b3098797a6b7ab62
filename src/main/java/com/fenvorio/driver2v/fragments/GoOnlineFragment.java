/*
 * A form where the user picks availability modes (pre-booking and/or on-demand), a car, an
 * until-time and an address, then sends a go-online request. Choosing the time chains two dialogs:
 * onDateSet stores the date part in `date` and opens the time picker, and onTimeSet appends HH:mm,
 * shows the text and parses it into `time`. The address comes from the Places autocomplete
 * activity, whose result in onActivityResult fills the address field and lng/lat. On an OK reply
 * the status text, time and modes are written into AppManager and saved, the listener is told, and
 * the screen closes through back handling.
 */
package com.fenvorio.driver2v.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;
import com.fenvorio.driver2v.helpers.JsonParser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoOnlineFragment extends Fragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Both TextViews act as checkboxes through their selected state, and checkBoxClicked keeps at
     * least one of them selected.
     */
    private TextView preBookAvailableBtn, onDemandAvailableBtn;
    private ImageButton closeBtn;
    private EditText chooseTimeBtn, addressTxt;
    private Spinner carSpinner;
    private Button goOnlineBtn;
    /**
     * Matched in onActivityResult to recognise the autocomplete result among other activity
     * results.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Kept as strings and stay empty until a place is picked; they are sent to goOnline as they
     * are.
     */
    private String lng = "", lat = "";
    /**
     * Holds "dd/MM/yyyy" after onDateSet, then "dd/MM/yyyy HH:mm" after onTimeSet.
     */
    private String date = "";
    /**
     * Starts as the moment the fragment is created and changes only when the chosen text parses;
     * stored as AppManager.onlineDate on success.
     */
    private Date time = new Date();
    /**
     * Optional; when null, success shows only as the screen closing.
     */
    private GoOnlineListener listener;
    public void setOnGoOnlineListener(GoOnlineListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go_online, container, false);
        initViews(view);
        initListeners();

        // Pre-booking starts selected so one mode is on from the start, the same rule
        // checkBoxClicked keeps afterwards.
        preBookAvailableBtn.setSelected(true);

        return view;
    }

    private void initListeners() {
        preBookAvailableBtn.setOnClickListener(checkBoxClicked);
        onDemandAvailableBtn.setOnClickListener(checkBoxClicked);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing uses the activity's back handling, the same way the form is left after a
                // successful reply.
                getActivity().onBackPressed();
            }
        });

        chooseTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog opens on today's date; picking a date calls onDateSet, which
                // opens the time dialog in turn.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        GoOnlineFragment.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dpd.setAccentColor(getResources().getColor(R.color.mdtp_accent_color_dark));
                dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");

            }
        });

        addressTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Full-screen Places search; its result comes back to onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(getActivity());
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                    Toast.makeText(getActivity(), "Update Google Play services to choose an address", Toast.LENGTH_SHORT).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(getActivity(), "Google Play services are needed to choose an address", Toast.LENGTH_SHORT).show();
                }

            }
        });

        goOnlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time and address are required only when on-demand is selected; pre-booking alone
                // goes through with empty strings and empty coordinates.
                if (onDemandAvailableBtn.isSelected()){
                    if (chooseTimeBtn.getText().length() == 0){
                        Toast.makeText(getActivity(), "Choose time", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (addressTxt.getText().length() == 0){
                        Toast.makeText(getActivity(), "Choose address", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The spinner lists cars in the order of this same "cars" array (built in
                // initViews), so the selected position indexes the array directly.
                JSONArray carsArray = JsonParser.getArray(AppManager.getInstance().userData, "cars");
                JSONObject carObject = JsonParser.getObject(carsArray, carSpinner.getSelectedItemPosition());
                String carId = JsonParser.getString(carObject, "id");
                // The flag is the on-demand toggle, also when pre-booking is selected beside it.
                AppHttpClient.getInstance().showProgress(getActivity()).goOnline(carId, onDemandAvailableBtn.isSelected(), chooseTimeBtn.getText().toString(), addressTxt.getText().toString(), lng, lat, new AppHttpClient.Callback() {
                    @Override
                    public void onCompleted(int responseCode, String content) {
                        // A reply for a form already closed is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // Success is decided by the reply body containing "OK" anywhere;
                        // responseCode is not checked.
                        if (content.contains("OK")){
                            String onlineStatusText;
                            // Pre-booking alone gets a fixed text; with on-demand the text holds
                            // the until-time as HH:mm followed by the address, e.g. a time of
                            // 18:30 puts "18:30" into the formatted string and then the address.
                            if (!onDemandAvailableBtn.isSelected()){
                                onlineStatusText = getString(R.string.txt_prebookings);
                            } else {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                onlineStatusText = String.format(getString(R.string.txt_on_demand_until_txt), dateFormat.format(time)) + " " + addressTxt.getText();
                            }
                            // The new state is stored and saved before the listener runs, so a
                            // listener that reads AppManager sees it.
                            AppManager.getInstance().isOffline = false;
                            AppManager.getInstance().onlineDate = time;
                            AppManager.getInstance().onlineText = onlineStatusText;
                            AppManager.getInstance().isPreBookingsSelected = preBookAvailableBtn.isSelected();
                            AppManager.getInstance().save();


                            if (listener != null){
                                listener.onResponse(true);
                            }
                            // Only OK replies close the form; on any other reply it stays open
                            // with the entered values for another try.
                            getActivity().onBackPressed();
                        } else {
                            Toast.makeText(getActivity(), "Something went wrong, please try again or resign in", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void initViews(View view) {
        closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
        preBookAvailableBtn = (TextView) view.findViewById(R.id.preBookAvailableBtn);
        onDemandAvailableBtn = (TextView) view.findViewById(R.id.onDemandAvailableBtn);
        chooseTimeBtn = (EditText) view.findViewById(R.id.chooseTimeBtn);
        addressTxt = (EditText) view.findViewById(R.id.addressTxt);
        carSpinner = (Spinner) view.findViewById(R.id.carSpinner);
        // Entry i is "etitle title" of car i; the order must match the "cars" array because
        // goOnline maps the spinner position back to it.
        final List<String> carTypes = new ArrayList<>();

        JSONArray carsArray = JsonParser.getArray(AppManager.getInstance().userData, "cars");
        for (int i = 0; i < carsArray.length(); i++) {
            JSONObject myCar = JsonParser.getObject(carsArray, i);
            carTypes.add(JsonParser.getString(myCar, "etitle") + " " + JsonParser.getString(myCar, "title"));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_car, carTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carSpinner.setAdapter(dataAdapter);


        goOnlineBtn = (Button) view.findViewById(R.id.goOnlineBtn);
    }

    /**
     * Shared handler for both mode toggles: it flips the tapped one, and if that leaves both off
     * it turns pre-booking back on. For example, with only on-demand selected, tapping it ends
     * with only pre-booking selected.
     */
    View.OnClickListener checkBoxClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            if (!preBookAvailableBtn.isSelected() && !onDemandAvailableBtn.isSelected()){
                preBookAvailableBtn.setSelected(true);
            }
        }
    };


    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Relies on onDateSet having set `date` first; picking 9:07 appends " 09:07", giving
        // "dd/MM/yyyy 09:07".
        date = date + " " + String.format("%02d:%02d", hourOfDay, minute);
        chooseTimeBtn.setText(date);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // If parsing fails, `time` keeps its earlier value while the field already shows the new
        // text.
        try {
            time = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        time = cal.getTime();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1; day 5 with month index 2 gives "05/03/"
        // followed by the year.
        date = String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year);
        Calendar calendar = Calendar.getInstance();
        // Opens at the current hour and minute in 24-hour mode (true); its result arrives in
        // onTimeSet.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        tpd.setAccentColor(getResources().getColor(R.color.mdtp_accent_color_dark));
        tpd.show(getActivity().getFragmentManager(), "TimePickerDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes only reach super.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // A cancelled search matches neither branch, so the earlier address and coordinates
            // remain.
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                addressTxt.setText(place.getAddress());
                // Coordinates are turned into decimal strings by concatenation with "".
                lng = "" + place.getLatLng().longitude;
                lat = "" + place.getLatLng().latitude;
                Log.i("Rub", "Place: " + place.getName());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(getActivity(), data);
                Log.i("Rub", status.getStatusMessage());

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Receives the form's outcome; in this class onResponse is only called with true, after a
     * successful reply.
     */
    public interface GoOnlineListener{
        void onResponse(boolean success);
    }
}
