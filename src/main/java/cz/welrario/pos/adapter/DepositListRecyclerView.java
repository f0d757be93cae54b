/*
 * Backs a RecyclerView of deposit items in the cart, followed by one extra footer row.
 * getItemViewType returns a layout resource id, which onCreateViewHolder inflates directly into an
 * InvoiceListRecyclerView.ViewHolder. onBindViewHolder fills item rows with amount, name, weight
 * price, note and converted total, and leaves the footer untouched. Taps on a row, on minus and on
 * plus reach the CashdeskFragment set through setOnItemClickListner as edit, remove and add calls
 * with the item. setData and clear replace the list reference held in data.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;

public class DepositListRecyclerView extends RecyclerView.Adapter<InvoiceListRecyclerView.ViewHolder > {
    protected ArrayList<DepositElement> data = new ArrayList<>();
    protected ViewHolder holder = null;
    protected Context mContext;
    protected int resourceId;
    protected int layout;
    protected ExchangeRates exchangeRate;

    /**
     * The constructor looks up each row view by id; a view missing from the inflated layout stays
     * null.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {

        public LinearLayout swipeLayout;
        public Button swipeDelete;
        public LinearLayout iiiWrapper;
        public TextView iiiCount;
        public TextView iiiPlus;
        public TextView iiiMinus;
        public TextView iiiPrice_before_discount;
        public TextView iiiDiscount;
        public TextView iiiNote;
        public TextView iiiWeight;
        public TextView iiiName;
        public TextView iiiPrice;
        public Long id;

        public ViewHolder(View v) {
            super(v);
            swipeDelete = (Button) v.findViewById(R.id.delete);
            swipeLayout = (LinearLayout) v.findViewById(R.id.swipe);

            iiiCount = (TextView) v.findViewById(R.id.iiiCount);
            iiiPlus = (TextView) v.findViewById(R.id.iiiPlus);
            iiiMinus = (TextView) v.findViewById(R.id.iiiMinus);

            iiiName = (TextView) v.findViewById(R.id.iiiName);
            iiiPrice = (TextView) v.findViewById(R.id.iiiPrice);
            iiiPrice_before_discount = (TextView) v.findViewById(R.id.iiiPrice_before_discount);
            iiiDiscount = (TextView) v.findViewById(R.id.textsale);
            iiiNote = (TextView) v.findViewById(R.id.textnote);
            iiiWeight = (TextView) v.findViewById(R.id.textweight);

            iiiWrapper = (LinearLayout) v.findViewById(R.id.iiiWrapper);
        }
    }



    public interface CashdeskFragment {
        void deleteInvoiceItem(int position);
        void editAVariantInCart(DepositElement e);
        void itemRemove(DepositElement e);
        void itemAdd(DepositElement e);
        boolean dispatchKeyEvent(KeyEvent event);
    }

    /**
     * This must be set before any row, minus or plus tap, because the click handlers call it
     * without a null check.
     */
    protected CashdeskFragment onItemClickListner;


    public DepositListRecyclerView(Context context, ArrayList<DepositElement> objects, ExchangeRates oldExchangeRate) {
        this.mContext = context;
        this.data = objects;
        this.exchangeRate = oldExchangeRate;
        layout = R.layout.grid_item_in_invoice;
    }

    /**
     * Ids come from the items themselves rather than from positions; the footer position has no
     * item behind it.
     */
    @Override
    public long getItemId(int position) {
        return data.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer: 3 items give 4 rows, with positions 0 to 2 as items and
        // position 3 as the footer.
        return data.size() + 1; //for footer
    }

    @Override
    public InvoiceListRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType here is the layout id from getItemViewType, so this one call inflates both item
        // rows and the footer.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        return new InvoiceListRecyclerView.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InvoiceListRecyclerView.ViewHolder holder, final int position) {
        if (data.size() == position) { // footer
            return;
        }
        // Where R.bool.is_phone is false, plus and minus are shown. On phones their visibility is
        // left as the layout or an earlier binding set it.
        if(!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)){
            holder.iiiPlus.setVisibility(View.VISIBLE);
            holder.iiiMinus.setVisibility(View.VISIBLE);
        }

        final DepositElement receipt = data.get(position);

        final Element dataItem = receipt.getElement();
        double priceTot = dataItem.getCost() * receipt.getAmount();

        // Populate
        holder.iiiCount.setText(String.valueOf(receipt.getAmount()));
        holder.iiiName.setText(dataItem.getName());

        // Weighed items hide plus and minus, even on tablets. They show the amount with its unit
        // and a per-unit price, cost divided by the rate, printed unrounded.
        if(dataItem.isWeigh()){
            holder.iiiPlus.setVisibility(View.GONE);
            holder.iiiMinus.setVisibility(View.GONE);
            holder.iiiCount.setText(String.valueOf(receipt.getAmount()) + " " +dataItem.getUnit());
            if(dataItem.isWeigh()) {
                holder.iiiWeight.setVisibility(View.VISIBLE);
                holder.iiiWeight.setText((dataItem.getCost()/exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + dataItem.getUnit());
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }
        } else {
            holder.iiiWeight.setVisibility(View.GONE);
        }

        if(receipt.getNote() != null && !receipt.getNote().isEmpty()) {
            holder.iiiNote.setVisibility(View.VISIBLE);
            holder.iiiNote.setText(receipt.getNote());
        } else {
            holder.iiiNote.setVisibility(View.GONE);
        }

        // The conversion works the same way as in the list adapter: cost 120 times amount 3 is
        // 360, and over rate 25 that gives "14.40" in a locale with a decimal point.
        String notRoundedPrice = String.format("%.2f", priceTot/(exchangeRate.getRate()));

        holder.iiiPrice_before_discount.setText(notRoundedPrice + " " + exchangeRate.getCurrency_symbol());
        holder.iiiDiscount.setVisibility(View.GONE);
        holder.iiiPrice.setVisibility(View.GONE);

        // Each handler reads data.get(position) at tap time, so it acts on whatever item the
        // current list holds at the position captured during binding.
        holder.iiiWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.editAVariantInCart(data.get(position));
            }
        });

        holder.iiiMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.itemRemove(data.get(position));
            }
        });

        holder.iiiPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.itemAdd(data.get(position));
            }
        });
    }

    /**
     * Positions below data.size() use the item layout, and the single position past the end uses
     * order_list_footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < data.size()) {
            return R.layout.grid_item_in_invoice;
        } else {
            return R.layout.order_list_footer;
        }
    }

    public void setOnItemClickListner(CashdeskFragment listInterface){
        onItemClickListner = listInterface;
    }

    public DepositElement getItemInOrder(int i){
        return data.get(i);
    }

    /**
     * The list is replaced without notifying the RecyclerView, so new rows appear only after the
     * caller notifies the adapter.
     */
    public void setData(ArrayList<DepositElement> newData){
        data = newData;
    }

    public ArrayList<DepositElement> getData() {
        return data;
    }

    /**
     * This swaps in a new empty list and leaves the old list object as it was for anyone still
     * holding it. Once the adapter is notified, the footer is the only row.
     */
    public void clear(){
        data = new ArrayList<DepositElement>();
    }

}
