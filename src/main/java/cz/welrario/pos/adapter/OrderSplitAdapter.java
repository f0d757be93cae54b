/*
 * Renders two parallel lists for splitting an order. Each row shows an item's name, its line
 * total, its amount from the main list and its amount from moveData at the same position. Taps on
 * either amount report the row position to a LoadOrderActivity listener, which has to be set
 * before the first tap.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;

import java.util.ArrayList;

public class OrderSplitAdapter extends ArrayAdapter<ItemsInOrder> {

    ArrayList<ItemsInOrder> data = new ArrayList<ItemsInOrder>();
    /**
     * Parallel to the main list by index and must be at least as long, because getView reads
     * moveData.get(position) for every row.
     */
    ArrayList<ItemsInOrder> moveData = new ArrayList<ItemsInOrder>();
    int resourceId;
    private Context mContext;
    LoadOrderActivity onItemClickListner;

    public OrderSplitAdapter(Context context, int layoutResourceId, ArrayList<ItemsInOrder> object,
                             ArrayList<ItemsInOrder> moveData ) {
        super(context, layoutResourceId, object);
        mContext = context;
        resourceId = layoutResourceId;
        data = object;
        this.moveData = moveData;
    }

    static class ViewHolder{
        TextView firstline;
        TextView secondline;
        TextView inCart;
        TextView toNewCart;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        ItemsInOrder m = getItem(position);
        ItemsInOrder d = moveData.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is discarded, so each bind repeats
        // all four view lookups.
        convertView = inflater.inflate(resourceId, parent, false);

        holder = new ViewHolder();
        holder.firstline = (TextView) convertView.findViewById(R.id.firstline);
        holder.secondline = (TextView) convertView.findViewById(R.id.secondline);
        holder.inCart = (TextView) convertView.findViewById(R.id.inCart);
        holder.toNewCart = (TextView) convertView.findViewById(R.id.toNewCart);

        holder.inCart.setText(String.valueOf(m.getAmount()));
        holder.toNewCart.setText(String.valueOf(d.getAmount()));

        // Logs the product name at error level on every bind.
        Log.e("test", m.getProductName());
        holder.firstline.setText(m.getProductName());
        // The line total is computed from the main list's price and amount only, not from the
        // moved amount, and is followed by a fixed currency suffix.
        holder.secondline.setText(mContext.getResources().getString(R.string.Total) + ": "
                + m.getPrice() * m.getAmount() + " Kč");

        // Both handlers capture the final position, so the listener gets an index valid in both
        // lists rather than the item itself.
        holder.inCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnInCartClicked(position);
            }
        });

        holder.toNewCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnToNewCartClicked(position);
            }
        });

        return convertView;

    }

    public void setOnItemClickListner(LoadOrderActivity onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Callbacks for a tap on the current-order amount or the new-order amount of the given row.
     */
    public interface LoadOrderActivity {
        void OnInCartClicked(int position);
        void OnToNewCartClicked(int position);
    }
}
