/*
 * Feeds a spinner strings from a list, drawing both the closed spinner and its drop-down rows from
 * the same layout id and a font loaded once from assets. getView and getDropDownView take the same
 * steps: reuse the recycled row or inflate a new one, find list_content, then set the font and
 * text when the item is not null.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter {

    private Context mContext;
    private int id;
    private List<String> items;
    Typeface tf = null;

    public CustomSpinnerAdapter(Context context, int textViewResourceId   , List<String> objects ) {
        super(context, textViewResourceId, objects);
        mContext = context;
        id = textViewResourceId;
        items = objects ;
        // The one Typeface is shared by the closed view and every drop-down row.
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/Korolev-Medium.otf");
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
        View mView = convertView ;
        if(mView == null){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(id, null);
        }

        TextView text = (TextView) mView.findViewById(R.id.list_content);

        if(items.get(position) != null )
        {
            text.setTypeface(tf);
            text.setText(items.get(position));
        }


        return mView;
    }


    /**
     * Repeats getView for the open list, so drop-down rows get the same layout, font and text as
     * the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View mView = convertView ;
        if(mView == null){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(id, null);
        }

        TextView text = (TextView) mView.findViewById(R.id.list_content);

        // A null item leaves a recycled row showing its earlier text.
        if(items.get(position) != null )
        {
            text.setTypeface(tf);
            text.setText(items.get(position));
        }


        return mView;
    }

}
