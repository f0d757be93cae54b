/*
 * Renders each order as a three-text ListView row showing its name, its total followed by a
 * currency string resource, and the whole minutes since the order was created. Every getView call
 * inflates a fresh row from the layout id given to the constructor and fills it from the order at
 * that position.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TicketsSendToBoListAdapter extends ArrayAdapter<Orders> {

    static class ViewHolder {
        TextView ticketname;
        TextView tickettime;
        TextView tickettotal;
    }

    private LayoutInflater mInflater;
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<ItemsInOrder>();
    ArrayList<Orders> data = new ArrayList<>();
    private Context mContext;
    int resourceId;

    /**
     * Constructor take array of  orders to generate listview
     */
    public TicketsSendToBoListAdapter(Context context, int listItemResourceId, ArrayList<Orders> items) {
        super(context, listItemResourceId, items);

        mContext = context;
        resourceId = listItemResourceId;
        data = items;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Render each item with its name, total and age in minutes
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final Orders item = getItem(position);


        // Gets an inflater from the context on each call instead of using mInflater; both come
        // from the same system service.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutResourceId = resourceId;
        View view = inflater.inflate(layoutResourceId, parent, false);

        final ViewHolder holder = new ViewHolder();

        Date diff = new Date();
        // Age is measured from the order's creation time, not from its last change.
        long restTime = diff.getTime() - item.getDate_of_created();

        // Empties the static list, which every instance of this adapter shares, each time a row
        // renders.
        dataItemsInInvoice.clear();


        holder.ticketname = (TextView) view.findViewById(R.id.ticketname);
        holder.tickettotal = (TextView) view.findViewById(R.id.tickettotal);
        holder.tickettime = (TextView) view.findViewById(R.id.tickettime);
        view.setTag(holder);
        /**
         * Set data to holder
         */
        holder.ticketname.setText(String.valueOf(item.getName()));
        // The currency text comes from a fixed string resource, not from exchange rates.
        holder.tickettotal.setText(String.valueOf(item.getCostTotal()) + " "+getContext().getResources().getString(R.string.Currency));
        // Only whole minutes fill the single %d, followed by a space and the MinAgo string; for
        // example, 185,000 ms prints "3 " before that text.
        holder.tickettime.setText(String.format("%d ", TimeUnit.MILLISECONDS.toMinutes(restTime), TimeUnit.MILLISECONDS.toSeconds(restTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(restTime)))+getContext().getResources().getString(R.string.MinAgo));
        return view;

    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not database ids.
        return position;
    }

}
