/*
 * Shows the profile layout with an empty title and a back arrow whose click goes through the
 * activity's back handling.
 */
package com.fenvorio.driver2v.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvorio.driver2v.R;

public class MyProfileFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        initActionBar(view);
        return view;
    }

    private void initActionBar(View view) {
        ((TextView) view.findViewById(R.id.title)).setText("");
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.btnLeft);
        // The arrow icon is set in code on the shared btnLeft button, which leaves through back
        // handling instead of opening a menu.
        btnLeft.setImageResource(R.drawable.ic_arrow_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
}
