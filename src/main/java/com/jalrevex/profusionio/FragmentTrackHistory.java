/*
 * Builds the track history screen. It inflates the layout, binds the list view and fills the list
 * through CustomAdapterTrackHistory with the three TestData tracks; this fragment also goes to the
 * adapter.
 */
package com.jalrevex.profusionio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

/**
 * Shows the track history, filled from TestData rather than from a device.
 */
public class FragmentTrackHistory extends Fragment {

    private CustomAdapterTrackHistory adapter;

    @BindView(R.id.listViewTrackHistory)
    ListView listViewTrackHistory;

    public ArrayList<ListModelTrackHistory> listArray = new ArrayList<ListModelTrackHistory>();

    public FragmentTrackHistory() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_track_history, container, false);
        // listViewTrackHistory stays null until this binding, so the binding must precede
        // setAdapter.
        ButterKnife.bind(this, view);

        // Each view creation takes a new list, so listArray and the adapter hold the same object.
        listArray = TestData.createTrackHistory();

        adapter = new CustomAdapterTrackHistory(getActivity(), listArray, this);

        listViewTrackHistory.setAdapter(adapter);

        return view;
    }
}
