/*
 * Shows strings in rows inflated from the layout id given to the constructor, each in the row's
 * list_content TextView with a font loaded from assets. getView inflates a row only when no
 * recycled row is passed in, then fills that row in place.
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

public class CustomListAdapter extends ArrayAdapter {

    private Context mContext;
    private int id;
    private List<String> items;
    Typeface tf = null;

    public CustomListAdapter(Context context, int textViewResourceId   , List<String> objects ) {
        super(context, textViewResourceId, objects);
        mContext = context;
        id = textViewResourceId;
        items = objects ;
        // Read from assets once here, so every row shares this one Typeface.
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

        // For a null item the row is left as it was, so a recycled row keeps the text of the item
        // it showed before.
        if(items.get(position) != null )
        {
            text.setTypeface(tf);
            text.setText(items.get(position));
        }


        return mView;
    }

}
