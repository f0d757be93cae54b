/*
 * Renders the current order's line items in a RecyclerView, with one extra footer row after the
 * last item. Each bind picks the row's display name, where a Buttons record linked to the item
 * overrides the product name. It then chooses the quantity source and background according to
 * whether the order has a dependent order, and formats counts, per-unit weight prices, notes and
 * discounted totals, dividing every money value by the shared ExchangeRates rate. Taps on the row
 * body and on the plus and minus controls go to the CashdeskFragment listener, which must be set
 * with setOnItemClickListner before any row is tapped. The list is held by reference and replaced
 * through setData or clear.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import cz.welrario.pos.Constant;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The view type of each position is a layout resource id, so onCreateViewHolder can inflate it
 * directly without a lookup table.
 */
public class InvoiceListRecyclerView extends RecyclerView.Adapter<InvoiceListRecyclerView.ViewHolder>{

    /**
     * Looks up the row's child views once per inflated row so that binding does not repeat
     * findViewById; iiiDiscount, iiiNote and iiiWeight come from the ids textsale, textnote and
     * textweight. In the footer layout, any of these ids that are absent resolve to null, which
     * does no harm because footer rows return before any field is touched.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public Long id;
        public Button swipeDelete;
        public LinearLayout swipeLayout;
        public TextView iiiCount;
        public TextView iiiPlus;
        public TextView iiiMinus;
        public TextView iiiName;
        public TextView iiiPrice;
        public TextView iiiPrice_before_discount;
        public TextView iiiDiscount;
        public TextView iiiNote;
        public TextView iiiWeight;
        public LinearLayout iiiWrapper;

        public ViewHolder(View itemView) {
            super(itemView);
            swipeDelete = itemView.findViewById(R.id.delete);
            swipeLayout = itemView.findViewById(R.id.swipe);
            iiiCount = itemView.findViewById(R.id.iiiCount);
            iiiPlus = itemView.findViewById(R.id.iiiPlus);
            iiiMinus = itemView.findViewById(R.id.iiiMinus);
            iiiName = itemView.findViewById(R.id.iiiName);
            iiiPrice = itemView.findViewById(R.id.iiiPrice);
            iiiPrice_before_discount = itemView.findViewById(R.id.iiiPrice_before_discount);
            iiiDiscount = itemView.findViewById(R.id.textsale);
            iiiNote = itemView.findViewById(R.id.textnote);
            iiiWeight = itemView.findViewById(R.id.textweight);
            iiiWrapper = itemView.findViewById(R.id.iiiWrapper);
        }
    }

    /**
     * Receives row taps; it stays null until setOnItemClickListner is called, and every click
     * handler dereferences it.
     */
    protected CashdeskFragment onItemClickListner;
    /**
     * Shared with the caller by reference: the constructor and setData store the given list, so
     * changes the caller makes to it appear at the next bind.
     */
    protected ArrayList<ItemsInOrder> data = new ArrayList<>();
    protected Context mContext;
    protected int resourceId;
    protected InvoiceListRecyclerView.ViewHolder holder = null;
    /**
     * Conversion used for every displayed amount: stored values are divided by getRate() and
     * followed by getCurrency_symbol(), so at a rate of 25 a stored 100 shows as "4.00".
     */
    protected ExchangeRates exchangeRate;
    protected int layout;
    /**
     * Callbacks the hosting screen implements; within this adapter only editAVariantInCart,
     * itemAdd and itemRemove are invoked, each from a click handler set in onBindViewHolder.
     */
    public interface CashdeskFragment {
        public void editAVariantInCart(ItemsInOrder order);
        public void deleteInvoiceItem(int position);
        public void itemAdd(ItemsInOrder order);
        public void itemRemove(ItemsInOrder order);
        public boolean dispatchKeyEvent(KeyEvent event);
        public void toggleTakeaway(ItemsInOrder order);
    }


    /**
     * Keeps the context for string and drawable lookups; the list is stored as given, not copied.
     */
    public InvoiceListRecyclerView(Context context, ArrayList<ItemsInOrder> itemsInOrders, ExchangeRates exchangeRate) {
        this.mContext = context;
        this.data = itemsInOrders;
        this.exchangeRate = exchangeRate;
        layout = R.layout.grid_item_in_invoice;
    }


