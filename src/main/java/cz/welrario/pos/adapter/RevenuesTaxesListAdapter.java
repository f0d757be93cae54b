/*
 * Lists tax rates with the revenue per rate across the given orders. For each row, getView queries
 * the ItemsInOrder records of every order through ActiveAndroid. It adds price times amount for
 * the items carrying that tax, less the order's percentage discount when the discount is above
 * zero. The unformatted sum and the currency symbol go on the first line and the tax name on the
 * second.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;

import java.util.ArrayList;
import java.util.List;

public class RevenuesTaxesListAdapter extends ArrayAdapter<Taxes> {
    public ArrayList<Taxes> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * These are the orders scanned for every row; each bind runs one database query per order.
     */
    public ArrayList<Orders> dataOrders = new ArrayList<>();
    public String charAZ = "0";
    ExchangeRates exchangeRates;

    public RevenuesTaxesListAdapter(Context context, int textViewResourceId, ArrayList<Taxes> data, ArrayList<Orders> dataOrders, ExchangeRates exchangeRates) {
        super(context, textViewResourceId, data);
        this.mContext = context;
        this.data = data;
        this.dataOrders = dataOrders;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.exchangeRates = exchangeRates;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_doubleline, parent, false);
            holder = new ViewHolder();
            holder.firstline = (TextView) convertView.findViewById(R.id.firstline);
            holder.secondline = (TextView) convertView.findViewById(R.id.secondline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Taxes tax = data.get(position);

        // The sum restarts for each tax row, and totalCost is reassigned for every matching item.
        Double finalCost = 0.0;
        Double totalCost;

        for (Orders order : dataOrders) {
            // The items are selected by a where clause built from the order's id.
            List<ItemsInOrder> itemsInOrders = new Select().from(ItemsInOrder.class).where("order_id=" + order.getId() ).execute();
            for (ItemsInOrder itemsInOrder : itemsInOrders) {
                // Items are matched to this row's tax by comparing references with ==.
                if (itemsInOrder.getTax() == tax) {
                    Double discount = 0.0;
                    totalCost = itemsInOrder.getPrice() * itemsInOrder.getAmount();
                    // The discount is a percentage of the item's total. For example, a price of 50
                    // and an amount of 3 give 150, and a discount of 10 removes 15, leaving 135.
                    if (order.getDiscount() > 0) {
                        discount = (totalCost / 100) * (order.getDiscount());
                        totalCost -= discount;
                    }
                    finalCost += (totalCost);
                }
            }
        }
        // The Double is concatenated without formatting, so 135 shows as 135.0 and sums may show
        // many decimal digits.
        holder.firstline.setText(finalCost + " " + exchangeRates.getCurrency_symbol());
        holder.secondline.setText(tax.getName());
        return convertView;
    }

    static class ViewHolder {
        TextView firstline;
        TextView secondline;
    }
}
