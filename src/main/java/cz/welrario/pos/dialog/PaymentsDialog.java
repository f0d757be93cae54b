/*
 * Lists every payment recorded for one order in a dialog, oldest first. The payments are read from
 * the database once, when the dialog is built, so payments added afterwards appear only in a newly
 * created dialog. The dialog cannot be cancelled by the back key or by an outside touch. Whenever
 * it closes, it also closes its own loading dialog.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.PaymentsListAdapter;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

import java.util.ArrayList;
import java.util.List;

public class PaymentsDialog extends CustomDialog {
    protected Base base;

    protected ListView payment_listview;

    protected Orders order;
    protected ArrayList<PaymentsInOrders> paymentDialogData = new ArrayList<>();
    protected List<PaymentsInOrders> paymentsList;

    protected LoadingDialog pDialog;
    public PaymentsDialog(Orders order, Context context, Base base) {
        super(context);
        this.base = base;
        this.order = order;
        pDialog = new LoadingDialog(context);
        init();
    }

    public MaterialDialog show(){
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_payments, false);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));

        // Back key and outside touches are ignored; only the Back button closes the dialog.
        materialDialog.cancelable(false);
        materialDialog.canceledOnTouchOutside(false);
        materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the list also closes the loading dialog, so no progress spinner is left
                // on screen.
                pDialog.dismiss();
            }
        });

        MaterialDialog d = materialDialog.build();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = d.getCustomView();
        payment_listview = (ListView) view.findViewById(R.id.payments_listview);

        // Cleared first so that the adapter's list holds only this order's rows.
        paymentDialogData.clear();
        // Selects the payments whose orders column matches this order's id, ordered by date
        // ascending; if the order has no payments, the list is simply empty.
        paymentsList = new Select().from(PaymentsInOrders.class).where("orders = ?", order.getId()).orderBy("date ASC").execute();
        for (PaymentsInOrders paymentsInOrders : paymentsList){
            paymentDialogData.add(paymentsInOrders);
        }

        // The adapter shows `paymentDialogData`, not the query result directly.
        PaymentsListAdapter paymentsListAdapter = new PaymentsListAdapter(context, R.layout.payment_list_row, paymentDialogData);
        paymentsListAdapter.notifyDataSetChanged();
        payment_listview.setAdapter(paymentsListAdapter);
    }
}
