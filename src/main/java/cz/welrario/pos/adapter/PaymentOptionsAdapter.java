/*
 * Builds one list row per payment option, each with an icon, a label and, for cash in horizontal
 * mode, a strip of quick-amount buttons. getView reuses rows through a ViewHolder stored as the
 * view's tag and picks the icon and label from the option's cloud id. The amount set through
 * setAmountToPay decides which quick-amount buttons are shown. Every click on a row or button goes
 * to the listener given to setOnItemClickListner, together with either a preset amount or -1. That
 * listener must be set before any row can be tapped, because the click handlers call it without a
 * null check.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentOptions;

import java.util.ArrayList;

/**
 * The adapter keeps its own reference to the same list it hands to ArrayAdapter, so getCount and
 * getView read that list directly.
 */
public class PaymentOptionsAdapter extends ArrayAdapter<PaymentOptions> {
    protected Context mContext;
    protected ArrayList<PaymentOptions> data = new ArrayList<>();
    protected LayoutInflater mInflater;
    protected boolean isHorizontal;
    /**
     * This value is read only when a cash row is bound, so a change applies to rows bound after
     * the call to setAmountToPay.
     */
    protected double amountToPay = 0;
    /**
     * This field is called from every click handler and starts out unset.
     */
    PaymentOptionsInterface onItemClickListner;

    /**
     * The amount is 100.0 through 5000.0 for a quick-pay button and -1 when the whole row or the
     * custom button is tapped.
     */
    public interface PaymentOptionsInterface {
        void onPaymentOptionClicked(PaymentOptions paymentOption, double amount);
    }

    /**
     * The resourceId goes only to the superclass; getView always inflates payment_options_list
     * instead.
     */
    public PaymentOptionsAdapter(Context context, int resourceId, ArrayList<PaymentOptions> data, boolean isHorizontal) {
        super(context, resourceId, data);
        this.mContext = context;
        this.data = data;
        this.isHorizontal = isHorizontal;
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
     * This does not redraw anything by itself; rows pick up the new amount the next time getView
     * binds them.
     */
    public void setAmountToPay(double amount){
        this.amountToPay = amount;
    }

    public void setOnItemClickListner(PaymentOptionsInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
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
     * The label first comes from getName, then is replaced by a localized string for each known
     * cloud id; for an id with no case, the name stays and the image background is left unchanged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view already carries its holder in the tag, so the view lookups run only once
        // per inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_options_list, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.payment_options_image);
            holder.text = (TextView) convertView.findViewById(R.id.payment_options_text);
            holder.payment_linear = (LinearLayout) convertView.findViewById(R.id.payment_linear);
            holder.fastPayments = (LinearLayout) convertView.findViewById(R.id.fastPayments);
            holder.pay100 = (Button) convertView.findViewById(R.id.pay100);
            holder.pay200 = (Button) convertView.findViewById(R.id.pay200);
            holder.pay500 = (Button) convertView.findViewById(R.id.pay500);
            holder.pay1000 = (Button) convertView.findViewById(R.id.pay1000);
            holder.pay2000 = (Button) convertView.findViewById(R.id.pay2000);
            holder.pay5000 = (Button) convertView.findViewById(R.id.pay5000);
            holder.payCustom = (Button) convertView.findViewById(R.id.payCustom);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PaymentOptions paymentOptions = data.get(position);
        holder.text.setText(paymentOptions.getName());
        // Visibility is reset on every bind because a recycled row may still hold the state from
        // the option it showed before.
        holder.image.setVisibility(View.VISIBLE);
        holder.fastPayments.setVisibility(View.GONE);

        // The cloud id is narrowed to int before it is matched, so only the listed ids get their
        // own icon and string.
        int paymentOptionId = (int) paymentOptions.getCloudId();
        switch (paymentOptionId) {
            case 1: //Cash
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.Cash));
                // The quick-amount strip is shown only in horizontal mode, yet the visibility of
                // each button below is still computed in both modes.
                if(isHorizontal)
                    holder.fastPayments.setVisibility(View.VISIBLE);
                // A preset button stays visible only when it covers the amount due. For example,
                // with 350 due, pay100 and pay200 are hidden, pay500 and pay1000 are shown, and
                // pay2000 and pay5000 are hidden by their lower bounds.
                holder.pay100.setVisibility(amountToPay > 100 ? View.GONE : View.VISIBLE);
                holder.pay200.setVisibility(amountToPay > 200 ? View.GONE : View.VISIBLE);
                holder.pay500.setVisibility(amountToPay > 500 ? View.GONE : View.VISIBLE);
                holder.pay1000.setVisibility(amountToPay > 1000 ? View.GONE : View.VISIBLE);
                // The 2000 and 5000 buttons also have a lower bound, so small bills do not offer
                // large notes. With 1500 due, only pay2000 and pay5000 are shown; with 0 due,
                // pay100 through pay1000 are shown.
                holder.pay2000.setVisibility(amountToPay > 2000 || amountToPay <= 500 ? View.GONE : View.VISIBLE);
                holder.pay5000.setVisibility(amountToPay > 5000 || amountToPay <= 1000 ? View.GONE : View.VISIBLE);
                break;
            case 2: //CreditDebitCard
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.CreditDebitCard));
                break;
            case 3: //Bank Transfer
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.BankTransfer));
                break;
            case 4: //CashOnDelivery
                holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.CashOnDelivery));
                break;
            case 5: //mPOS
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.mPOS));
                break;
            case 6: //SumUp
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.SumUp));
                break;
            case 7: //Loyalty card
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_loyalty_black_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.LoyaltyCard));
                break;
            case 8: //DameJidlo
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_local_taxi_black_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.DameJidlo));
                break;
            case 15: //Comgate
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.Comgate));
                break;
            case 10: //NexoPay
                holder.image.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_credit_cards));
                holder.text.setText(mContext.getResources().getString(R.string.NexoPay));
                break;
        }

        // The listeners are set again on every bind so that a recycled row reports the position it
        // shows now, not the one it was created for.
        holder.payment_linear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the row itself passes -1 instead of a preset amount.
                onItemClickListner.onPaymentOptionClicked(data.get(position), -1);
            }
        });

        // Each quick-pay button passes its fixed face value for the option at this position.
        holder.pay100.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 100.0);
            }
        });
        holder.pay200.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 200.0);
            }
        });
        holder.pay500.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 500.0);
            }
        });
        holder.pay1000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 1000.0);
            }
        });
        holder.pay2000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 2000.0);
            }
        });
        holder.pay5000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), 5000.0);
            }
        });
        // The custom button passes -1 like a plain row tap, so the listener cannot tell the two
        // apart by amount.
        holder.payCustom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onItemClickListner.onPaymentOptionClicked(data.get(position), -1);
            }
        });

        return convertView;
    }


    /**
     * These are the cached child views of one payment_options_list row, created once per inflated
     * row.
     */
    static class ViewHolder {
        ImageView image;
        TextView text;
        LinearLayout payment_linear;
        LinearLayout fastPayments;
        Button pay100;
        Button pay200;
        Button pay500;
        Button pay1000;
        Button pay2000;
        Button pay5000;
        Button payCustom;
    }
}
