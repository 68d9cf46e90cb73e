/*
 * Shows a list of messages from TestData in a ListView through CustomAdapterMessages, which also
 * receives this fragment.
 */
package com.jalrevex.profusionio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class FragmentMessages extends Fragment{

    private CustomAdapterMessages adapter;

    //Define Views to be controlled
    @BindView(R.id.listViewMessages)
    ListView listViewProfile;
    @BindView(R.id.textView1)
    TextView textView1;

    public ArrayList<ListModelMessages> listArray = new ArrayList<ListModelMessages>();

    public FragmentMessages() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // Fills the @BindView fields from the inflated view; listViewProfile is null until this
        // runs, so it must come before setAdapter.
        ButterKnife.bind(this, view);

        // A fresh list is built each time the view is created, replacing the empty one made when
        // the fragment was constructed.
        listArray = TestData.createMessages();

        adapter = new CustomAdapterMessages(getActivity(), listArray, this);

        listViewProfile.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
