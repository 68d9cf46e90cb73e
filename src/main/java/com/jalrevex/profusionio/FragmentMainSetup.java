/*
 * Builds the first setup screen inside a Setup activity: it sets fonts on its texts, lets the user
 * call support and leads on to the wireless connect screen. Each click handler and onResume cast
 * the host activity to Setup, so this fragment throws a ClassCastException in any other activity.
 * The connect button tells Setup to start connecting, swaps this screen for
 * FragmentWirelessConnect in the container and records a tracking event, while onResume reports
 * position 0 to Setup.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentMainSetup extends Fragment {

    private SharedPreferences sharedPref;
    private static final String TAG = "Main_SetUp_Fragment";

    private Button btnProfusionConnect;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textViewNum1;
    private TextView textViewNum2;
    private TextView textViewNum1Desc;
    private TextView textViewNum2Desc;
    private TextView textViewCallSupport;
    private TextView textViewBackArrow;

    public FragmentMainSetup() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_setup, container, false);

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        // Both fonts are read from assets again each time the view is created.
        Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-Light.otf");
        Typeface typefaceFontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FontAwesome.otf");

        textView1 = (TextView) view.findViewById(R.id.textView1);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        textView3 = (TextView) view.findViewById(R.id.textView3);
        textViewNum1 = (TextView) view.findViewById(R.id.textViewNum1);
        textViewNum2 = (TextView) view.findViewById(R.id.textViewNum2);
        textViewNum1Desc = (TextView) view.findViewById(R.id.textViewNum1Desc);
        textViewNum2Desc = (TextView) view.findViewById(R.id.textViewNum2Desc);
        textViewCallSupport = (TextView) view.findViewById(R.id.textViewCallSupport);
        textViewBackArrow = (TextView) view.findViewById(R.id.textViewBackArrow);

        textView1.setTypeface(typefaceLight);
        textView2.setTypeface(typefaceLight);
        textView3.setTypeface(typefaceLight);
        textViewNum1.setTypeface(typefaceLight);
        textViewNum2.setTypeface(typefaceLight);
        textViewNum1Desc.setTypeface(typefaceLight);
        textViewNum2Desc.setTypeface(typefaceLight);
        textViewCallSupport.setTypeface(typefaceLight);
        // The back arrow alone takes the FontAwesome face, so its text is drawn from that font's
        // glyphs; every other text here uses the light face.
        textViewBackArrow.setTypeface(typefaceFontAwesome);

        // Support calls go through the host Setup activity, which FragmentNetworkSettings calls in
        // the same way.
        textViewCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((Setup) getActivity()).callSupport();
            }
        });

        getActivity().setTitle("ProFusion - Set Up");

        btnProfusionConnect = (Button) view.findViewById(R.id.btnProfusionConnect);
        btnProfusionConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((Setup) getActivity()).startConnect();


                // Runs after Setup.startConnect. The replace removes this fragment from
                // R.id.container without a back-stack entry, so Back does not return here through
                // the fragment manager, and the new fragment gets no arguments.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, Fragment.instantiate(getActivity(), FragmentWirelessConnect.class.getName()), "profusionconnect").commit();

                AppManager.getContext().trackEvent("Click", "Device Selected", "FragmentMainSetup");
            }


        });

        // Light font for the label, FontAwesome for the trailing arrow
        SpannableStringBuilder ssb = new SpannableStringBuilder("Continue Setup >");
        // Over "Continue Setup >" (16 chars) the first span covers 0 to 14, the label, and the
        // second covers 14 to 16, the space and the '>'. EXCLUSIVE_INCLUSIVE lets text added at a
        // span's end take that span's font.
        ssb.setSpan(new CustomTypefaceSpan("", typefaceLight), 0, "Continue Setup".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", typefaceFontAwesome), "Continue Setup".length(), "Continue Setup".length() + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnProfusionConnect.setText(ssb);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {

        ((Setup) getActivity()).setFragmentPosition(0);
        // The position is set before super.onResume, so Setup records this as screen 0 as the
        // fragment becomes active.
        super.onResume();
    }

}
