/*
 * Shows a spinner of ping-time choices and remembers which one the user picked. Labels are built
 * from Constants.Settings.spinnerList with " milliseconds" appended. The chosen position is
 * written under ping_time_position and read back to preselect the spinner when the view is
 * created.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

public class FragmentSettings extends Fragment {

    private static final String TAG = "Fragment_Settings";
    private SharedPreferences sharedPref;

    @BindView(R.id.spinnerPingTime)
    Spinner spinnerPingTime;

    String[] spinnerList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_settings, container, false);

        ButterKnife.bind(this, v);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        // One label per entry; for example, an entry of 250 becomes "250 milliseconds".
        spinnerList = new String[Constants.Settings.spinnerList.length];

        for (int i = 0; i < spinnerList.length; i++) {
            spinnerList[i] = Constants.Settings.spinnerList[i] + " milliseconds";
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPingTime.setAdapter(spinnerAdapter);

        // Stores the list position, not the milliseconds value, so reordering
        // Constants.Settings.spinnerList changes what a saved position means. With nothing saved,
        // the first entry is selected.
        int position = sharedPref.getInt("ping_time_position", 0);
        spinnerPingTime.setSelection(position);

        spinnerPingTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Committed synchronously on each selection, so the choice is on disk before the
                // user leaves the screen.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("ping_time_position", i);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
