package com.jalrevex.profusionio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the message list, built like CustomAdapterTrackHistory: every entry in data is a
 * ListModelMessages, and an empty list still shows one placeholder row.
 */
public class CustomAdapterMessages extends BaseAdapter {

    private final ArrayList data;
    private final LayoutInflater inflater;
    FragmentMessages messagesFragment;

    public CustomAdapterMessages(Activity activitySpecified, ArrayList dataList, FragmentMessages fragment) {
        data = dataList;
        messagesFragment = fragment;
        inflater = (LayoutInflater) activitySpecified.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (data.size() <= 0)
            return 1;
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_messages, null);
        }

        if (data.size() > 0) {
            ListModelMessages message = (ListModelMessages) data.get(position);
            ((TextView) vi.findViewById(R.id.textViewTitle)).setText(message.getTitle());
            ((TextView) vi.findViewById(R.id.textViewMessage)).setText(message.getMessage());
        } else {
            // The placeholder row is blank, even when it reuses a message's row.
            ((TextView) vi.findViewById(R.id.textViewTitle)).setText("");
            ((TextView) vi.findViewById(R.id.textViewMessage)).setText("");
        }
        return vi;
    }
}
