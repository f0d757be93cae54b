/*
 * Lists Report entries as permission rows, each with the report name and a checkbox that is ticked
 * when the collected value equals "Povoleno". Row views are recycled, with their child views
 * cached in a ViewHolder stored in the view tag.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Report;

import java.util.ArrayList;

public class PermissionAdapter extends ArrayAdapter<Report> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int resourceId;
    private ArrayList<Report> data;

    public PermissionAdapter(Context context, int layoutResourceId, ArrayList<Report> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Report item = getItem(position);
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered.
        if (convertView == null) {
            convertView = mInflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.permissionName = (TextView) convertView.findViewById(R.id.permissionName);
            holder.permissionStatus = (CheckBox) convertView.findViewById(R.id.permissionStatus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.permissionName.setText(item.getName());
        // Requires an exact, case-sensitive match; any other value unticks the box, which also
        // clears a tick left on a recycled row.
        holder.permissionStatus.setChecked(item.getCollected().equals("Povoleno") ? true : false);

        return convertView;
    }

    static class ViewHolder {
        TextView permissionName;
        CheckBox permissionStatus;
    }
}
