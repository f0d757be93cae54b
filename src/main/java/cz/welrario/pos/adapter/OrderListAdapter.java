/*
 * Shows a searchable list of orders, each row giving the last-change time, the invoice id and
 * name, and the total in the currency of the given ExchangeRates. origdata holds every order while
 * data holds what the view shows. The Filter narrows by invoice id, publishResults swaps data, and
 * getCount and getView read only data. Row colours follow the order status and a pending-send
 * flag, and taps go to an OrdersInterface that must be set before a row is tapped.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderListAdapter extends ArrayAdapter<Orders> implements Filterable {

    /**
     * Orders currently shown; a filtered subset after a search.
     */
    ArrayList<Orders> data = new ArrayList<Orders>();
    /**
     * Complete list that the filter searches.
     */
    ArrayList<Orders> origdata = new ArrayList<Orders>();
    OrdersInterface onItemClickListner;
    ExchangeRates exchangeRates;

    private LayoutInflater mInflater;
    public ImageLoader imageLoader;

    public OrderListAdapter(Context context, int textViewResourceId,
                            ArrayList<Orders> objects,
                            ExchangeRates exchangeRates) {
        super(context, textViewResourceId, objects);

        this.exchangeRates = exchangeRates;
        this.origdata = objects;
        data = objects;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Orders> tempList = new ArrayList<Orders>();
            // matches the constraint against the invoice id
            if (constraint != null && origdata != null) {

                int length = origdata.size();
                int i = 0;
                while (i < length) {

                    Orders item = origdata.get(i);
                    if (String.valueOf(item.getInvoiceId()).toLowerCase().contains(constraint.toString().toLowerCase()))
                        tempList.add(item);

                    i++;
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint,
                                      FilterResults results) {

            // Null results, as from a null constraint, bring back the full list.
            data = results.values != null ? (ArrayList<Orders>) results.values : origdata;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    public int getCount() {
        return data.size();
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView uuid;
        TextView date;
        TextView shopid;
        TextView total;
        LinearLayout listoforder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a fresh row is inflated and looked up; recycled rows reuse the holder stored in the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_orderlist, parent,
                    false);

            viewHolder = new ViewHolder();
            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.total = (TextView) convertView.findViewById(R.id.total);
            viewHolder.shopid = (TextView) convertView.findViewById(R.id.shopid);
            viewHolder.listoforder = (LinearLayout) convertView.findViewById(R.id.listoforder);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Orders item = data.get(position);
        // The stored value is taken as milliseconds since the epoch and shown as day.month
        // hour:minute in the device's default time zone.
        long long_date = item.getDate_of_last_changed();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        Date resultdate = new Date(long_date);
        viewHolder.date.setText(sdf.format(resultdate));

        // Status picks the row's label and colours: 0 hides the row container, 3 shows the total
        // in red, 4 greys the row out with a fixed storno label in place of the name, and any
        // other status shows the total in green.
        switch (item.getStatus()){
            case 0:
                viewHolder.listoforder.setVisibility(View.GONE);
                break;
            case 3:
                viewHolder.shopid.setText(String.valueOf(item.getInvoiceId() + " | " + item.getName()));
                viewHolder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                viewHolder.date.setTextColor(Color.parseColor("#000000"));
                viewHolder.total.setTextColor(Color.parseColor("#E53935")); // red
                viewHolder.shopid.setTextColor(Color.parseColor("#000000"));
                viewHolder.listoforder.setVisibility(View.VISIBLE);
                break;
            case 4: // storno
                viewHolder.shopid.setText(item.getInvoiceId() + " | storno účet");
                viewHolder.listoforder.setBackgroundColor(Color.parseColor("#f5f5f5"));
                viewHolder.date.setTextColor(Color.parseColor("#bdbdbd")); // grey
                viewHolder.total.setTextColor(Color.parseColor("#bdbdbd"));
                viewHolder.shopid.setTextColor(Color.parseColor("#bdbdbd"));
                viewHolder.listoforder.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.shopid.setText(String.valueOf(item.getInvoiceId() + " | " + item.getName()));
                viewHolder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
                viewHolder.date.setTextColor(Color.parseColor("#000000"));
                viewHolder.total.setTextColor(Color.parseColor("#669900")); // green
                viewHolder.shopid.setTextColor(Color.parseColor("#000000"));
                viewHolder.listoforder.setVisibility(View.VISIBLE);

        }

        // This check runs after the switch so that the pink background overrides the status
        // background for orders still flagged for sending; placed before it, the switch would
        // paint over it.
        if (item.getNeed_send_to_bo()){
            viewHolder.listoforder.setBackgroundColor(Color.parseColor("#ffcdd2"));
        }

        // The total is printed with two decimals in the default locale followed by the currency
        // symbol, so 149.5 becomes "149.50" plus the symbol; exchangeRates must be non-null here.
        viewHolder.total.setText(String.format("%.2f", item.getCostTotal()) + " " + exchangeRates.getCurrency_symbol());

        // Attached on every bind so that a recycled row reports the order it now shows.
        viewHolder.listoforder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnItemClicked(item);
            }
        });




        return convertView;

    }

    public void setOnItemClickListner(OrdersInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Callback that receives the tapped order.
     */
    public interface OrdersInterface {
        void OnItemClicked(Orders item);
    }
}
