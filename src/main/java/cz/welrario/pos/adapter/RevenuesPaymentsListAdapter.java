/*
 * Lists payment options with the revenue taken through each one. For every row, getView adds up
 * the total cost of all given orders whose payment option is that row's option. It shows the sum
 * with two decimals and the currency symbol of the given exchange rate, under the option's name.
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
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.util.ArrayList;

public class RevenuesPaymentsListAdapter extends ArrayAdapter<PaymentOptions> {
    public ArrayList<PaymentOptions> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * These are the orders that every row scans when it is bound; the list is kept by reference,
     * so later changes show up on the next redraw.
     */
    public ArrayList<Orders> dataOrders = new ArrayList<>();
    public String charAZ = "0";
    ExchangeRates exchangeRates;

    public RevenuesPaymentsListAdapter(Context context, int textViewResourceId, ArrayList<PaymentOptions> data, ArrayList<Orders> dataOrders, ExchangeRates exchangeRates) {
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
        final PaymentOptions paymentOptions = data.get(position);

        // The sum restarts at zero for each bind, so a row with no matching order shows 0.00.
        Double finalCost = 0.0;

        for (Orders order : dataOrders) {
            // Orders are matched by comparing payment option references with ==.
            if(order.getPayment_option() == paymentOptions) {
                finalCost += order.getCostTotal();
            }
        }

        // String.format uses the default locale, so, for example, a sum of 1234.5 shows as 1234.50
        // or 1234,50 followed by the currency symbol.
        holder.firstline.setText(String.format("%.2f", finalCost) + " " + exchangeRates.getCurrency_symbol());
        holder.secondline.setText(paymentOptions.getName());
        return convertView;
    }

    static class ViewHolder {
        TextView firstline;
        TextView secondline;
    }
}
