package com.jalrevex.profusionio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Start screen that offers connect and set-up. It goes straight to connecting when the stored
 * signed_in flag is true.
 */
public class FragmentMain extends Fragment {

    private SharedPreferences sharedPref;
    private static final String TAG = "Main_Fragment";

    private TextView textScanResult;
    private Button btnConnect;
    private Button btnSetUp;

    public FragmentMain() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        getActivity().setTitle("ProFusion");

        btnConnect = (Button) view.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                connect();
            }
        });

        btnSetUp = (Button) view.findViewById(R.id.btnSetUp);
        btnSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FragmentMainSetup needs Setup as its host. Setup starts a new Intro when Back
                // leaves it, so this one finishes.
                startActivity(new Intent(getActivity(), Setup.class));
                getActivity().finish();
            }
        });

        // Runs while this view is still being created, so a signed-in user goes straight to the
        // connect screen.
        if (sharedPref.getBoolean("signed_in", false) == true) {
            connect();
        }

        return view;
    }

    /**
     * Opens ConnectExisting, the host of the screen that finds the devices already on the network.
     */
    private void connect() {

        startActivity(new Intent(getActivity(), ConnectExisting.class));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }



}
