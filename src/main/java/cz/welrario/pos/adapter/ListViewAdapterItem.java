/*
 * ArrayAdapter that shows each ListViewItem's name and price in the layout given to the
 * constructor. Taps on a row's wrapper are reported to an AdapterInterface together with the
 * item's id. The listener is assigned through setOnItemClickListner after construction and is read
 * only when a row is tapped.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ListViewItem;

import java.util.ArrayList;

public class ListViewAdapterItem extends ArrayAdapter<ListViewItem> {

    private Context mContext;
    private LayoutInflater mInflater;
    int resourceId;
    ArrayList<ListViewItem> data = new ArrayList<ListViewItem>();

    public ListViewAdapterItem(Context context, int layoutResourceId, ArrayList<ListViewItem> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    AdapterInterface onItemClickListner;

    public interface AdapterInterface {
        void OnItemClicked(Long item_id);
    }

    /**
     * Returns the position, not the item's own id; the click callback reports item.getId()
     * instead.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row from resourceId on every call without reusing convertView, so the
     * ViewHolder put in the tag is never read back here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ListViewItem item = getItem(position);

        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = mInflater.inflate(resourceId, parent, false);

        holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);

        convertView.setTag(holder);

        holder.name.setText(item.getName());
        // The price is shown through its toString, so each item needs a non-null price.
        holder.price.setText(item.getPrice().toString());
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the item's own id rather than the row position.
                onItemClickListner.OnItemClicked(item.getId());
            }
        });

        return convertView;
    }

    public void setOnItemClickListner(AdapterInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    static class ViewHolder {
        TextView name;
        TextView price;
        LinearLayout wrapper;
    }
}
