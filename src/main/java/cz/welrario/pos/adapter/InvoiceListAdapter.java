/*
 * Lists the lines of an order in a swipeable list, where swiping a row reveals a delete button.
 * generateView inflates one of two layouts, depending on whether the line is in progress, and
 * stores a ViewHolder in the view's tag. fillValues then reads that tag and fills in the name,
 * amount, unit price, note, total and discount. Every money value is divided by the constructor's
 * exchange rate and suffixed with its currency symbol. Deleting goes through the CashdeskFragment
 * listener, which has to be set with setOnItemClickListner before any delete button is pressed.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class InvoiceListAdapter extends BaseSwipeAdapter {

    Context mContext;
    /**
     * Caller's list, kept by reference rather than copied, so the caller's later changes show
     * after a notifyDataSetChanged call.
     */
    ArrayList<ItemsInOrder> data = new ArrayList<>();
    /**
     * Reassigned on every generateView call; fillValues uses its own holder taken from the view's
     * tag instead.
     */
    private ViewHolder holder = null;
    CashdeskFragment onItemClickListner;
    int resourceId;
    /**
     * Supplies the divisor (getRate()) and the suffix (getCurrency_symbol()) for every amount this
     * adapter prints.
     */
    private ExchangeRates exchangeRate;

    public InvoiceListAdapter(Context mContext, ArrayList<ItemsInOrder> invoiceItems, ExchangeRates exchangeRate) {
        this.mContext = mContext;
        this.data = invoiceItems;
        this.exchangeRate = exchangeRate;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ItemsInOrder getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position itself rather than a model id, so a line's id changes when lines
        // before it are removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per layout (see getItemViewType and generateView), so a row view is reused
        // only for a line with the same in-progress state. The delete listener is set again in
        // fillValues so it uses the current position.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // 1 for lines in progress and 0 otherwise, matching the layout chosen in generateView.
        return data.get(i).isInProcess() ? 1 : 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // The same SwipeLayout id is used in both row layouts; generateView looks the layout up by
        // this id.
        return R.id.swipe;
    }

    public static class ViewHolder
    {
        public TextView iiiName;
        public TextView iiiCount;
        public TextView iiiPrice;
        public TextView iiiPrice_before_discount;
        public TextView iiiDiscount;
        public TextView iiiNote;
        public TextView iiiWeight;
        public LinearLayout iiiWrapper;
        /**
         * Model id of the line the view was generated for; fillValues does not update it when the
         * view is rebound to another position.
         */
        public Long id;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {

        View view;
        holder = null;
        // This choice must stay consistent with getItemViewType, or a reused view could carry the
        // wrong layout for its line.
        if (!data.get(position).isInProcess()) {
            view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_in_invoice, null);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_in_invoice_in_progress, null);
        }

        holder = new ViewHolder();
        holder.iiiCount = (TextView) view.findViewById(R.id.iiiCount);
        holder.iiiName = (TextView) view.findViewById(R.id.iiiName);
        holder.iiiPrice = (TextView) view.findViewById(R.id.iiiPrice);
        holder.iiiPrice_before_discount = (TextView) view.findViewById(R.id.iiiPrice_before_discount);
        holder.iiiDiscount = (TextView) view.findViewById(R.id.textsale);
        holder.iiiNote = (TextView) view.findViewById(R.id.textnote);
        holder.iiiWeight = (TextView) view.findViewById(R.id.textweight);
        holder.iiiWrapper = (LinearLayout) view.findViewById(R.id.iiiWrapper);
        holder.id = data.get(position).getId();

        view.setTag(holder);

        SwipeLayout swipeLayout = (SwipeLayout) (view.findViewById(getSwipeLayoutResourceId(position)));
        // Each time a row is swiped open, the trash icon plays a 500 ms Tada animation after a 100
        // ms delay.
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(layout.findViewById(R.id.trash));
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.deleteInvoiceItem(position);
            }
        });
        return view;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // Fill the views of the row being bound, not of the last generated one
        ViewHolder holder = (ViewHolder) convertView.getTag();
        convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.deleteInvoiceItem(position);
            }
        });
        ItemsInOrder itemsInOrder = getItem(position);
        double allCost;
        // The name comes from the Buttons row linked to the line's item when one exists, otherwise
        // from getProductName(). A null or empty product name shows EmptyNameOfProduct even when
        // such a button exists. A line with an item costs one ActiveAndroid query per bind.
        if (itemsInOrder.getProductName() != null && !itemsInOrder.getProductName().isEmpty()) {
            if (itemsInOrder.getItem() != null){
                Buttons buttonName = new Select().from(Buttons.class).where("item=?",itemsInOrder.getItem().getId()).executeSingle();
                if (buttonName != null){
                    holder.iiiName.setText(buttonName.getName());
                } else {
                    holder.iiiName.setText(itemsInOrder.getProductName());
                }
            } else {
                holder.iiiName.setText(itemsInOrder.getProductName());
            }
        } else {
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        }
        // Three display cases follow. With no dependent order, the row is a plain line and its
        // background is left untouched. With a dependent order and amount 0, getAmountReturn() is
        // used on a white background. With a dependent order and a nonzero amount, getAmount() is
        // used on a #ffcdd2 background.
        if (itemsInOrder.getOrders().getDependentOrder() == null) {

            // Total before discount is the unit price before discount times the amount, e.g. 12.50
            // × 3 = 37.50, which is then divided by the exchange rate for display.
            allCost = itemsInOrder.getPrice_before_discount() * itemsInOrder.getAmount();
            // DecimalFormat "#.##" keeps at most two decimals and drops trailing zeros, e.g. 2.0
            // shows as "2" and 1.5 as "1.5".
            holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmount()));

            if (itemsInOrder.getItem() != null && itemsInOrder.getItem().isWeigh()) {
                // Weighed items get their unit appended, replacing the count text set just above.
                holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmount()) + " "
                        + itemsInOrder.getItem().getUnit());

                if (itemsInOrder.getItem() != null) {
                    // The per-unit price is hidden when getLiability_tender() is
                    // LIABILITY_TENDER_CONTAINER, even for weighed items.
                    if (itemsInOrder.getItem().isWeigh() && itemsInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        // Unit price per weight unit, e.g. getPrice() 250 at rate 25 gives
                        // "10.00", then the symbol, "/" and the unit.
                        holder.iiiWeight.setText(
                                String.format("%.2f", itemsInOrder.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemsInOrder.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(itemsInOrder.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            // String.format without a Locale uses the device default, so the decimal separator
            // follows the device's language settings.
            String priceBeforeDiscount = String.valueOf(String.format("%.2f",allCost / exchangeRate.getRate()));
            holder.iiiPrice_before_discount.setText(priceBeforeDiscount + " " + exchangeRate.getCurrency_symbol());
            // Discount and final price start hidden and become visible only when one of the two
            // discounts below is nonzero.
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            // The percentage and amount discounts are checked in turn; if both are nonzero, the
            // amount block runs second and its text replaces the percentage text.
            if (itemsInOrder.getDiscount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                // The shown price uses getPrice() rather than getPrice_before_discount(), e.g.
                // 11.25 × 3 = 33.75 at rate 1.
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmount() / exchangeRate.getRate();
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount()) + " %");
                holder.iiiPrice.setText(String.format("%.2f",price) + " " + exchangeRate.getCurrency_symbol());
            }

            if (itemsInOrder.getDiscount_in_amount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmount() / exchangeRate.getRate();
                // The converted discount amount is printed with String.valueOf, so it is not
                // rounded to two places and has no space before the symbol.
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount_in_amount() / exchangeRate.getRate()) + "" + exchangeRate.getCurrency_symbol());
                holder.iiiPrice.setText(String.format("%.2f", price) + " " + exchangeRate.getCurrency_symbol());
            }

        } else if (itemsInOrder.getAmount() == 0){
            // A zero amount on a line with a dependent order: the returned amount replaces
            // getAmount() in the count, the total and the discounted price.
            allCost = itemsInOrder.getPrice_before_discount() * itemsInOrder.getAmountReturn();
            holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmountReturn()));
            // Both dependent-order branches set the background explicitly, so a reused row does
            // not keep the other branch's color.
            holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));

            if (itemsInOrder.getItem() != null && itemsInOrder.getItem().isWeigh()) {
                holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmountReturn()) + " "
                        + itemsInOrder.getItem().getUnit());

                if (itemsInOrder.getItem() != null) {
                    // Same weight-line rule as the plain case above, using the returned amount
                    // only for the count.
                    if (itemsInOrder.getItem().isWeigh() && itemsInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(
                                String.format("%.2f", itemsInOrder.getPrice() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemsInOrder.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(itemsInOrder.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            String priceBeforeDiscount = String.valueOf(String.format("%.2f", allCost / exchangeRate.getRate()));
            holder.iiiPrice_before_discount.setText(priceBeforeDiscount + " " + exchangeRate.getCurrency_symbol());
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            if (itemsInOrder.getDiscount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                // e.g. getPrice() 4 and getAmountReturn() 2.5 give "10.00" at rate 1.
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmountReturn() / exchangeRate.getRate();
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount()) + " %");
                holder.iiiPrice.setText(String.format("%.2f",price) + " " + exchangeRate.getCurrency_symbol());
            }

            if (itemsInOrder.getDiscount_in_amount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmountReturn() / exchangeRate.getRate();
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount_in_amount() / exchangeRate.getRate()) + "" + exchangeRate.getCurrency_symbol());
                holder.iiiPrice.setText(String.format("%.2f", price) + " " + exchangeRate.getCurrency_symbol());
            }

        } else {
            allCost = itemsInOrder.getPrice_before_discount() * itemsInOrder.getAmount();
            holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmount()));
            // Dependent-order lines that still have a nonzero amount get this background.
            holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));

            // From here on, display matches the plain-line case, apart from the background set
            // above.
            if (itemsInOrder.getItem() != null && itemsInOrder.getItem().isWeigh()) {
                holder.iiiCount.setText(new DecimalFormat("#.##").format(itemsInOrder.getAmount()) + " "
                        + itemsInOrder.getItem().getUnit());

                if (itemsInOrder.getItem() != null) {
                    if (itemsInOrder.getItem().isWeigh() && itemsInOrder.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(
                                String.format("%.2f",itemsInOrder.getPrice()/exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + itemsInOrder.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            if (itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(itemsInOrder.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            String priceBeforeDiscount = String.valueOf(String.format("%.2f", allCost / exchangeRate.getRate()));
            holder.iiiPrice_before_discount.setText(priceBeforeDiscount + " " + exchangeRate.getCurrency_symbol());
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            if (itemsInOrder.getDiscount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmount() / exchangeRate.getRate();
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount()) + " %");
                holder.iiiPrice.setText(String.format("%.2f", price) + " " + exchangeRate.getCurrency_symbol());
            }

            if (itemsInOrder.getDiscount_in_amount() != 0.00) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                double price = itemsInOrder.getPrice() * itemsInOrder.getAmount() / exchangeRate.getRate();
                holder.iiiDiscount.setText(itemsInOrder.getDiscountReason() + " " + String.valueOf(itemsInOrder.getDiscount_in_amount() / exchangeRate.getRate()) + exchangeRate.getCurrency_symbol());
                holder.iiiPrice.setText(String.format("%.2f", price) + " " + exchangeRate.getCurrency_symbol());
            }
        }
    }

    /**
     * Must be set before any delete button is pressed; both delete handlers call it without a null
     * check.
     */
    public void setOnItemClickListner(CashdeskFragment listner) {
        onItemClickListner = listner;
    }

    /**
     * Only deleteInvoiceItem is called from within this adapter.
     */
    public interface CashdeskFragment {
        void deleteInvoiceItem(int position);
        boolean dispatchKeyEvent(KeyEvent event);
        void editAVariantInCart(ItemsInOrder item);
    }

    /**
     * Returns the same line as getItem(position).
     */
    public ItemsInOrder getItemInOrder(int position) {
        return data.get(position);
    }
}
