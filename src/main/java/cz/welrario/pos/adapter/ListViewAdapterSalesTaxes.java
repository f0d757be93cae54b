/*
 * Shows one tax report row per TaxReport in four columns: name, base, tax and collected amount.
 * Each row is inflated fresh from the given layout on every call.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.TaxReport;

import java.util.ArrayList;

public class ListViewAdapterSalesTaxes extends ArrayAdapter<TaxReport> {

    ArrayList<TaxReport> data = new ArrayList<TaxReport>();
    int resourceId;
    private LayoutInflater mInflater;
    private Context mContext;

    public ListViewAdapterSalesTaxes(Context context, int layoutResourceId, ArrayList<TaxReport> object) {
        super(context, layoutResourceId, object);
        mContext = context;
        resourceId = layoutResourceId;
        data = object;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        TextView name;
        TextView base;
        TextView tax;
        TextView collection;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Reads the item through ArrayAdapter's getItem, so it comes from the list passed to the
        // constructor.
        TaxReport m = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated every time and convertView is discarded, so the holder tag is
        // written but never read back.
        convertView = inflater.inflate(resourceId, parent, false);
        holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.column_name);
        holder.base = (TextView) convertView.findViewById(R.id.column_base);
        holder.tax = (TextView) convertView.findViewById(R.id.column_tax);
        holder.collection = (TextView) convertView.findViewById(R.id.column_collection);
        convertView.setTag(holder);

        // Values are shown exactly as the model returns them; the layout must contain column_name,
        // column_base, column_tax and column_collection, or the matching findViewById yields null
        // and its setText call throws.
        holder.name.setText(m.getName());
        holder.base.setText(m.getBase());
        holder.tax.setText(m.getTax());
        holder.collection.setText(m.getCollected());

        return convertView;

    }
}
