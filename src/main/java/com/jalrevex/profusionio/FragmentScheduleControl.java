/*
 * Builds the schedule screen. It inflates the layout, binds the list view with ButterKnife, and
 * fills the list through CustomAdapterScheduleControl with the three TestData rows, passing this
 * fragment to the adapter as well.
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
 * Shows the schedule, filled from TestData rather than from a device.
 */
public class FragmentScheduleControl extends Fragment {

    private CustomAdapterScheduleControl adapter;

    @BindView(R.id.listViewScheduleControl)
    ListView listViewScheduleControl;

    public ArrayList<ListModelScheduleControl> listArray = new ArrayList<ListModelScheduleControl>();

    public FragmentScheduleControl() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_schedule_control, container, false);
        // listViewScheduleControl is null until this binding, so the binding must come before
        // setAdapter.
        ButterKnife.bind(this, view);

        // A fresh list is taken on every onCreateView and replaces the empty initial one, so
        // listArray and the adapter share this one list object.
        listArray = TestData.createScheduleControl();

        adapter = new CustomAdapterScheduleControl(getActivity(), listArray, this);

        listViewScheduleControl.setAdapter(adapter);

        return view;
    }
}
