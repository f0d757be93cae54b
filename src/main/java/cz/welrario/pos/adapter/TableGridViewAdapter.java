/*
 * Fills a grid with TableKeeper cells of three kinds: a back cell when the keeper is null, a
 * Tables cell, or a cell for any other keeper with a count. getView inflates a new row on every
 * call and does not use convertView, so the holder stored as the row's tag is never read back.
 * Colors mark state: accent for the back cell, gray with dark text for available, and primary with
 * icon-colored text for occupied. A tap on a cell's box passes its TableKeeper to the listener
 * given to setOnItemClickListner.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.TableKeeper;

import java.util.ArrayList;

public class TableGridViewAdapter extends ArrayAdapter<TableKeeper> {
    protected Context mContext;
    protected int resourceId;
    /**
     * The constructor replaces this empty list with the list it receives, which is the same list
     * passed to ArrayAdapter and returned by getItems.
     */
    protected ArrayList<TableKeeper> data = new ArrayList<>();
    protected ModifierDialog.ModifierDialogInterface onEventListner;
    TableGridViewInterface onItemClickListner;
    protected LayoutInflater mInflater;
    protected Base base;

    public TableGridViewAdapter(Context context, int resId, ArrayList<TableKeeper> items, Base base) {
        super(context, resId, items);
        this.mContext = context;
        this.resourceId = resId;
        this.data = items;
        this.base = base;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = mInflater.inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.table_name = (TextView) row.findViewById(R.id.table_name);
        holder.table_status = (TextView) row.findViewById(R.id.table_status);
        holder.layout = (LinearLayout) row.findViewById(R.id.box);
        holder.wrapper = (RelativeLayout) row.findViewById(R.id.wrapperBox);


        row.setTag(holder);

        TableKeeper item = data.get(position);

        // A null keeper marks the back-navigation cell, which is labeled with the Back string and
        // has an empty status.
        if (item.getKeeper() == null) {
            holder.table_name.setText(mContext.getResources().getString(R.string.Back));
            holder.table_status.setText("");

            holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.accent));
            holder.table_name.setTextColor(mContext.getResources().getColor(R.color.icons));
            holder.table_status.setTextColor(mContext.getResources().getColor(R.color.icons));

        } else {
            if (item.getKeeper() instanceof Tables) {
                holder.table_name.setText(item.getKeeper().getName());
                // The table's color string must be in a form that Color.parseColor accepts,
                // otherwise binding throws IllegalArgumentException.
                holder.wrapper.setBackgroundColor(Color.parseColor(((Tables) item.getKeeper()).getColor()));
                holder.table_status.setText(mContext.getResources().getString(R.string.Available));

                holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                holder.table_name.setTextColor(mContext.getResources().getColor(R.color.dark));
                holder.table_status.setTextColor(mContext.getResources().getColor(R.color.dark));

                // For a table, a positive count means occupied; for example, a count of 2 switches
                // the cell to primary with the Occupied label.
                if (item.getCount() > 0) {
                    holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.primary));
                    holder.table_name.setTextColor(mContext.getResources().getColor(R.color.icons));
                    holder.table_status.setTextColor(mContext.getResources().getColor(R.color.icons));
                    holder.table_status.setText(mContext.getResources().getString(R.string.Occupied));
                }
            } else {
                holder.table_name.setText(item.getKeeper().getName());
                // For other keepers the count reads as an availability figure, such as "Available
                // 3" on gray. Only a count of 0 marks the cell occupied, which is the reverse of
                // the rule for tables.
                holder.table_status.setText(mContext.getResources().getString(R.string.Available) + " " + item.getCount());

                holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
                holder.table_name.setTextColor(mContext.getResources().getColor(R.color.dark));
                holder.table_status.setTextColor(mContext.getResources().getColor(R.color.dark));

                if (item.getCount() == 0) {
                    holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.primary));
                    holder.table_name.setTextColor(mContext.getResources().getColor(R.color.icons));
                    holder.table_status.setTextColor(mContext.getResources().getColor(R.color.icons));
                    holder.table_status.setText(mContext.getResources().getString(R.string.Occupied));

                }
            }
        }
        // Only the inner box reacts to taps, not the whole row.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time and is not null-checked, so it must be set
                // before the user can tap a cell.
                onItemClickListner.onItemClicked(data.get(position));
            }
        });
        return row;
    }

    public static class ViewHolder {
        TextView table_name;
        TextView table_status;
        LinearLayout layout;
        RelativeLayout wrapper;
    }


    public void setOnItemClickListner(TableGridViewInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public interface TableGridViewInterface {
        void onItemClicked(TableKeeper item);
    }

    public ArrayList<TableKeeper> getItems() {
        return this.data;
    }

}
