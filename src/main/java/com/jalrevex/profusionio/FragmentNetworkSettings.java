/*
 * Offers a choice between wireless and wired setup for a device whose IP arrives in the fragment's
 * arguments under "profusionIP". It must run inside a Setup activity, which it casts to for
 * starting Wi-Fi, calling support and recording position 3 on resume. Each setup button logs
 * through Utils, then replaces this screen in R.id.container with FragmentWifi or
 * FragmentWiredSettings, handing on the same arguments Bundle it received.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import custom.mamager.Utils;

public class FragmentNetworkSettings extends Fragment {

    private SharedPreferences sharedPref;
    private static final String TAG = "NetworkSetting_Fragment";

    private Button btnBluetoothConnect;
    private Button btnWiredConnect;
    private Button btnWirelessConnect;

    String profusionIP = "";

    TextView textView1;
    TextView textViewMessage;
    TextView textViewCallSupport;

    public FragmentNetworkSettings() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_settings, container, false);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        ((Setup) getActivity()).startWifi();

        Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-Light.otf");

        // The fragment must be created with arguments; with none, args is null and reading
        // profusionIP throws a NullPointerException. args is final so the click listeners below
        // can capture it.
        final Bundle args = getArguments();
        profusionIP = args.getString("profusionIP");

        textView1 = (TextView) view.findViewById(R.id.textView1);
        textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        textViewCallSupport = (TextView) view.findViewById(R.id.textViewCallSupport);

        textView1.setTypeface(typefaceLight);
        textViewMessage.setTypeface(typefaceLight);
        textViewCallSupport.setTypeface(typefaceLight);

        textViewCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((Setup) getActivity()).callSupport();
            }
        });

        btnWirelessConnect = (Button) view.findViewById(R.id.btnWirelessConnect);
        btnWirelessConnect.setTypeface(typefaceLight);
        btnWirelessConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.wifiSetUp(AppManager.getMixPanelInstance(),"WifiSetUpButtonClicked");

                // Replaces this screen without a back-stack entry; FragmentWifi receives the very
                // Bundle this fragment got, so it sees the same profusionIP.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                FragmentWifi myFrag = (FragmentWifi) Fragment.instantiate(getActivity(), FragmentWifi.class.getName());
                myFrag.setArguments(args);
                transaction.replace(R.id.container, myFrag, "setup_wifi").commit();
            }
        });

        btnWiredConnect = (Button) view.findViewById(R.id.btnWiredConnect);
        btnWiredConnect.setTypeface(typefaceLight);
        btnWiredConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.wiredSetUp(AppManager.getMixPanelInstance(),"WiredSetUpClicked");

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                FragmentWiredSettings myFrag = (FragmentWiredSettings) Fragment.instantiate(getActivity(), FragmentWiredSettings.class.getName());
                myFrag.setArguments(args);
                transaction.replace(R.id.container, myFrag, "setup_wired_settings").commit();
                // Only the wired path sends this extra trackEvent, which runs after the commit has
                // been scheduled.
                AppManager.getContext().trackEvent("Click", "WiredSetupClicked", "FragmentNetworkSettings");
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }

    @Override
    public void onResume() {

        ((Setup) getActivity()).setFragmentPosition(3);
        // Reports screen 3 to Setup before super.onResume, the same way FragmentMainSetup reports
        // 0.
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

}
