/*
 * Fills a report row with the name, the collected value and an optional line under the name for
 * each Report. A fresh view is inflated from the given layout on every call, and that layout must
 * have views with the ids firstline, secondline and bottomOfFirst.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Report;

import java.util.ArrayList;

public class ListViewAdapterSales extends ArrayAdapter<Report> {

    ArrayList<Report> data = new ArrayList<Report>();
    int resourceId;
    private LayoutInflater mInflater;
    private Context mContext;

    public ListViewAdapterSales(Context context, int layoutResourceId, ArrayList<Report> object) {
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
        TextView bottom;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        Report m = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is replaced rather than reused, so every bound row costs one inflation and
        // three view lookups.
        convertView = inflater.inflate(resourceId, parent, false);
        holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.firstline);
        holder.value = (TextView) convertView.findViewById(R.id.secondline);
        holder.bottom = (TextView) convertView.findViewById(R.id.bottomOfFirst);
        convertView.setTag(holder);

        holder.title.setText(m.getName());
        holder.value.setText(m.getCollected());
        // The bottom line is set only for non-empty text, leaving the layout's default otherwise;
        // getSecondLine must not return null, since isEmpty is called on it directly.
        if (!m.getSecondLine().isEmpty()) {
            holder.bottom.setText(m.getSecondLine());
        }

        return convertView;

    }
}
