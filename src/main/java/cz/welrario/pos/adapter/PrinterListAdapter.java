/*
 * Shows configured printers with their printer name, device name and the output they are assigned
 * to. For each row, getView reuses a tagged ViewHolder. For an active printer it hides the warning
 * icon and gives the assignment label a weighted width. For an inactive printer it shows the
 * warning icon and restores the label's original layout params saved at inflation.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Printers;

import java.util.ArrayList;

public class PrinterListAdapter extends ArrayAdapter<Printers> {
    ArrayList<Printers> data = new ArrayList<>();
    private LayoutInflater mInflater;
    public ImageLoader imageLoader;

    /**
     * The textViewResourceId is passed only to ArrayAdapter; getView always inflates list_at.
     */
    public PrinterListAdapter(Context context, int textViewResourceId, ArrayList<Printers> data) {
        super(context, textViewResourceId, data);
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if ( convertView == null) {
            convertView = mInflater.inflate(R.layout.list_at, parent, false);
            holder = new ViewHolder();
            holder.printer_name = (TextView) convertView.findViewById(R.id.printer_name);
            holder.device_name = (TextView) convertView.findViewById(R.id.device_name);
            holder.clip_to = (TextView) convertView.findViewById(R.id.clip_to);
            holder.warning = (ImageView) convertView.findViewById(R.id.warning);
            // The label's layout params are captured before any change, so an inactive row can go
            // back to the layout's own sizing after the view was used for an active printer.
            holder.clip_to_params = holder.clip_to.getLayoutParams();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Printers printers = data.get(position);
        holder.printer_name.setText(printers.getPrinter_name());
        holder.device_name.setText(printers.getDevice_name());

        if(printers.isActive()){
            holder.warning.setVisibility(View.GONE);
            // A width of 0 with weight 4 lets the parent LinearLayout share the free width by
            // weight, since the warning icon is gone for active printers.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            param.weight = 4;
            holder.clip_to.setLayoutParams(param);
        } else {
            holder.warning.setVisibility(View.VISIBLE);
            holder.clip_to.setLayoutParams(holder.clip_to_params);
        }

        // Values 1, 2 and 3 each map to a fixed label, and any other value, including 0 or a
        // negative number, falls to the default label.
        switch (printers.getClip_to()) {
            case 1:
                holder.clip_to.setText("Tisk účtenek");
                break;
            case 2:
                holder.clip_to.setText("Tisk bonů do kuchyně");
                break;
            case 3:
                holder.clip_to.setText("Tisk bonů na bar");
                break;
            default:
                holder.clip_to.setText("Nepřiřazeno");
        }

        return convertView;
    }

    /**
     * This caches the row's views plus the label's original layout params used for restoring them.
     */
    static class ViewHolder {
        TextView printer_name;
        TextView device_name;
        TextView clip_to;
        ImageView warning;
        ViewGroup.LayoutParams clip_to_params;
    }
}
