/*
 * Shows a searchable product list. Each row carries an item's name, measure, barcode and SKU,
 * category and supplier, price, discounted price and stock level. Two list references are kept:
 * origdata is the full set and data is what the view currently shows. The Filter reads origdata
 * and publishResults swaps data, after which getCount and getView work only from data. Money is
 * formatted through the Base instance given to the constructor, and row taps go to an
 * ItemsInterface that must be set through setOnItemClickListner before a row is tapped.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.Base;
import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;

import java.util.ArrayList;

public class ItemsListAdapter extends ArrayAdapter<Items> implements Filterable {

    /**
     * Rows currently shown; replaced by each filter publish, so it may be a subset of origdata.
     */
    ArrayList<Items> data = new ArrayList<Items>();
    /**
     * Full unfiltered list that every search runs against.
     */
    ArrayList<Items> origdata = new ArrayList<Items>();
    ItemsInterface onItemClickListner;
    private LayoutInflater mInflater;
    public ImageLoader imageLoader;
    Base base;

    public ItemsListAdapter(Context context, int textViewResourceId,
                           ArrayList<Items> objects, Base base) {
        super(context, textViewResourceId, objects);

        // Both lists start as the same instance that is handed to ArrayAdapter, so until a filter
        // publishes, the view shows exactly the caller's list.
        this.base = base;
        this.origdata = objects;
        data = objects;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    /**
     * Replaces both the shown and the full list with the same new list; it does not call
     * notifyDataSetChanged, so the view refreshes only when the caller or a later filter publish
     * does.
     */
    public void setItems(ArrayList<Items> i){
        origdata = i;
        data = i;
    }

    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Items> tempList = new ArrayList<Items>();
            // matches the constraint against name, ascii name, barcode, sku, category and supplier
            if (constraint != null && origdata != null) {

                int length = origdata.size();
                int i = 0;
                while (i < length) {

                    Items item = origdata.get(i);
                    // String.valueOf lets null fields be compared without throwing, and the
                    // else-if chain stops at the first matching field, so each item is added at
                    // most once and in its original order.
                    if (String.valueOf(item.getName()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    } else
                    if (String.valueOf(item.getAscii()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    } else
                    if (String.valueOf(item.getBarcode()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    } else
                    if (String.valueOf(item.getSku()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    } else
                    if (String.valueOf(item.getCategoryName()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    } else
                    if (String.valueOf(item.getSupplierName()).toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(item);
                    }

                    i++;
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // Null values, as produced for a null constraint, restore the full list instead of a
            // filtered one.
            data = results.values != null ? (ArrayList<Items>) results.values : origdata;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Counts data rather than the list held by ArrayAdapter, so the list view sees the filtered
     * size.
     */
    public int getCount() {
        return data.size();
    }

    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView name;
        TextView measure;
        TextView barcode_item_id;
        TextView category_supplier;
        TextView price;
        TextView discount_price;
        TextView inventory;
        LinearLayout layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated and its views looked up once; recycled rows reuse the holder
        // stored in the tag, so the lookups are skipped while scrolling.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_itemslist, parent,
                    false);

            viewHolder = new ViewHolder();


            viewHolder.name = (TextView) convertView.findViewById(R.id.items_list___name);
            viewHolder.measure = (TextView) convertView.findViewById(R.id.items_list___measure);
            viewHolder.barcode_item_id = (TextView) convertView.findViewById(R.id.items_list___barcode_item_id);
            viewHolder.category_supplier = (TextView) convertView.findViewById(R.id.items_list___category_supplier);
            viewHolder.price = (TextView) convertView.findViewById(R.id.items_list___price);
            viewHolder.discount_price = (TextView) convertView.findViewById(R.id.items_list___discount_price);
            viewHolder.inventory = (TextView) convertView.findViewById(R.id.items_list___discount_inventory);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.items_list___layout);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads from data, not ArrayAdapter's getItem, so positions match the filtered list that
        // getCount reports.
        final Items item = data.get(position);

        viewHolder.name.setText(item.getName());
        viewHolder.measure.setText(item.getMeasureText());

        // A missing barcode, SKU, category or supplier shows as "-", so both "a | b" lines always
        // keep two halves.
        String barcode = "-";
        if (item.getBarcode() != null) {
            barcode = item.getBarcode();
        }
        String sku = "-";
        if (item.getSku() != null) {
            sku = item.getSku();
        }
        viewHolder.barcode_item_id.setText(barcode + " | " + sku);

        String category = "-";
        if (item.getCategoryName() != null){
            category = item.getCategoryName();
        }
        String supplier = "-";
        if (item.getSupplierName() != null){
            supplier = item.getSupplierName();
        }
        viewHolder.category_supplier.setText(category + " | " + supplier);

        viewHolder.price.setText(item.getPrice() != null ? base.showMoneyNice(item.getPrice()) : "");

        // The discounted price is shown only when present and different from the price; any
        // NullPointerException while building it blanks the field instead of failing the whole
        // row.
        try {
            viewHolder.discount_price.setText(item.getPriceAfterDiscount() != null && !item.getPriceAfterDiscount().equals(item.getPrice()) ? base.showMoneyNice(item.getPriceAfterDiscount()) : "");
        } catch (NullPointerException e){
            viewHolder.discount_price.setText("");
        }

        // Stock text appears only for inventory items: weighed items show the quantity with the
        // element's unit shortcut, others with the localized pieces label; both paths need
        // getElement to be non-null whenever isInventory is true.
        if (item.isWeigh()){
            viewHolder.inventory.setText(item.isInventory() ? item.getElement().getQuantity() + " " + item.getElement().getUnitShortcut() : "");
        } else {
            viewHolder.inventory.setText(item.isInventory() ? item.getElement().getQuantity() + " " + getContext().getResources().getString(R.string.pcs) : "");
        }

        if (item.isInventory()){
            // The element's colour string goes through Color.parseColor, which throws on a format
            // it does not accept.
            viewHolder.inventory.setTextColor(Color.parseColor(item.getElement().getColor()));
        }

        // A new listener is attached on every bind so that a recycled row reports the item it now
        // shows, not the one it was inflated for.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnItemClicked(item);
            }
        });




        return convertView;

    }

    public void setOnItemClickListner(ItemsInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Callback through which the host receives the tapped item.
     */
    public interface ItemsInterface {
        void OnItemClicked(Items item);
    }
}
