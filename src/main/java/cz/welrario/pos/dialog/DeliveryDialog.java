/*
 * Shows a read-only summary of one order's delivery details in a dialog the user can cancel. The
 * constructor stores the order and then calls init. init inflates the layout through the inherited
 * builder, fills each text view from the order's getters and wires a dismiss listener that hides
 * the loading dialog. show() then displays the dialog on a white background.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing delivery details of an order
 */
public class DeliveryDialog extends CustomDialog {


    /** Custom dialog events */
    protected DeliveryDialogInterface onEventListner;

    protected LoadingDialog pDialog;
    protected Base base;

    protected List<Customers> customersList;

    protected ArrayList<Customers> paymentDialogCustomers = new ArrayList<>();

    protected Orders order;

    /**
     * Interface for comunication with Delivery Dialog
     */
    public interface DeliveryDialogInterface {

    }

    /**
     * Default constructor set context
     *
     * @param context
     */
    public DeliveryDialog(Context context, Orders order) {
        super(context);
        // Must come before init, which reads the order to fill the views.
        this.order = order;
        pDialog = new LoadingDialog(context);
        init();
    }

    /**
     * Add event listener to interface Delivery Dialog Interface
     *
     * @param onEventListner
     */
    public void setOnEventListner(DeliveryDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    @Override
    public MaterialDialog show(){
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    /**
     * Build the dialog content
     */
    protected void init() {

        // false leaves the layout unwrapped by a scroll view.
        materialDialog.customView(R.layout.dialog_delivery, false);

        /** Button to cancel modal */
        materialDialog.neutralText(context.getResources().getString(R.string.Back));

        /** Dialog can be cancelled by user */
        materialDialog.cancelable(true);
        // Back and touches outside close it; dismissal only hides the loading dialog and notifies
        // no one.
        materialDialog.canceledOnTouchOutside(true);

        /** Handle dismiss for dialog */
        materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                pDialog.dismiss();
            }
        });

        // Built only to reach the custom view and the window; this local shadows the inherited
        // dialog field that show() assigns.
        final MaterialDialog dialog = materialDialog.build();
        dialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View customView = dialog.getCustomView();
        final LinearLayout timeForPickup = customView.findViewById(R.id.timeForPickup);
        final TextView delivery_OrderId = (TextView) customView.findViewById(R.id.delivery_OrderId);
        final TextView delivery_OrderName = (TextView) customView.findViewById(R.id.delivery_OrderName);
        final TextView delivery_address = (TextView) customView.findViewById(R.id.delivery_address);
        final TextView delivery_phone = (TextView) customView.findViewById(R.id.delivery_phone);
        final TextView delivery_email = (TextView) customView.findViewById(R.id.delivery_email);
        final TextView delivery_Note = (TextView) customView.findViewById(R.id.delivery_Note);
        final TextView delivery_type_text = (TextView) customView.findViewById(R.id.delivery_type_text);
        final TextView delivery_pickup = (TextView) customView.findViewById(R.id.delivery_pickup);

        // Prefixes the cloud id, e.g. 1234 is shown as #1234.
        delivery_OrderId.setText("#"+order.getCloudId());
        delivery_OrderName.setText(order.getFullname());
        delivery_address.setText(order.getDeliveryAddress());
        delivery_phone.setText(order.getPhone());
        delivery_email.setText(order.getEmail());
        delivery_Note.setText(order.getNote());
        // The order builds the pickup text itself and needs the context for it.
        delivery_pickup.setText(order.getDeliveryPickupInfo(context));
        // Reads the transport option's name directly, so the order must have one set.
        delivery_type_text.setText(order.getTransport_option().getName());

    }
}
