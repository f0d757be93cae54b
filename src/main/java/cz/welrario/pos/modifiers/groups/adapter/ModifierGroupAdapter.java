/*
 * Renders one row per modifier group, showing the group name, its selected modifiers or a
 * validation message, and a highlight when a required group fails its selection rules. Validity
 * comes from ModifierGroupModel, which compares how many modifiers are selected with the group's
 * effective minimum and maximum. A row tap is passed to the registered AdapterInterface with the
 * group's id, so setOnItemClickListner must be called before any row is tapped.
 */
package cz.welrario.pos.modifiers.groups.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.modifiers.groups.model.ModifierGroupModel;

import java.util.ArrayList;

public class ModifierGroupAdapter extends ArrayAdapter<ModifierGroupModel> {
    private Context mContext;
    private LayoutInflater mInflater;
    int resourceId;
    ArrayList<ModifierGroupModel> data = new ArrayList<>();
    AdapterInterface onItemClickListner;

    /**
     * The objects list passed to ArrayAdapter is the list that getItem reads, and resource is the
     * row layout inflated for every position.
     */
    public ModifierGroupAdapter(Context context, int resource, ArrayList<ModifierGroupModel> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.resourceId = resource;
        this.data = objects;
        mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ModifierGroupModel item = getItem(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is ignored, so the ViewHolder is
        // rebuilt each time rather than read back from the tag.
        View rowView = inflater.inflate(resourceId, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) rowView.findViewById(R.id.name);
        viewHolder.modifiers = (TextView) rowView.findViewById(R.id.modifiers);
        viewHolder.wrapper = (LinearLayout) rowView.findViewById(R.id.wrapper);
        rowView.setTag(viewHolder);

        // Format group name with required asterisk (validation message shown in modifiers field)
        String groupName = item.getGroup().getName();
        // The asterisk appears only when the group is required and fails isValid. For example, a
        // required group with min 1 and nothing selected shows "Name *".
        if (item.isRequired() && !item.isValid()) {
            groupName += " *";
        }
        viewHolder.name.setText(groupName);

        // Show validation error in modifiers field in red if invalid, otherwise show normal modifiers
        if (item.isValid()) {
            viewHolder.modifiers.setText(item.getModifiersNote());
            viewHolder.modifiers.setTextColor(Color.parseColor("#333333"));
        } else {
            // getValidationMessage returns null when neither limit is broken. In that case the
            // modifiers note is shown in the normal colour as a fallback.
            String validationMsg = item.getValidationMessage();
            if (validationMsg != null) {
                viewHolder.modifiers.setText(validationMsg);
                viewHolder.modifiers.setTextColor(Color.parseColor("#d9534f")); // Red
            } else {
                viewHolder.modifiers.setText(item.getModifiersNote());
                viewHolder.modifiers.setTextColor(Color.parseColor("#333333"));
            }
        }

        // Highlight invalid required groups with warning background
        if (item.isRequired() && !item.isValid()) {
            viewHolder.wrapper.setBackgroundColor(Color.parseColor("#fff5f5"));
        } else {
            viewHolder.wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        viewHolder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The listener receives the group's id rather than the row position, because getItemId
            // only returns the position.
            onItemClickListner.OnItemClicked(item.getGroup().getId());
            }
        });

        return rowView;
    }

    static class ViewHolder {
        TextView name;
        TextView modifiers;
        LinearLayout wrapper;
    }

    public void setOnItemClickListner(AdapterInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public interface AdapterInterface {
        void OnItemClicked(Long item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
