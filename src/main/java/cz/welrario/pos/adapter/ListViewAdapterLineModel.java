/*
 * Fills a two-line row with the name and collected value of each LineModel, using the layout
 * resource id given to the constructor, which must contain views with the ids firstline and
 * secondline.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.LineModel;

import java.util.ArrayList;

public class ListViewAdapterLineModel extends ArrayAdapter<LineModel> {

    ArrayList<LineModel> data = new ArrayList<LineModel>();
    int resourceId;
    private LayoutInflater mInflater;
    private Context mContext;

    public ListViewAdapterLineModel(Context context, int layoutResourceId, ArrayList<LineModel> object) {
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

    /**
     * The row id is simply its position, so ids shift whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Each call takes the item from the list passed to ArrayAdapter and inflates a new row,
        // ignoring convertView, so no view is reused and the tagged holder is never read back.
        LineModel m = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(resourceId, parent, false);
        holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.firstline);
        holder.value = (TextView) convertView.findViewById(R.id.secondline);
        convertView.setTag(holder);

        holder.title.setText(m.getName());
        holder.value.setText(m.getCollected());

        return convertView;

    }
}
