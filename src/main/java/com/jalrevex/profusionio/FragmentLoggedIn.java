package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentLoggedIn extends Fragment {

    private SharedPreferences sharedPref;
    private static final String TAG = "LoggedIn_Fragment";


    private String profusionIP = "";

    public FragmentLoggedIn() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_logged_in, container, false);

        // The file name comes from the prefLibrary string, which the other screens use as well.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        getActivity().setTitle("Profusion");
        // Falls back to an empty string when no address has been stored.
        profusionIP = sharedPref.getString("profusionIP", "");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }



}
