/*
 * Lists a group's modifiers as plain tappable rows for one-choice picking. Each row shows the
 * modifier name and, when set, its extra price. A tap passes the row's Modifier to the
 * AdapterInterface set through setOnItemClickListner. No checked state is drawn, so the
 * ModifierItemOrder in each ModifierModel is not read.
 */
package cz.welrario.pos.modifiers.items.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.modifiers.items.model.ModifierModel;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;

public class ModifierSingleAdapter extends ArrayAdapter<ModifierModel> {
	private Context mContext;
	private LayoutInflater mInflater;
	int resourceId;
	ArrayList<ModifierModel> data = new ArrayList<>();
	AdapterInterface onItemClickListner;

	public ModifierSingleAdapter(Context context, int resource, ArrayList<ModifierModel> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.resourceId = resource;
		this.data = objects;
		mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ModifierModel item = getItem(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, with convertView left unused.
		View rowView = inflater.inflate(resourceId, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) rowView.findViewById(R.id.name);
		viewHolder.extra_price = (TextView) rowView.findViewById(R.id.extra_price);
		viewHolder.wrapper = (LinearLayout) rowView.findViewById(R.id.wrapper);
		rowView.setTag(viewHolder);

		viewHolder.name.setText(item.getModifier().getName());

		// A null extra price leaves the layout's default text in the price view.
		if (item.getModifier().getExtraPrice() != null)
			viewHolder.extra_price.setText(Utils.normalizeMoney(item.getModifier().getExtraPrice().doubleValue()));

		viewHolder.wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the Modifier is passed, not the position or ModifierModel, so the caller
				// decides what the choice replaces.
				onItemClickListner.OnItemClicked(item.getModifier());
			}
		});

		return rowView;
	}

	static class ViewHolder {
		TextView name;
		TextView extra_price;
		LinearLayout wrapper;
	}

	public void setOnItemClickListner(AdapterInterface onItemClickListner) {
		this.onItemClickListner = onItemClickListner;
	}

	public interface AdapterInterface {
		void OnItemClicked(Modifier item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
