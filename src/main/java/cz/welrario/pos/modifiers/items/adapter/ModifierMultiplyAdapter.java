/*
 * Lists a group's modifiers as checkable rows for groups that allow several choices. Each row
 * starts checked when its ModifierModel already has a ModifierItemOrder. Tapping the row or its
 * checkbox reports the Modifier and its new checked state through AdapterInterface, which must be
 * set with setOnItemClickListner first.
 */
package cz.welrario.pos.modifiers.items.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.modifiers.items.model.ModifierModel;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;

public class ModifierMultiplyAdapter extends ArrayAdapter<ModifierModel> {
	private Context mContext;
	private LayoutInflater mInflater;
	int resourceId;
	ArrayList<ModifierModel> data = new ArrayList<>();
	AdapterInterface onItemClickListner;

	public ModifierMultiplyAdapter(Context context, int resource, ArrayList<ModifierModel> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.resourceId = resource;
		this.data = objects;
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ModifierModel modifier = getItem(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row, so listeners and the holder belong only to that view.
		View rowView = inflater.inflate(resourceId, parent, false);

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) rowView.findViewById(R.id.name);
		viewHolder.extra_price = (TextView) rowView.findViewById(R.id.extra_price);
		viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
		viewHolder.wrapper = (LinearLayout) rowView.findViewById(R.id.wrapper);
		// The initial state is set before the change listener is attached, so restoring an
		// existing selection does not call OnItemSelected.
		viewHolder.checkbox.setChecked(modifier.getModifierItemOrder() != null);
		rowView.setTag(viewHolder);

		viewHolder.name.setText(modifier.getModifier().getName());

		// Without an extra price, the price view keeps whatever text the layout defines.
		if (modifier.getModifier().getExtraPrice() != null)
			viewHolder.extra_price.setText(Utils.normalizeMoney(modifier.getModifier().getExtraPrice().doubleValue()));

		viewHolder.wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox here fires its change listener, so a row tap and a direct
				// checkbox tap both reach OnItemSelected through the same path.
				viewHolder.checkbox.setChecked(!viewHolder.checkbox.isChecked());
			}
		});

		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox's checked state is the only selection state kept on screen. The
				// callee must record it, because ModifierModel is not updated here.
				onItemClickListner.OnItemSelected(modifier.getModifier(), isChecked);
			}
		});

		return rowView;
	}

	static class ViewHolder {
		TextView name;
		TextView extra_price;
		CheckBox checkbox;
		LinearLayout wrapper;
	}

	public void setOnItemClickListner(AdapterInterface onItemClickListner) {
		this.onItemClickListner = onItemClickListner;
	}

	public interface AdapterInterface {
		/**
		 * selected is true when the modifier was checked and false when it was unchecked.
		 */
		void OnItemSelected(Modifier item, Boolean selected);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
