/*
 * Lists deposit items as swipeable rows built on BaseSwipeAdapter, which creates a row with
 * generateView and then calls fillValues to put an item's values into it. generateView inflates
 * the layout, stores a ViewHolder as the row's tag, and wires the swipe animation and the delete
 * button. fillValues reads that tag back and writes the row's position into the delete button's
 * tag. It also shows the amount, name, weight price, note and a total converted by the exchange
 * rate. A delete tap reports the stored position to the DepositListFragment set through
 * setOnItemClickListner.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;

public class DepositListAdapter extends BaseSwipeAdapter {
    /**
     * This is the caller's list, held by reference, so rows show the caller's current contents.
     */
    ArrayList<DepositElement> data = new ArrayList<>();
    private ViewHolder holder = null;
    Context mContext;
    private ExchangeRates exchangeRate;
    int resourceId;

        public static class ViewHolder {
            public TextView iiiCount;
            public TextView iiiDiscount;
            public TextView iiiPrice;
            public TextView iiiPrice_before_discount;
            public TextView iiiName;
            public TextView iiiNote;
            public TextView iiiWeight;

            public Long id;
        }
        /**
         * These are callbacks for the hosting screen; of these, this adapter calls only
         * deleteInvoiceItem.
         */
        public interface DepositListFragment {
            void deleteInvoiceItem(int position);
            void editAVariantInCart(DepositElement e);
            boolean dispatchKeyEvent(KeyEvent event);
        }

        DepositListFragment onItemClickListner;


        public DepositListAdapter(Context context, ArrayList<DepositElement> objects, ExchangeRates exchangeRate) {
            this.mContext = context;
            this.data = objects;
            this.exchangeRate = exchangeRate;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public DepositElement getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout, so a single view type is enough.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so a row's id changes when an item before it is removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View generateView(final int position, ViewGroup parent) {
            View v = null;
            holder = null;
            // The row is inflated with a null parent, so it takes no layout params from the list.
            v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_in_invoice, null);

            holder = new ViewHolder();
            holder.iiiCount = (TextView) v.findViewById(R.id.iiiCount);
            holder.iiiName = (TextView) v.findViewById(R.id.iiiName);
            holder.iiiPrice = (TextView) v.findViewById(R.id.iiiPrice);
            holder.iiiPrice_before_discount = (TextView) v.findViewById(R.id.iiiPrice_before_discount);
            holder.iiiDiscount = (TextView) v.findViewById(R.id.textsale);
            holder.iiiNote = (TextView) v.findViewById(R.id.textnote);
            holder.iiiWeight = (TextView) v.findViewById(R.id.textweight);

            DepositElement item = data.get(position);
            // holder.id is set here and again in fillValues, so it follows whatever item the row
            // currently shows.
            holder.id = item.getId();
            v.setTag(holder);

            // The swipe layout is always R.id.swipe. When a row opens, its trash icon plays a 500
            // ms Tada animation after a 100 ms delay.
            final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(layout.findViewById(R.id.trash));
                }
            });
            v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is set each time the row is filled. setOnItemClickListner must be
                    // called before the delete button is tapped.
                    onItemClickListner.deleteInvoiceItem((Integer) v.getTag());
                }
            });
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            DepositElement item = getItem(position);
            holder.id = item.getId();
            // The click handler from generateView reads this tag, so a reused row deletes the item
            // it now shows, not the one it was created for.
            convertView.findViewById(R.id.delete).setTag(position);
            Element dataItem = item.getElement();

            // This is the total in base units before conversion; for example, cost 120 times
            // amount 3 gives 360.
            double priceTot = dataItem.getCost() * item.getAmount();

            // Populate
            holder.iiiCount.setText(String.valueOf(item.getAmount()));
            holder.iiiName.setText(dataItem.getName());

            // Weighed items show the unit beside the amount and a per-unit price, cost divided by
            // the rate, printed without rounding. Other items hide that line.
            if (dataItem.isWeigh()) {
                holder.iiiCount.setText(String.valueOf(item.getAmount()) + " " + dataItem.getUnit());
                if (dataItem.isWeigh()) {
                    holder.iiiWeight.setVisibility(View.VISIBLE);
                    holder.iiiWeight.setText((dataItem.getCost() / exchangeRate.getRate()) + " " + exchangeRate.getCurrency_symbol() + "/" + dataItem.getUnit());
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }

            // The note line is hidden when the note is null or empty.
            if (item.getNote() != null && !item.getNote().isEmpty()) {
                holder.iiiNote.setVisibility(View.VISIBLE);
                holder.iiiNote.setText(item.getNote());
            } else {
                holder.iiiNote.setVisibility(View.GONE);
            }

            // The total is divided by the rate and formatted with two decimals in the default
            // locale: 360 / 25 gives "14.40", or "14,40" under a comma locale. The discount and
            // final price views are always hidden, so only this line shows a price.
            String notRoundedPrice = String.format("%.2f", (priceTot) / (exchangeRate.getRate()));
            holder.iiiPrice_before_discount.setText(notRoundedPrice + " " + exchangeRate.getCurrency_symbol());
            holder.iiiDiscount.setVisibility(View.GONE);
            holder.iiiPrice.setVisibility(View.GONE);
        }

        public void setOnItemClickListner(DepositListFragment listInterface){
            onItemClickListner = listInterface;
        }

        /**
         * Like getItem, this reads the backing list directly and throws for an index outside it.
         */
        public DepositElement getItemInOrder(int i){
            return data.get(i);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }
}
