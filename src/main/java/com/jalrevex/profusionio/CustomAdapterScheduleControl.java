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
 * Adapter for the schedule list. Every entry in data must be a ListModelScheduleControl, because
 * getView casts each one to that type.
 */
public class CustomAdapterScheduleControl extends BaseAdapter implements View.OnClickListener{

    /***********  Declare Used Variables  *********/
    private Activity activity;
    private ArrayList data;
    /**
     * This is static, so each new adapter replaces the inflater that every instance uses with one
     * from its own activity.
     */
    private static LayoutInflater inflater=null;
    public Resources res;
    ListModelScheduleControl tempValues=null;
    int index = 0;
    FragmentScheduleControl scheduleControlFragment = null;

    /*************  CustomAdapter Constructor *****************/
    public CustomAdapterScheduleControl(Activity activitySpecified, ArrayList dataList, FragmentScheduleControl fragment) {

        /********** Take passed values **********/
        activity = activitySpecified;
        data = dataList;
        scheduleControlFragment = fragment;

        /***********  Layout inflator to call external xml layout () **********************/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * The index argument is not stored. The call only asks the list to redraw every row.
     */
    public void setSelectedIndex(int ind)
    {
        notifyDataSetChanged();
    }

    /******** Size of the passed list, at least one row ************/
    public int getCount() {

        // An empty list still reports one row, so the ListView shows a single blank row instead of
        // nothing.
        if(data.size() <= 0)
            return 1;
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the model. Callers that want the row data must read it
        // from data.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ViewHolder{

        public TextView textNumber;
        public TextView textTime;
        public TextView textAudio;
        public LinearLayout row;
    }

    /****** Depends upon data size called for each row , Create each ListView row *****/
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        // A row is inflated only when the ListView has no view to recycle. Recycled rows carry
        // their holder in the tag.
        if(convertView==null){

            /****** Inflate list_schedule_control.xml file for each row *******/
            vi = inflater.inflate(R.layout.list_schedule_control, null);

            /****** View Holder Object to contain list_schedule_control.xml file elements ******/

            holder = new ViewHolder();
            holder.textNumber = (TextView) vi.findViewById(R.id.textViewNumber);
            holder.textTime = (TextView) vi.findViewById(R.id.textViewTime);
            holder.textAudio = (TextView) vi.findViewById(R.id.textViewAudio);

            holder.row = (LinearLayout) vi.findViewById(R.id.list_row);

            /************  Set holder as the view tag ************/
            vi.setTag( holder );
        }
        else
            holder = (ViewHolder)vi.getTag();

        // Fills the row from the model, or leaves the placeholder row that getCount reports for an
        // empty list blank and without a click listener, even when it reuses an entry's row.
        if(data.size() > 0)
        {
            /***** Get each Model object from Arraylist ********/
            tempValues=null;
            // Throws ClassCastException if the list holds any other type.
            tempValues = ( ListModelScheduleControl ) data.get( position );

            /************  Set Model values in Holder elements ***********/

            holder.textNumber.setText( ""+tempValues.getNumber());
            // Joining with "" turns a null value into the text "null" instead of failing.
            holder.textTime.setText("" + tempValues.getTime());
            holder.textAudio.setText(""+tempValues.getAudio());

            /******** Set Item Click Listener for each row *******/

            vi.setOnClickListener(new OnItemClickListener( position ));
        }
        else
        {
            holder.textNumber.setText("");
            holder.textTime.setText("");
            holder.textAudio.setText("");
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