    /**
     * Reports the model's persistent id as the row id; only positions below data.size() have a
     * model, so the footer position has none to report.
     */
    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }

    /**
     * One more than the list size to make room for the footer, so an empty order still produces
     * one row.
     */
    @Override
    public int getItemCount() {
        return data.size() + 1;
    }

    /**
     * viewType is whatever getItemViewType returned, either the item row layout or the footer
     * layout, inflated without attaching it to the parent.
     */
    @Override
    public InvoiceListRecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new InvoiceListRecyclerView.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final InvoiceListRecyclerView.ViewHolder holder, final int position) {

        // The footer sits at position data.size(); it has no model and keeps its layout exactly as
        // inflated.
        if(data.size() == position) { //footer
            return;
        }

        ItemsInOrder order = data.get(position);

        // On non-phone resources the plus and minus controls are made visible first; weighed items
        // hide them again further down.
        if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            holder.iiiPlus.setVisibility(View.VISIBLE);
            holder.iiiMinus.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, so any takeaway icon left by a previously bound item is cleared
        // before deciding whether this one needs it.
        holder.iiiName.setCompoundDrawables(null,null,null,null);

        if (order.getProductName() == null || order.getProductName().isEmpty()) {
            holder.iiiName.setText(mContext.getResources().getString(R.string.EmptyNameOfProduct));
        } else {
            if (order.getItem() != null) {
                // Runs an ActiveAndroid query on every bind for the first Buttons row whose item
                // column matches this item's id; when one exists, its name is shown instead of the
                // product name.
                Buttons buttons = new Select().from(Buttons.class).where("item=?", order.getItem().getId()).executeSingle();
                if (buttons != null) {
                    holder.iiiName.setText(buttons.getName());
                } else {
                    holder.iiiName.setText(order.getProductName());
                }
                // The takeaway marker appears only for items whose takeaway tax differs by id from
                // their normal tax; the selected drawable marks a line currently switched to
                // takeaway tax.
                if (order.getItem().getTakeawayTax() != null &&
                        !order.getItem().getTakeawayTax().getId().equals(order.getItem().getTax().getId())) {
                    if(order.isTaxTakeaway()) {
                        holder.iiiName.setCompoundDrawablesWithIntrinsicBounds( null, null, mContext.getResources().getDrawable(R.drawable.takeaway_selected), null);
                    } else {
                        holder.iiiName.setCompoundDrawablesWithIntrinsicBounds( null, null, mContext.getResources().getDrawable(R.drawable.takeaway), null);
                    }
                }
            } else {
                holder.iiiName.setText(order.getProductName());
            }
        }



        // Three nearly identical branches follow that differ only in the quantity shown and priced
        // and in the background. With a dependent order, a zero amount means the line is shown by
        // getAmountReturn on a white background, and a non-zero amount is shown by getAmount on a
        // tinted one. Without a dependent order getAmount is used and the background is left
        // unchanged.
        if (order.getOrders().getDependentOrder() != null) {
            if (order.getAmount() == 0) {
                //je nacitana objednavka
                double price = (order.getPrice_before_discount() * order.getAmountReturn());
                // The "#.##" pattern drops trailing zeros and keeps at most two decimals: 2.0
                // shows as "2", 1.5 as "1.5" and 1.256 as "1.26".
                holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmountReturn()));
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                // Weighed items are not stepped by one, so plus and minus are hidden and the
                // quantity carries the item's unit, for example "0.35 kg".
                if (order.getItem() != null && order.getItem().isWeigh()) {
                    holder.iiiPlus.setVisibility(View.GONE);
                    holder.iiiMinus.setVisibility(View.GONE);
                    holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmountReturn())+" "+order.getItem().getUnit());

                    if (order.getItem() != null) {
                        // The per-unit price line is skipped when the liability tender equals the
                        // container constant; otherwise it shows getPrice divided by the rate per
                        // unit, so a price of 120 at rate 1 with unit kg gives "120.00" plus the
                        // symbol and "/kg".
                        if (order.getItem().isWeigh() == true && order.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE);
                            holder.iiiWeight.setText(String.format("%.2f",order.getPrice()/exchangeRate.getRate())+" "+exchangeRate.getCurrency_symbol()+
                                    "/"+order.getItem().getUnit());
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }
                if (order.getNote() != null && !order.getNote().isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(order.getNote());
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                // Here price is the pre-discount line total: with price_before_discount 50,
                // quantity 2 and rate 25 it becomes 100 / 25 = 4, shown as "4.00" plus the symbol.
                price = price/exchangeRate.getRate();

                holder.iiiPrice_before_discount.setText(String.format("%.2f", price)+" "+
                        exchangeRate.getCurrency_symbol());

                // Show different price to user if there is some discount
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                // A percentage discount reveals both labels and shows the discounted total,
                // getPrice times the same quantity, converted by the rate. If an amount discount
                // is also set, the block below overwrites both texts, so the amount discount is
                // what appears.
                if (order.getDiscount() != 0) {
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiDiscount.setText(order.getDiscountReason()+" "+String.valueOf(order.getDiscount())+" %");
                    price = (order.getPrice() * order.getAmountReturn());
                    price = price/exchangeRate.getRate();
                    holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
                }

                // The amount discount is converted by the rate but printed with String.valueOf
                // rather than the "%.2f" pattern used for prices, and no space separates it from
                // the currency symbol.
                if (order.getDiscount_in_amount() != 0) {
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiDiscount.setText(order.getDiscountReason()+" "+
                            String.valueOf(order.getDiscount_in_amount() / exchangeRate.getRate())+exchangeRate.getCurrency_symbol());

                    price = (order.getPrice() * order.getAmountReturn());
                    price = price/exchangeRate.getRate();
                    holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
                }
            } else {
                //je nacitana objednavka
                double price = (order.getPrice_before_discount() * order.getAmount());
                holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmount()));
                // Same steps as the zero-amount branch above, but driven by getAmount; the tinted
                // background tells these lines apart from the white ones.
                holder.iiiWrapper.setBackgroundColor(Color.parseColor("#ffcdd2"));
                if (order.getItem() != null && order.getItem().isWeigh()) {
                    holder.iiiPlus.setVisibility(View.GONE);
                    holder.iiiMinus.setVisibility(View.GONE);
                    holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmount())+" "+order.getItem().getUnit());

                    if (order.getItem() != null) {
                        if (order.getItem().isWeigh() == true && order.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                            holder.iiiWeight.setVisibility(View.VISIBLE);
                            holder.iiiWeight.setText(String.format("%.2f",order.getPrice()/exchangeRate.getRate())+" "+exchangeRate.getCurrency_symbol()+
                                    "/"+order.getItem().getUnit());
                        } else {
                            holder.iiiWeight.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }
                if (order.getNote() != null && !order.getNote().isEmpty()) {
                    holder.iiiNote.setVisibility(View.VISIBLE);
                    holder.iiiNote.setText(order.getNote());
                } else {
                    holder.iiiNote.setVisibility(View.GONE);
                }

                price = price/exchangeRate.getRate();

                holder.iiiPrice_before_discount.setText(String.format("%.2f", price)+" "+
                        exchangeRate.getCurrency_symbol());

                // Show different price to user if there is some discount
                holder.iiiDiscount.setVisibility(View.GONE);
                holder.iiiPrice.setVisibility(View.GONE);

                if (order.getDiscount() != 0) {
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiDiscount.setText(order.getDiscountReason()+" "+String.valueOf(order.getDiscount())+" %");
                    price = (order.getPrice() * order.getAmount());
                    price = price/exchangeRate.getRate();
                    holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
                }

                if (order.getDiscount_in_amount() != 0) {
                    holder.iiiDiscount.setVisibility(View.VISIBLE);
                    holder.iiiPrice.setVisibility(View.VISIBLE);
                    holder.iiiDiscount.setText(order.getDiscountReason()+" "+
                            String.valueOf(order.getDiscount_in_amount() / exchangeRate.getRate())+exchangeRate.getCurrency_symbol());

                    price = (order.getPrice() * order.getAmount());
                    price = price/exchangeRate.getRate();
                    holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
                }
            }
        } else {
            // No dependent order: the same formatting driven by getAmount, without setting the
            // wrapper background.
            double price = (order.getPrice_before_discount() * order.getAmount());
            holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmount()));
            if (order.getItem() != null && order.getItem().isWeigh())
            {
                holder.iiiPlus.setVisibility(View.GONE);
                holder.iiiMinus.setVisibility(View.GONE);
                holder.iiiCount.setText(new DecimalFormat("#.##").format(order.getAmount())+" "+order.getItem().getUnit());

                if (order.getItem() != null) {
                    if (order.getItem().isWeigh() == true && order.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
                        holder.iiiWeight.setVisibility(View.VISIBLE);
                        holder.iiiWeight.setText(String.format("%.2f",order.getPrice()/exchangeRate.getRate())+" "+exchangeRate.getCurrency_symbol()+
                                "/"+order.getItem().getUnit());
                    } else {
                        holder.iiiWeight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }
            if (order.getNote() != null && !order.getNote().isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(order.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            price = price/exchangeRate.getRate();

            holder.iiiPrice_before_discount.setText(String.format("%.2f", price)+" "+
                    exchangeRate.getCurrency_symbol());

            // Show different price to user if there is some discount
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);

            if (order.getDiscount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(order.getDiscountReason()+" "+String.valueOf(order.getDiscount())+" %");
                price = (order.getPrice() * order.getAmount());
                price = price/exchangeRate.getRate();
                holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
            }

            if (order.getDiscount_in_amount() != 0) {
                holder.iiiDiscount.setVisibility(View.VISIBLE);
                holder.iiiPrice.setVisibility(View.VISIBLE);
                holder.iiiDiscount.setText(order.getDiscountReason()+" "+
                        String.valueOf(order.getDiscount_in_amount() / exchangeRate.getRate())+exchangeRate.getCurrency_symbol());

                price = (order.getPrice() * order.getAmount());
                price = price/exchangeRate.getRate();
                holder.iiiPrice.setText(String.format("%.2f", price)+" "+exchangeRate.getCurrency_symbol());
            }
        }


        // Each handler captures the position given to this bind and rereads data at click time; a
        // line flagged isInProcess ignores the tap.
        holder.iiiWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.get(position).isInProcess()){
                    return;
                }
                onItemClickListner.editAVariantInCart(data.get(position));
            }
        });


        // Minus and plus pass the line object itself, not its position, to itemRemove and itemAdd,
        // leaving the quantity change to the host.
        holder.iiiMinus.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.get(position).isInProcess()){
                    return;
                }
                onItemClickListner.itemRemove(data.get(position));
            }
        });


        holder.iiiPlus.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.get(position).isInProcess()){
                    return;
                }
                onItemClickListner.itemAdd(data.get(position));
            }
        });

    }


    /**
     * Every index below data.size() is an item row, and the single index equal to data.size() is
     * the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if(position < data.size()){
            return R.layout.grid_item_in_invoice;
        } else {
            return R.layout.order_list_footer;
        }
    }


    /**
     * Must be called before any row is tapped, because the click handlers use this field without a
     * null check.
     */
    public void setOnItemClickListner(final CashdeskFragment listner){
        this.onItemClickListner = listner;
    }

    public ItemsInOrder getItemInOrder(int position){
        return data.get(position);
    }

    /**
     * Neither setData nor clear notifies the RecyclerView, so the caller has to trigger a notify
     * afterwards for the screen to change.
     */
    public void setData(ArrayList<ItemsInOrder> data) {
        this.data = data;
    }

    public ArrayList<ItemsInOrder> getData() {
        return data;
    }

    /**
     * Assigns a new empty list rather than emptying the caller's list, so the caller's reference
     * keeps its items; the footer becomes the only row.
     */
    public void clear(){
        data = new ArrayList<>();
    }
}
