/*
 * Lists the payments recorded on an order. Each row shows the payment type's icon and label, the
 * date, the amount and the amount received. For card payments, a hidden block of terminal and card
 * fields is also shown. Every call to getView inflates a new row from the resource id given to the
 * constructor and fills it from the PaymentsInOrders at that position.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentsInOrders;

import java.util.ArrayList;

/**
 * Both origdata and data point at the list passed to the constructor, which is also the list given
 * to ArrayAdapter.
 */
public class PaymentsListAdapter extends ArrayAdapter<PaymentsInOrders> implements Filterable {
    protected Context mContext;
    protected int resourceId;
    protected ArrayList<PaymentsInOrders> origdata = new ArrayList<>();
    protected ArrayList<PaymentsInOrders> data = new ArrayList<>();
    protected LayoutInflater mInflater;

    /**
     * The resourceId is stored and used by getView for inflation, so the chosen layout must
     * contain every id looked up there.
     */
    public PaymentsListAdapter(Context context, int resourceId, ArrayList<PaymentsInOrders> data) {
        super(context, resourceId, data);
        this.mContext = context;
        this.resourceId = resourceId;
        this.origdata = data;
        this.data = data;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * A new row is inflated and a new holder is built on every call, so convertView is never used
     * and the tag is set only on the fresh view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = mInflater.inflate(resourceId, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.payment_image = (ImageView) rowView.findViewById(R.id.payment_image);
        holder.payment_type = (TextView) rowView.findViewById(R.id.payment_type);
        holder.payment_date = (TextView) rowView.findViewById(R.id.payment_date);
        holder.payment_amount = (TextView) rowView.findViewById(R.id.payment_amount);
        holder.payment_received = (TextView) rowView.findViewById(R.id.payment_received);
        holder.payment_credit_card_wrapper = (LinearLayout) rowView.findViewById(R.id.payment_credit_card_wrapper);
        holder.payment_batch_number = (TextView) rowView.findViewById(R.id.payment_batch_number);
        holder.payment_transaction_id = (TextView) rowView.findViewById(R.id.payment_transaction_id);
        holder.payment_terminal_id = (TextView) rowView.findViewById(R.id.payment_terminal_id);
        holder.payment_card_type = (TextView) rowView.findViewById(R.id.payment_card_type);
        holder.payment_card_number = (TextView) rowView.findViewById(R.id.payment_card_number);
        holder.payment_aid = (TextView) rowView.findViewById(R.id.payment_aid);
        holder.payment_authorization_code = (TextView) rowView.findViewById(R.id.payment_authorization_code);
        holder.payment_request = (TextView) rowView.findViewById(R.id.payment_request);
        holder.payment_response = (TextView) rowView.findViewById(R.id.payment_response);
        holder.payment_status_code = (TextView) rowView.findViewById(R.id.payment_status_code);
        holder.payment_reversal = (TextView) rowView.findViewById(R.id.payment_reversal);

        rowView.setTag(holder);

        final PaymentsInOrders paymentsInOrders = data.get(position);

        // The type comes from the payment option's cloud id narrowed to int. Ids 2 and 12 share
        // the card icon and label, and an unlisted id leaves the layout's default image and text.
        switch ((int) paymentsInOrders.getPayment().getCloudId()) {
            case 1: //Cash
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.Cash));
                break;
            case 2: //CreditDebitCard
            case 12: //CreditDebitCard
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.CreditDebitCard));
                break;
            case 3: //Bank Transfer
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.BankTransfer));
                break;
            case 4: //CashOnDelivery
                holder.payment_image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                holder.payment_type.setText(mContext.getResources().getString(R.string.CashOnDelivery));
                break;
            case 5: //mPOS
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.mPOS));
                break;
            case 6: //SumUp
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.SumUp));
                break;
            case 7: //Loyalty Card
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_loyalty_black_24dp));
                holder.payment_type.setText(mContext.getResources().getString(R.string.LoyaltyCard));
                break;
            case 8: //DameJidlo
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_black_24dp));
                holder.payment_type.setText(mContext.getResources().getString(R.string.DameJidlo));
                break;
            case 10: //NexoPay
                holder.payment_image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.payment_type.setText(mContext.getResources().getString(R.string.NexoPay));
                break;
        }

        // String.valueOf turns each field into text, whatever its type, so no formatting or
        // rounding is applied here; a date shows in its default string form.
        holder.payment_date.setText(String.valueOf(paymentsInOrders.getDate()));
        holder.payment_amount.setText(String.valueOf(paymentsInOrders.getAmount()));
        holder.payment_received.setText(String.valueOf(paymentsInOrders.getReceivedAmount()));
        // The card block is hidden first and shown only for card payments, so non-card rows never
        // display the terminal fields.
        holder.payment_credit_card_wrapper.setVisibility(View.GONE);
        // All eleven card fields are filled only inside this branch, because they are irrelevant
        // for other payment types.
        if (paymentsInOrders.isCreditCardPayment()) {
            holder.payment_credit_card_wrapper.setVisibility(View.VISIBLE);
            holder.payment_batch_number.setText(String.valueOf(paymentsInOrders.getBatch_number()));
            holder.payment_transaction_id.setText(String.valueOf(paymentsInOrders.getTransaction_id()));
            holder.payment_terminal_id.setText(String.valueOf(paymentsInOrders.getTerminal_id()));
            holder.payment_card_type.setText(String.valueOf(paymentsInOrders.getCard_type()));
            holder.payment_card_number.setText(String.valueOf(paymentsInOrders.getCard_number()));
            holder.payment_aid.setText(String.valueOf(paymentsInOrders.getAid_identifier()));
            holder.payment_authorization_code.setText(String.valueOf(paymentsInOrders.getAuthorization_code()));
            holder.payment_request.setText(String.valueOf(paymentsInOrders.getRequest()));
            holder.payment_response.setText(String.valueOf(paymentsInOrders.getResponse()));
            holder.payment_status_code.setText(String.valueOf(paymentsInOrders.getStatusCode()));
            holder.payment_reversal.setText(String.valueOf(paymentsInOrders.getReversal()));
        }

        return rowView;
    }

    /**
     * These are the views of one payment row, looked up by id on each inflation. The resource
     * given to the constructor must define all of them, or the setText calls below will fail.
     */
    static class ViewHolder {
        ImageView payment_image;
        TextView payment_type;
        TextView payment_date;
        TextView payment_amount;
        TextView payment_received;
        LinearLayout payment_credit_card_wrapper;
        TextView payment_batch_number;
        TextView payment_transaction_id;
        TextView payment_terminal_id;
        TextView payment_card_type;
        TextView payment_card_number;
        TextView payment_aid;
        TextView payment_authorization_code;
        TextView payment_request;
        TextView payment_response;
        TextView payment_status_code;
        TextView payment_reversal;
    }
}
