/*
 * Shows the fragment_settings_place_holder layout and loads the shared preference file; it keeps
 * no other state and has no other behaviour.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

public class FragmentSettingsPlaceHolder extends Fragment {

    private static final String TAG = "Fragment_Settings_Place_Holder";
    private SharedPreferences sharedPref;

    /**
     * Inflated with attach set to false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_settings_place_holder, container, false);

        ButterKnife.bind(this, v);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
