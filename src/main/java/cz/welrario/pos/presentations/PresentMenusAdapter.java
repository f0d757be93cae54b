/*
 * Renders the rows of an order's item list, one inflated layout per ItemsInOrder, showing name,
 * quantity, unit price for weighed goods, note and prices converted by the given exchange rate.
 * getView picks one of three branches. The first covers items of an order without a dependent
 * order. The second covers items with amount 0 in an order that has one, shown by their returned
 * amount on a white background. The third covers other items of such an order, shown on a light
 * red background. Every money value is divided by exchangeRate.getRate() and followed by its
 * currency symbol.
 */
package cz.welrario.pos.presentations;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PresentMenusAdapter extends ArrayAdapter<ItemsInOrder> {

    /**
     * Replaced in the constructor by the caller's list, which is the same list passed to
     * ArrayAdapter; rows read it through getItem.
     */
    ArrayList<ItemsInOrder> data = new ArrayList<ItemsInOrder>();
    int resourceId;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Conversion used for every displayed price; its rate must be nonzero, since double division
     * by zero would print Infinity or NaN.
     */
    ExchangeRates exchangeRate;

    public PresentMenusAdapter(Context context, int resourceId, ArrayList<ItemsInOrder> data, ExchangeRates exchangeRate) {
        super(context, resourceId, data);
        mContext = context;
        this.resourceId = resourceId;
        this.data = data;
        this.exchangeRate = exchangeRate;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemsInOrder i = getItem(position);


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(resourceId, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.iiiCount = (TextView) convertView.findViewById(R.id.iiiCount);
        holder.iiiName = (TextView) convertView.findViewById(R.id.iiiName);
        holder.iiiPrice = (TextView) convertView.findViewById(R.id.iiiPrice);
        holder.iiiDiscount = (TextView) convertView.findViewById(R.id.textsale);
        holder.iiiWeight = (TextView) convertView.findViewById(R.id.textweight);
        holder.iiiNote = (TextView) convertView.findViewById(R.id.textnote);
        holder.iiiName = (TextView) convertView.findViewById(R.id.iiiName);
        holder.iiiBeforeDiscount = (TextView) convertView.findViewById(R.id.iiiPriceBeforeDiscount);
        holder.iiiWrapper = (LinearLayout) convertView.findViewById(R.id.iiiWrapper);

        convertView.setTag(holder);

        // An empty or null product name gives the EmptyNameOfProduct string. Otherwise a Buttons
        // row whose item column matches the linked item's id supplies the name, and the product
        // name is used when no item is linked or no such button exists.
        if (i.getProductName() != null && !i.getProductName().isEmpty()) {

            if (i.getItem() != null) {
                // Runs one ActiveAndroid database query for each row rendered; executeSingle
                // yields the first match or null.
                Buttons button = new  Select().from(Buttons.class).where("item=?", i.getItem().getId()).executeSingle();
                if (button != null) {
                    holder.iiiName.setText(button.getName());
                } else {
                    holder.iiiName.setText(i.getProductName());
                }
            } else {
                holder.iiiName.setText(i.getProductName());
            }

        } else {
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        }

        // Branch for an order without a dependent order; the wrapper background is left as
        // inflated.
        if (i.getOrders().getDependentOrder() == null) {
            // Undiscounted line total, e.g. price_before_discount 50 and amount 2 give 100, shown
            // as 4.00 with a rate of 25.
            double full_price = i.getPrice_before_discount() * i.getAmount();

            // #.## drops trailing zeros and keeps at most two decimals: 2.0 shows as 2, 1.256 as
            // 1.26. For weighed items the next step replaces this text with the unit appended.
            holder.iiiCount.setText(new DecimalFormat("#.##").format(i.getAmount()));

            // For weighed items the weight line shows getPrice per unit, converted; e.g. price 120
            // at rate 1 gives 120.00, the symbol, a slash and the unit.
            if (i.getItem() != null && i.getItem().isWeigh()) {
                holder.iiiCount.setText(new DecimalFormat("#.##").format(i.getAmount()) + " " + i.getItem().getUnit());
                if (i.getItem() != null) {
                    // For weighed items this shows the per-unit price, except when
                    // getLiability_tender() is LIABILITY_TENDER_CONTAINER.
                    if (i.getItem().isWeigh() && i.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(String.format("%.2f", i.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + i.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (i.getNote() != null && !i.getNote().isEmpty())  {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(i.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }


            // String.format with %.2f uses the default locale, so the decimal separator may be a
            // comma; the String.valueOf wrapper leaves the text unchanged.
            String priceBefore = String.valueOf(String.format("%.2f", full_price / exchangeRate.getRate()));
            holder.iiiBeforeDiscount.setText(priceBefore + " " + exchangeRate.getCurrency_symbol());

            // Both discount views are hidden first and shown only when a discount applies, so an
            // undiscounted row shows just the price before discount.
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            if (i.getDiscount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount()) + " %");
                holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmount())/exchangeRate.getRate())  + " " + exchangeRate.getCurrency_symbol());
            }

            // Checked after the percentage, so when both discounts are nonzero this amount text
            // replaces the percentage text. The amount is converted but not rounded, e.g. 10 at
            // rate 25 shows as 0.4 with the symbol directly after it.
            if (i.getDiscount_in_amount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount_in_amount()/exchangeRate.getRate()) + exchangeRate.getCurrency_symbol());
                holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmount())/exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
            }

        } else if(i.getAmount() == 0) {
            double full_price = i.getPrice_before_discount() * i.getAmountReturn();

            holder.iiiCount.setText(String.valueOf(i.getAmountReturn()));
            holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

            if (i.getItem() != null && i.getItem().isWeigh()) {
                holder.iiiCount.setText(String.valueOf(i.getAmountReturn()) + " " + i.getItem().getUnit());
                if (i.getItem() != null) {
                    if (i.getItem().isWeigh()  && i.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(String.format("%.2f", i.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + i.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (i.getNote() != null && !i.getNote().isEmpty())  {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(i.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }



        // Same price layout as the first branch, with every quantity taken from getAmountReturn
        // instead of getAmount.
        String priceBefore = String.valueOf(String.format("%.2f", full_price / exchangeRate.getRate()));
            holder.iiiBeforeDiscount.setText(priceBefore + " " + exchangeRate.getCurrency_symbol());

        holder.iiiDiscount.setVisibility(View.GONE);
        holder.iiiPrice.setVisibility(View.GONE);

        if (i.getDiscount() != 0) {
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            holder.iiiPrice.setVisibility(View.VISIBLE);
            holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount()) + " %");
            holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmountReturn()) / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
        }

        if (i.getDiscount_in_amount() != 0) {
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            holder.iiiPrice.setVisibility(View.VISIBLE);
            holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount_in_amount() / exchangeRate.getRate()) + exchangeRate.getCurrency_symbol());
            holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmountReturn()) / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
        }


        } else {
            double full_price = i.getPrice_before_discount() * i.getAmount();

            holder.iiiCount.setText(String.valueOf(new DecimalFormat("#.##").format(i.getAmount())));
            holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));

            if (i.getItem() != null && i.getItem().isWeigh()) {
                holder.iiiCount.setText(new DecimalFormat("#.##").format(i.getAmount()) + " " + i.getItem().getUnit());
                if (i.getItem() != null) {
                    if (i.getItem().isWeigh()  && i.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(String.format("%.2f", i.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + i.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (i.getNote() != null && !i.getNote().isEmpty())  {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(i.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }


            String priceBefore = String.valueOf(String.format("%.2f", full_price / exchangeRate.getRate()));
            holder.iiiBeforeDiscount.setText(priceBefore + " " + exchangeRate.getCurrency_symbol());

            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            if (i.getDiscount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount()) + " %");
                holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmount()) / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
            }

            if (i.getDiscount_in_amount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(i.getDiscountReason() + " " + String.valueOf(i.getDiscount_in_amount() / exchangeRate.getRate()) + exchangeRate.getCurrency_symbol());
                holder.iiiPrice.setText(String.format("%.2f", (i.getPrice() * i.getAmount()) / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol());
            }
        }

        return convertView;
    }


    /**
     * Holds the row's views found after inflation; it is stored as the row's tag.
     */
    static class ViewHolder {
        TextView iiiCount;
        TextView iiiName;
        TextView iiiPrice;
        TextView iiiBeforeDiscount;
        TextView iiiDiscount;
        TextView iiiWeight;
        TextView iiiNote;
        LinearLayout iiiWrapper;
    }

    /**
     * Uses the position as the id, so ids do not stay with an item when items are added, removed
     * or reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
