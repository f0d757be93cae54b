/*
 * Binds payment options into cards for the customer display, marking the option whose cloud id
 * matches selected. onBindViewHolder picks the card colors from that match. The same cloud-id
 * switch then sets an icon from localized string resources, black on a white card when selected
 * and white on a transparent card otherwise. Several card-type ids share one card icon and label.
 * Item ids come from each option's own id, and stable ids are enabled.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.Base;
import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.PaymentOptions;

import java.util.ArrayList;

public class CustomerDisplayPaymentsAdapterItems extends RecyclerView.Adapter<CustomerDisplayPaymentsAdapterItems.ViewHolder> implements Filterable{

    private static final String TAG = "GridViewAdapterItems";

    private Context mContext;
    private Base base;
    int layout;
    public ImageLoader imageLoader;
    /**
     * The option to highlight; rows are matched to it by cloud id and not by object identity, and
     * null means no row is highlighted.
     */
    private PaymentOptions selected;

    private ArrayList<PaymentOptions> mProvider = new ArrayList<>();
    protected int width;
    /**
     * The gridview argument is the layout resource that every row inflates; the list is kept by
     * reference, not copied.
     */
    public CustomerDisplayPaymentsAdapterItems(ArrayList<PaymentOptions> Provider, Context context, int gridview, PaymentOptions selected) {
        mContext = context;
        imageLoader=new ImageLoader(context.getApplicationContext());
        mProvider = Provider;
        layout  = gridview;
        this.selected = selected;
        // With stable ids on, getItemId must return a unique value for each option, and it does so
        // by using PaymentOptions.getId().
        setHasStableIds(true);
    }

    public int getCount() {
        return mProvider.size();
    }

    @Override
    public long getItemId(int position) {
        return mProvider.get(position).getId();
    }

    @Override
    public CustomerDisplayPaymentsAdapterItems.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new CustomerDisplayPaymentsAdapterItems.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomerDisplayPaymentsAdapterItems.ViewHolder holder, int position) {
        PaymentOptions rowItem = mProvider.get(position);

        // The selected card is white with black text, and every other card is transparent with
        // white text, so the icon colors below are inverted to match.
        if(selected != null && selected.getCloudId() == rowItem.getCloudId())
        {
            holder.wrapper.setCardBackgroundColor(Color.WHITE);
            holder.text.setTextColor(Color.BLACK);
        }
        else
        {
            // The color value 0 is fully transparent, so unselected cards show whatever is behind
            // the list.
            holder.wrapper.setCardBackgroundColor(0);
            holder.text.setTextColor(Color.WHITE);
        }

        switch ((int) rowItem.getCloudId())
        {
            case 1:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                else
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.WHITE).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.Cash));
                break;
            // Cloud ids 2, 5, 6, 10 and 12 all show the same card icon and the CreditDebitCard
            // label.
            case 2:
            case 5:
            case 6:
            case 10:
            case 12:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards));
                else
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards_white));
                holder.text.setText(mContext.getResources().getString(R.string.CreditDebitCard));
                break;
            case 3:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                else
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.WHITE).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.BankTransfer));
                break;
            case 4:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                else
                    holder.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.WHITE).sizeDp(24));
                holder.text.setText(mContext.getResources().getString(R.string.CashOnDelivery));
                break;
            case 7:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_loyalty_black_24dp));
                else
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_loyalty_white_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.LoyaltyCard));
                break;
            case 8:
                if(selected != null && selected.getCloudId() == rowItem.getCloudId())
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_local_taxi_black_24dp));
                else
                    holder.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_local_taxi_white_24dp));
                holder.text.setText(mContext.getResources().getString(R.string.DameJidlo));
                break;
            // For an unlisted cloud id, the icon and text are left as the recycled holder last had
            // them; only the colors above are reset.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.size();
    }

    /**
     * Returns null, so this adapter does not supply a working filter.
     */
    public Filter getFilter() {
        return null;
    }

    private interface Draggable extends DraggableItemConstants {
    }

    /**
     * Looks up the card, icon and label views once per inflated row; the superclass adds the drag
     * state that the draggable-list library uses.
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        TextView text;
        ImageView image;
        CardView wrapper;


        public ViewHolder(View itemView) {
            super(itemView);
            this.wrapper = itemView.findViewById(R.id.payment_wrap);
            this.image = itemView.findViewById(R.id.payment_options_image);
            this.text = itemView.findViewById(R.id.payment_options_text);
        }
    }
}
