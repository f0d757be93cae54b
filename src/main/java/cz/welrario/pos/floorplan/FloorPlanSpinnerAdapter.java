/*
 * Adapts floor plans for a spinner, using one builder for both the closed view and the dropdown
 * rows. Each row uses the platform simple_spinner_item layout and reuses convertView when one is
 * supplied. The default plan's label gets " (Default)" appended.
 */
package cz.welrario.pos.floorplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.models.FloorPlans;

import java.util.List;

public class FloorPlanSpinnerAdapter extends ArrayAdapter<FloorPlans> {

    private Context context;
    /**
     * The adapter keeps the same list it passes to the superclass and reads rows by position from
     * this reference.
     */
    private List<FloorPlans> floorPlans;

    public FloorPlanSpinnerAdapter(Context context, List<FloorPlans> floorPlans) {
        super(context, 0, floorPlans);
        this.context = context;
        this.floorPlans = floorPlans;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        FloorPlans floorPlan = floorPlans.get(position);
        TextView textView = convertView.findViewById(android.R.id.text1);

        if (textView != null) {
            String label = floorPlan.getName();
            // For example, a default plan named "Terrace" is shown as "Terrace (Default)", while
            // other plans show their name unchanged.
            if (floorPlan.isDefault()) {
                label += " (Default)";
            }
            textView.setText(label);
        }

        return convertView;
    }
}
