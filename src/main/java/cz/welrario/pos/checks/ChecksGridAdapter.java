/*
 * Renders each order as a tile in a grid of open checks, with position 0 always a tile for a new
 * order. For other positions getView inflates a table-order or a delivery layout, depending on
 * whether the order has a transport option. It fills that layout from the order and the database,
 * and marks the tile selected when its id is in selectedChecks. In selectable mode the new-order
 * tile is hidden and table orders get a checkbox whose changes go to the CheckFragmentInterface
 * set by setOnItemClickListner. Rendering also writes to the database: an order with a pending
 * alert is saved with the alert cleared.
 */
package cz.welrario.pos.checks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ChecksGridAdapter extends ArrayAdapter<Orders> {
    /**
     * Orders shown in the grid, replaced in the constructor by the caller's list; the entry at
     * index 0 is never read, because position 0 always shows the new-order tile.
     */
    ArrayList<Orders> data = new ArrayList<>();
    /**
     * Orders drawn as selected, matched only by id through Objects.equals, so another instance of
     * the same order still matches. The constructor keeps the caller's list itself, so the
     * caller's later changes show when tiles are drawn again.
     */
    ArrayList<Orders> selectedChecks = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Order whose tile bounces when drawn; null turns the animation off.
     */
    private Orders flashOrder;
    int resourceId;
    /**
     * Receives checkbox changes; it must be set through setOnItemClickListner before any checkbox
     * is toggled, because onCheckedChanged calls it directly.
     */
    CheckFragmentInterface onItemClickListner;
    /**
     * When true the grid is in multi-select mode: the new-order tile is invisible and table orders
     * show their checkbox.
     */
    private boolean selectable = false;

    public ChecksGridAdapter(Context context, int resource, ArrayList<Orders> objects, Orders flashOrder, ArrayList<Orders> selectedChecks, boolean selectable) {
        super(context, resource, objects);
        this.mContext = context;
        this.resourceId = resource;
        this.data = objects;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.flashOrder = flashOrder;
        this.selectable = selectable;
        this.selectedChecks = selectedChecks;
    }


    static class ViewHolder {
        TextView checkEmployeName, checkTotal, checkName, checkStartTime;
        LinearLayout orderbox;
        CheckBox checkbox;
        ImageView noprinter,locked;
        FrameLayout orderwrapper;
        LinearLayout tableid;
        TextView tablename;
        ImageView deliveryIcon;
        TextView deliveryTime;
    }

    public interface CheckFragmentInterface {
        void OnItemClicked(Orders check, boolean isActive);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int n) {
        // The id is the position itself, so it stays tied to an order only while the list order
        // does not change.
        return n;
    }

    /**
     * Every call inflates a new view and builds a new ViewHolder stored as its tag; the passed-in
     * view is not reused.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (position == 0) {
            view = mInflater.inflate(R.layout.box_of_check_new_order, parent, false);

            // INVISIBLE rather than GONE keeps the tile's space in the layout while hiding it.
            if (selectable) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }

        } else {
            final Orders check = data.get(position);

            // Clearing and saving the flag here means the alert is stored as seen the first time
            // the tile is drawn.
            if (check.isShow_alert()) {
                check.setShow_alert(false);
                check.save();
            }

            // An order without a transport option is a table order and uses the layout given to
            // the constructor; any transport option selects the delivery layout.
            if (check.getTransport_option() == null) {
                view = mInflater.inflate(resourceId, parent, false);
            } else {
                view = mInflater.inflate(R.layout.box_of_delivery, parent, false);
            }

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.checkEmployeName = (TextView) view.findViewById(R.id.checkEmployeName);
            viewHolder.checkTotal = (TextView) view.findViewById(R.id.checkTotal);
            viewHolder.checkName = (TextView) view.findViewById(R.id.checkName);
            viewHolder.checkStartTime = (TextView) view.findViewById(R.id.checkStartTime);
            viewHolder.orderbox = (LinearLayout) view.findViewById(R.id.orderbox);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            viewHolder.noprinter = (ImageView) view.findViewById(R.id.noprinter);
            viewHolder.locked = (ImageView) view.findViewById(R.id.locked);
            viewHolder.orderwrapper = (FrameLayout) view.findViewById(R.id.orderwrapper);
            viewHolder.tableid = (LinearLayout) view.findViewById(R.id.tableid);
            viewHolder.tablename = (TextView) view.findViewById(R.id.tablename);
            view.setTag(viewHolder);
            // Both icons start hidden and are shown only when their condition below holds.
            viewHolder.noprinter.setVisibility(View.GONE);
            viewHolder.locked.setVisibility(View.GONE);

            // položky čekající na odeslání na tiskárnu
            ItemsInOrder exist_not_shipped = new Select().from(ItemsInOrder.class).where("orders=?", check.getId()).where("shippingToPrinter>?", 0).executeSingle();
            if (exist_not_shipped != null) {
                viewHolder.noprinter.setVisibility(View.VISIBLE);
            }

            // zamčená objednávka
            if (check.isLocked()) {
                viewHolder.locked.setVisibility(View.VISIBLE);
            }

            // selectnuté objednávky
            for (Orders select : selectedChecks) {
                // The selection is restored before the checkbox listener is attached below, so
                // setChecked here does not call OnItemClicked.
                if (Objects.equals(select.getId(), check.getId())) {
                    viewHolder.orderwrapper.setActivated(true);
                    viewHolder.checkbox.setChecked(true);
                }
            }

            // hide tableID
            viewHolder.tableid.setVisibility(View.GONE);
            if (check.getTable() != null) {
                viewHolder.tableid.setVisibility(View.VISIBLE);
                viewHolder.tablename.setText(check.getTable().getName());
            }

            // Hidden by default; only table orders in selectable mode show it again below.
            viewHolder.checkbox.setVisibility(View.GONE);

            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Equivalent to !selectable or no transport option: in selectable mode
                    // delivery orders neither change their background nor report the change.
                    if (!selectable || (selectable && check.getTransport_option() == null)) {
                        viewHolder.orderwrapper.setActivated(b);
                        onItemClickListner.OnItemClicked(check, b);
                    }
                }
            });

            if (check.getTransport_option() == null) {

                if (selectable) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                }

                // Milliseconds since the order last changed. Example: a change 20 minutes ago
                // gives 1,200,000 ms, which yields 20, the label "20 min." and, being over 15, the
                // long-time background.
                long different = new Date().getTime() - check.getDate_of_last_changed();
                String poc_minut = String.valueOf(String.format("%d", TimeUnit.MILLISECONDS.toMinutes(different), TimeUnit.MILLISECONDS.toSeconds(different) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(different))));
                // poc_minut_num is the number of whole minutes elapsed, rounded down.
                int poc_minut_num = Integer.parseInt(poc_minut);


                String time = poc_minut_num + " min.";
                // Over 60 minutes the label becomes "> 1 hod." and over 3600 minutes "> 1 den";
                // for example 90 minutes shows "> 1 hod.".
                if (poc_minut_num > 60) {
                    if (poc_minut_num > 3600) {
                        time = "> 1 den";
                    } else {
                        time = "> 1 hod.";
                    }
                }

                long minutes = TimeUnit.MILLISECONDS.toMinutes(different);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(different) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(different));
                String per_minut = String.valueOf(String.format("%d", minutes, seconds));
                int per_minut_num = Integer.parseInt(per_minut);

                // Orders unchanged for more than 15 whole minutes get the orderLongTime
                // background; exactly 15 keeps the layout's default.
                if (per_minut_num > 15) {
                    viewHolder.orderbox.setBackgroundColor(mContext.getResources().getColor(R.color.orderLongTime));
                }

                viewHolder.checkStartTime.setText(time);

                if (check.getEmployee() != null) {
                    viewHolder.checkEmployeName.setText(String.valueOf(check.getEmployee().getFirstname() + " " + check.getEmployee().getSurname()));
                } else {
                    viewHolder.checkEmployeName.setText("");
                }

            } else {
                // deliveryTime and deliveryIcon are looked up only in this branch, because only
                // the delivery layout is inflated for these orders.
                viewHolder.deliveryTime = (TextView) view.findViewById(R.id.deliveryTime);

                if (check.hasPickupTime()) {
                    viewHolder.deliveryTime.setText(mContext.getResources().getString(R.string.Pickup) + " " + check.getDeliveryPickupInfo(mContext));
                } else {
                    viewHolder.deliveryTime.setText(check.getCreatedDateInfo(mContext));
                }

                viewHolder.deliveryIcon = (ImageView) view.findViewById(R.id.delivery_icon);

                // The table box is shown for every delivery order and cleared first, so it holds
                // only the status text set below.
                viewHolder.tableid.setVisibility(View.VISIBLE);
                viewHolder.tablename.setText("");

                // The status text goes in the table box. Statuses other than STATUS_NEED_APPROVED,
                // STATUS_ORDER and STATUS_ON_DELIVERY leave it empty.
                switch (check.getStatus()) {
                    case Constant.STATUS_NEED_APPROVED:
                        viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusNewOrder));
                        break;
                    case Constant.STATUS_ORDER:
                        viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusProcessing));
                        break;
                    case Constant.STATUS_ON_DELIVERY:

                        // For STATUS_ON_DELIVERY, TRANSPORT_TAKEAWAY shows Ready and every other
                        // type shows On delivery.
                        if(check.getTransport_option().getTransport_type_id() == Constant.TRANSPORT_TAKEAWAY)
                            viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusReady));
                        else
                            viewHolder.tablename.setText(mContext.getResources().getString(R.string.OrderStatusOnDelivery));

                        break;
                }

                viewHolder.deliveryIcon.setImageDrawable(mContext.getResources().getDrawable(check.getTransport_option().getIcon(true)));
                viewHolder.checkStartTime.setText(check.getDeliveryRemainTime());
                viewHolder.checkEmployeName.setText(mContext.getResources().getString(R.string.OnlineOrder));
            }
            // Locale.GERMAN gives a decimal comma with two places, so 123.5 shows as 123,50.
            viewHolder.checkTotal.setText(String.format(Locale.GERMAN, "%.2f", check.getCostTotal()));
            viewHolder.checkName.setText(String.valueOf(check.getName()));

            // The animation plays on every draw of this tile while flashOrder matches, not only
            // the first.
            if (flashOrder != null && Objects.equals(flashOrder.getId(), check.getId())) {
                YoYo.with(Techniques.BounceIn)
                        .duration(700)
                        .playOn(viewHolder.orderbox);
            }
        }
        return view;
    }

    public void setOnItemClickListner(CheckFragmentInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }
}
