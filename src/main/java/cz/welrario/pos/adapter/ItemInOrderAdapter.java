/*
 * Builds one ListView row per order item, showing quantity times unit price, the name with its
 * note, the final price and, when it differs, the price before discount. Each getView call
 * inflates a fresh row from the layout id given to the constructor, fills a new ViewHolder and
 * tags the row with it.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.util.ArrayList;

public class ItemInOrderAdapter extends ArrayAdapter<ItemsInOrder> {

    static class ViewHolder {
        TextView iiiCount;
        TextView iiiName;
        TextView iiiPrice;
        TextView iiiDiscount;
        TextView iiiBeforeDiscount;
    }

    ArrayList<ItemsInOrder> data = new ArrayList<>();
    private Context mContext;
    int resourceId;
    ExchangeRates exchangeRates;
    private LayoutInflater mInflater;

    public ItemInOrderAdapter(Context context, int layoutResourceId, ArrayList<ItemsInOrder> data, ExchangeRates exchangeRates) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.resourceId = layoutResourceId;
        this.data = data;
        this.exchangeRates = exchangeRates;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemsInOrder item = getItem(position);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(resourceId, parent, false);

        ItemInOrderAdapter.ViewHolder holder = new ViewHolder();
        holder.iiiCount = rowView.findViewById(R.id.iiiCount);

        holder.iiiName = rowView.findViewById(R.id.iiiName);
        holder.iiiPrice = rowView.findViewById(R.id.iiiPrice);
        holder.iiiDiscount = rowView.findViewById(R.id.textsale);
        holder.iiiBeforeDiscount = rowView.findViewById(R.id.iiiPriceBeforeDiscount);
        rowView.setTag(holder);

        holder.iiiCount.setText(String.valueOf(item.getAmount()) + " x " + item.getPrice_before_discount());
        // A non-empty note is appended in parentheses, so a note "no sugar" on "Tea" gives "Tea
        // (no sugar)".
        holder.iiiName.setText(String.valueOf(item.getProductName())
                + (item.getNote() != null && !item.getNote().isEmpty() ? " (" + item.getNote() + ")" : ""));
        holder.iiiPrice.setText(String.format("%.2f", item.getFinalPrice()));

        // The before-discount label is filled only when that price differs from the final price;
        // otherwise it is blanked.
        holder.iiiBeforeDiscount.setText(item.getFinalPriceBeforeDiscount() != item.getFinalPrice() ? String.format("%.2f", item.getFinalPriceBeforeDiscount()) : "");

        // An amount discount takes precedence over a percentage one and is shown for the whole
        // line as the per-piece discount times the amount, so 5 off each of 3 pieces shows 15; the
        // label otherwise keeps the visibility set in the layout.
        if (item.isInDiscount()) {
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            if(item.getDiscount_in_amount() > 0 ){
                holder.iiiDiscount.setText(item.getDiscountReason() + " (-" + item.getDiscount_in_amount() * item.getAmount() + ")");
            } else if(item.getDiscount() > 0) {
                holder.iiiDiscount.setText(item.getDiscountReason() + " (" + String.valueOf(item.getDiscount()) + " %)");
            }
        }


        return rowView;
    }

    /**
     * Ids are list positions, so they do not stay attached to an item when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
