package com.jalrevex.profusionio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the track history list. Every entry in data must be a ListModelTrackHistory, because
 * getView casts each one to that type.
 */
public class CustomAdapterTrackHistory extends BaseAdapter implements View.OnClickListener{

    /***********  Declare Used Variables  *********/
    private Activity activity;
    private ArrayList data;
    /**
     * This is static and shared, so the most recently built adapter decides which activity's
     * inflater all instances use.
     */
    private static LayoutInflater inflater=null;
    public Resources res;
    ListModelTrackHistory tempValues=null;
    int index = 0;
    FragmentTrackHistory trackHistoryFragment = null;

    /*************  CustomAdapter Constructor *****************/
    public CustomAdapterTrackHistory(Activity activitySpecified, ArrayList dataList, FragmentTrackHistory fragment) {

        /********** Take passed values **********/
        activity = activitySpecified;
        data = dataList;
        trackHistoryFragment = fragment;

        /***********  Layout inflator to call external xml layout () **********************/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * The index is ignored. Calling this only triggers a redraw of all rows.
     */
    public void setSelectedIndex(int ind)
    {
        notifyDataSetChanged();
    }

    /******** Size of the passed list, at least one row ************/
    public int getCount() {

        // Reports one row for an empty list, so the list shows one blank entry rather than staying
        // empty.
        if(data.size() <= 0)
            return 1;
        return data.size();
    }

    public Object getItem(int position) {
        // Gives back the position, not the track model.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ViewHolder{

        public TextView textTitle;
        public TextView textArtist;
        public TextView textAlbum;

        public LinearLayout row;
    }

    /****** Depends upon data size called for each row , Create each ListView row *****/
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        // Inflates only when there is no recycled row. A reused row supplies its holder through
        // getTag.
        if(convertView==null){

            /****** Inflate list_track_history.xml file for each row *******/
            vi = inflater.inflate(R.layout.list_track_history, null);

            /****** View Holder Object to contain list_track_history.xml file elements ******/
            holder = new ViewHolder();
            holder.textTitle = (TextView) vi.findViewById(R.id.textViewTitle);
            holder.textArtist = (TextView) vi.findViewById(R.id.textViewArtist);
            holder.textAlbum = (TextView) vi.findViewById(R.id.textViewAlbum);

            holder.row = (LinearLayout) vi.findViewById(R.id.list_row);

            /************  Set holder as the view tag ************/
            vi.setTag( holder );
        }
        else
            holder = (ViewHolder)vi.getTag();

        // Protects the single placeholder row of an empty list. It is left blank and without a
        // listener, even when it reuses a track's row.
        if(data.size() > 0)
        {
            /***** Get each Model object from Arraylist ********/
            tempValues=null;
            // Any other type in the list throws ClassCastException here.
            tempValues = ( ListModelTrackHistory ) data.get( position );

            /************  Set Model values in Holder elements ***********/
            holder.textTitle.setText(""+tempValues.getTitle());
            holder.textArtist.setText(""+tempValues.getArtist());
            // A null title, artist or album shows as the text "null".
            holder.textAlbum.setText("" + tempValues.getAlbum());

            /******** Set Item Click Listener for each row *******/

            vi.setOnClickListener(new OnItemClickListener( position ));
        }
        else
        {
            holder.textTitle.setText("");
            holder.textArtist.setText("");
            holder.textAlbum.setText("");
            vi.setOnClickListener(null);
        }
        return vi;
    }

    @Override
    public void onClick(View v) {
        Log.v("CustomAdapter", "=====Row button clicked");
    }

    /********* Called when Item click in ListView ************/
    private class OnItemClickListener  implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
        }
    }
}
