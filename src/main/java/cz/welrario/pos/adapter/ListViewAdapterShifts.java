/*
 * Lists Orders by name together with their total cost, using one freshly inflated row per item
 * from the given layout, which needs firstline and secondline views.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;

public class ListViewAdapterShifts extends ArrayAdapter<Orders> {

    ArrayList<Orders> data = new ArrayList<Orders>();
    int resourceId;
    private LayoutInflater mInflater;
    private Context mContext;

    public ListViewAdapterShifts(Context context, int layoutResourceId, ArrayList<Orders> object) {
        super(context, layoutResourceId, object);
        mContext = context;
        resourceId = layoutResourceId;
        data = object;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        TextView title;
        TextView value;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        Orders m = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; each call inflates a new row.
        convertView = inflater.inflate(resourceId, parent, false);
        holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.firstline);
        holder.value = (TextView) convertView.findViewById(R.id.secondline);
        convertView.setTag(holder);

        holder.title.setText(m.getName());
        // The total is printed with two decimals in the device's default locale, so 12.5 shows as
        // "12.50", or as "12,50" where a comma is the decimal separator; getCostTotal must be a
        // floating value for %.2f.
        holder.value.setText(String.format("%.2f", m.getCostTotal()));

        return convertView;

    }
}
