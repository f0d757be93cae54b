/*
 * Renders orders as ListView rows for a point-of-sale screen, picking a table layout or a delivery
 * layout for each order by whether it has a transport option. Each getView call inflates a fresh
 * row. It also clears the order's alert flag in the database and queries for items with a positive
 * shippingToPrinter to decide whether to show an icon. Rows are coloured by status and by whole
 * minutes since the last change. Selection comes from the selectedChecks list the caller passes
 * in, and checkbox changes go to the CheckFragmentInterface listener, which must be set before the
 * user can toggle a row.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TicketsListAdapter extends ArrayAdapter<Orders> {

    /**
     * Holds the row's child views; it is stored as the row tag, but getView builds a new one on
     * every call instead of reading it back.
     */
    static class ViewHolder {
        TextView firstline;
        TextView deliveryTime;
        TextView secondline;
        TextView tablename;
        ImageView noprinter;
        CheckBox checkBox;
        ImageView deliveryIcon;
        RelativeLayout orderwrapper;
    }

    /**
     * Supplies the currency symbol printed after each order total on both row layouts.
     */
    private ExchangeRates exchangeRates;
    private LayoutInflater mInflater;
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<ItemsInOrder>();
    ArrayList<Orders> data = new ArrayList<>();
    /**
     * The caller's list is kept by reference, so whatever it holds when a row renders decides
     * whether that row shows checked and activated.
     */
    ArrayList<Orders> selectedChecks = new ArrayList<>();
    private Context mContext;
    int resourceId;
    /**
     * When false the checkbox stays hidden, though rows found in selectedChecks still render
     * activated.
     */
    private boolean selectable;

    /**
     * Constructor take array of  orders to generate listview
     */
    public TicketsListAdapter(Context context, int listItemResourceId, ArrayList<Orders> items, ArrayList<Orders> selectedChecks, boolean selectable, ExchangeRates exchangeRates) {
        super(context, listItemResourceId, items);

        mContext = context;
        resourceId = listItemResourceId;
        data = items;
        this.selectedChecks = selectedChecks;
        this.selectable = selectable;
        this.exchangeRates = exchangeRates;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Render each item
     * If order has transport_option then render delivery layout
     * If not, then render table layout
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a new view and leaves convertView unused, so each field below is set
        // from scratch for this order.
        final Orders item = getItem(position);

        //hide item notification
        if (item.isShow_alert()) {
            // Rendering the row counts as showing the alert: the flag is cleared and saved to the
            // database, so later renders skip this block.
            item.setShow_alert(false);
            item.save();
        }

        View view;
        // A null transport option means a table order drawn with the layout id given to the
        // constructor; the same null test picks the text branch further down.
        if (item.getTransport_option() == null) {
            view = mInflater.inflate(this.resourceId, parent, false);

        }else {
            view = mInflater.inflate(R.layout.listview_doubleline_delivery, parent, false);

        }

        final ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        Date diff = new Date();
        // Milliseconds since the order last changed; it drives both the long-wait highlight and
        // the age text on table rows.
        long restTime = diff.getTime() - item.getDate_of_last_changed();

        holder.orderwrapper = view.findViewById(R.id.orderwrapper);
        // Only STATUS_NEED_APPROVED and STATUS_PENDING recolour the row. The long-wait colour set
        // further down overrides both.
        switch (item.getStatus()){
            case Constant.STATUS_NEED_APPROVED:
                holder.orderwrapper.setBackgroundColor(Color.parseColor("#FFF176"));//Yellow
                break;
            case Constant.STATUS_PENDING:
                holder.orderwrapper.setBackgroundColor(Color.parseColor("#4FC3F7"));//Blue
                break;
        }

        holder.firstline = (TextView) view.findViewById(R.id.firstline);
        holder.secondline = (TextView) view.findViewById(R.id.secondline);

        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Both are reset to unselected before the selection loop, so only a match in
        // selectedChecks turns them on.
        holder.orderwrapper.setActivated(false);
        holder.checkBox.setChecked(false);

        holder.noprinter =(ImageView) view.findViewById(R.id.noprinter);
        holder.noprinter.setVisibility(View.GONE);

        // Finds any one item of this order with shippingToPrinter above zero; executeSingle yields
        // null when none matches, which leaves the no-printer icon hidden.
        ItemsInOrder iio = new Select().from(ItemsInOrder.class).where("orders=?", item.getId()).where("shippingToPrinter>?", 0).executeSingle();

        if (iio != null)
        {
            holder.noprinter.setVisibility(View.VISIBLE);
        }

        //Selected order
        for (Orders ord : selectedChecks) {
            if (ord.getId() == item.getId()) {
                holder.orderwrapper.setActivated(true);
                holder.checkBox.setChecked(true);
            }
        }

        holder.checkBox.setVisibility(View.GONE);
        if (selectable){
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The listener is attached after the setChecked calls above, so restoring the selected
        // state does not call OnItemClicked; only a later user toggle reports, and that needs
        // onItemClickListner already set.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.orderwrapper.setActivated(isChecked);
                onItemClickListner.OnItemClicked(item, isChecked);
            }
        });

        holder.firstline.setText(String.valueOf(item.getName()));

        // The format string has one %d, so only the whole minutes reach parseInt. For example,
        // 1,000,000 ms is 16 minutes, which is above 15, so this colour replaces any status colour
        // set earlier.
        if (Integer.parseInt(String.format("%d", TimeUnit.MILLISECONDS.toMinutes(restTime), TimeUnit.MILLISECONDS.toSeconds(restTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(restTime)))) > 15) {
            //if order is unchanged for more than 15 min highlight it
            holder.orderwrapper.setBackgroundColor(mContext.getResources().getColor(R.color.orderLongTime));
        }

        if (item.getTransport_option() == null) {


            // Same whole-minute count as the highlight test; 5,000,000 ms gives 83 minutes, over
            // 60, so the text becomes "> 1 hod.".
            int datadiff = Integer.parseInt(String.valueOf(String.format("%d", TimeUnit.MILLISECONDS.toMinutes(restTime), TimeUnit.MILLISECONDS.toSeconds(restTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(restTime)))));
            String diffTime = datadiff + " min.";
            // Above 60 minutes the exact count is replaced, and above 3600 minutes the next check
            // replaces it again.
            if (datadiff > 60) {
                diffTime = "> 1 hod.";
            }

            if (datadiff > 3600) {
                diffTime = "> 1 den";
            }

            // Table rows show the total, a space, the currency symbol from exchangeRates, a bar
            // and the age text.
            String secondString = String.valueOf(item.getCostTotal()) + " " + exchangeRates.getCurrency_symbol() + " | " + diffTime;
            holder.secondline.setText(secondString);
        }
        else {
            holder.deliveryTime = (TextView) view.findViewById(R.id.deliveryTime);
            holder.tablename = (TextView) view.findViewById(R.id.tablename);


            // Orders with a pickup time show the pickup label plus pickup info, and the rest show
            // when the order was created.
            if (item.hasPickupTime()) {
                holder.deliveryTime.setText(mContext.getResources().getString(R.string.Pickup) + " " + item.getDeliveryPickupInfo(mContext ));
            }else {
                holder.deliveryTime.setText(item.getCreatedDateInfo(mContext));
            }

            holder.deliveryIcon = (ImageView) view.findViewById(R.id.delivery_icon);

            // Cleared first, so statuses other than STATUS_ORDER, STATUS_ON_DELIVERY and
            // STATUS_NEED_APPROVED show no label.
            holder.tablename.setText("");

            switch (item.getStatus()){
                case Constant.STATUS_ORDER:
                    holder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusProcessing));
                    break;
                case Constant.STATUS_ON_DELIVERY:
                    // With STATUS_ON_DELIVERY, TRANSPORT_TAKEAWAY shows Ready and any other type
                    // shows On delivery.
                    if (item.getTransport_option().getTransport_type_id() == Constant.TRANSPORT_TAKEAWAY) {
                        holder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusReady));
                    } else {
                        holder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusOnDelivery));
                    }
                    break;
                case Constant.STATUS_NEED_APPROVED:
                    holder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusNewOrder));
                    break;
            }

            // The icon comes from the order's transport option, the same non-null option that
            // chose this branch.
            holder.deliveryIcon.setImageDrawable(mContext.getResources().getDrawable(item.getTransport_option().getIcon(false)));
            // Delivery rows end with getDeliveryRemainTime instead of the minute age that table
            // rows use.
            String secondString = String.valueOf(item.getCostTotal()) + " " + exchangeRates.getCurrency_symbol() + " | " + item.getDeliveryRemainTime();
            holder.secondline.setText(secondString);
            // Replaces the plain name written earlier, prefixing it with the online-order string.
            holder.firstline.setText(mContext.getResources().getString(R.string.OnlineOrder) +" "+ item.getName());
        }
        return view;

    }

    /**
     * Callback for selecting or deselecting an order
     */
    public interface CheckFragmentInterface {
        /**
         * Receives the order and its new checked state each time the user toggles that row's
         * checkbox.
         */
        void OnItemClicked(Orders ticket, boolean isSelected);
    }

    /**
     * Interface listner
     */
    CheckFragmentInterface onItemClickListner;

    /**
     * Must be called before any checkbox is toggled, because the change listener calls
     * onItemClickListner directly.
     */
    public void setOnItemClickListner(CheckFragmentInterface listener) {
        this.onItemClickListner = listener;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not database ids, so they shift whenever the list changes.
        return position;
    }

}
