/*
 * Final set-up screen for a Pandora-type device. It takes the device's address from its arguments
 * and shows it. A tap on the button stores the flag "isPandoraActivationProcess", ends Setup
 * through finishSetup and then opens PandoraWebViewActivity on that address. Each time it resumes,
 * it tells Setup that it is step 4.
 */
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
 * Last set-up step for a Pandora-type device: it shows the address the device got on the network
 * and opens the device's page there, where Pandora is activated. The host must be Setup.
 */
public class FragmentPandora extends Fragment {

    private SharedPreferences sharedPref;

    String profusionIPConnected = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pandora, container, false);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        // The arguments must carry "profusionIPConnected". With no arguments, getArguments() is
        // null and this line throws; with a missing key the address is null and shows as "null" in
        // the text.
        profusionIPConnected = getArguments().getString("profusionIPConnected");

        TextView textPandoraInfo = (TextView) view.findViewById(R.id.textPandoraInfo);
        textPandoraInfo.setText("Your ProFusion is on your network at " + profusionIPConnected
                + ". Open its page to activate Pandora.");

        Button btnPandoraActivate = (Button) view.findViewById(R.id.btnPandoraActivate);
        btnPandoraActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() stores the flag synchronously, so it is saved before finishSetup runs
                // and the web page starts.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("isPandoraActivationProcess", true);
                editor.commit();

                ((Setup) getActivity()).finishSetup();

                Intent intent = new Intent(getActivity(), PandoraWebViewActivity.class);
                intent.putExtra("profusionIP", profusionIPConnected);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        ((Setup) getActivity()).setFragmentPosition(4);
        super.onResume();
    }
}
