/*
 * Shows a dialog for entering how much of an item to put on an order, filled either by an
 * on-screen keypad or by live readings from a weighing device. A scale reading reaches
 * `input_amount` in one of two ways: a polled `WeightService` or `Scale` callbacks. Keypad presses
 * arrive through the `CalcDialog` callbacks. Confirming with the OK button or the custom order
 * button deletes the edited `ItemsInOrder` row, if there is one, and passes the listener the typed
 * amount minus that row's amount. Every close path stops polling and any running scale task.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.Scale.CasPrIIScale;
import cz.welrario.pos.Scale.Scale;
import cz.welrario.pos.Scale.WeightService;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;

import io.sentry.core.Sentry;

import java.util.Locale;

public class ItemAmountDialog extends CustomDialog implements CalcDialog.CalcDialogInterface, WeightService.WeightBusInterface, Scale.ScaleInterface{
    /**
     * Called on confirm without a null check, so `setOnEventListner` must be called before the
     * user confirms.
     */
    protected ItemAmountDialogInterface onEventListner;
    protected Model item;
    /**
     * The order row being edited, or null when a new item is being added; when set, its amount is
     * subtracted from the entered value.
     */
    protected ItemsInOrder container;
    protected CalcDialog calcDialog;
    protected WeightService weightService;
    protected Scale scale;

    protected Button button_to_order;
    protected CasPrIIScale casPrIIScale;
    protected TextView input_amount;

    protected Handler handler = new Handler();
    /**
     * Copies the weight service's current reading into the amount field every 100 ms for as long
     * as the chain keeps running.
     */
    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            input_amount.setText(String.valueOf(weightService.getAmount()));
            // Reposts itself, so polling continues until `weightStop` removes the callback.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Creates the keypad and scale helpers and registers this object as their listener before
     * `init`, because `init` already asks the scale whether weighing is open.
     */
    public ItemAmountDialog(Context context, Model item, ItemsInOrder container) {
        super(context);
        this.item = item;
        this.container = container;
        calcDialog = new CalcDialog();
        calcDialog.setOnEventListner(this);
        weightService = MyApplication.getWeightService();
        scale = new Scale(context);
        scale.setOnEventListner(this);
        init();
    }

    public void setOnEventListner(ItemAmountDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    protected void init() {
        materialDialog.customView(R.layout.amount_of_item, false);
        // For item "Beer" and a container named "T1" with note "x", the title becomes "Beer - T1
        // x"; without a container it is just the item name.
        materialDialog.title(item.getName() + (container != null ? " - " + container.getName() + " " + container.getNote() : ""));
        materialDialog.negativeText(context.getResources().getString(R.string.Back));
        materialDialog.positiveText(context.getResources().getString(R.string.Ok));

        // The Manual button is offered only for weighed items when a weight source is available;
        // pressing it stops the automatic readings so the user can type instead.
        if((weightService.isConnected() || scale.isWeighOpen()) && item.isWeigh()){
            materialDialog.neutralText(context.getResources().getString(R.string.Manual));
        }

        // With auto-dismiss off, the buttons do not close the dialog on their own, so each
        // callback that should close it calls dismiss itself.
        materialDialog.autoDismiss(false);
        materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the polling chain so the runnable does not keep writing into a closed
                // dialog's view.
                weightStop();
                if (weightService.isConnected()) {
                    weightService.stop();
                }
                if (scale.isWeighOpen()){
                    scale.stopWeightTaskViaFTDI();
                }

                dialog.dismiss();
            }
        });
        materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        materialDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Keeps the dialog open; this only stops the weight feeds so later keypad input is
                // not overwritten.
                if (weightService.isConnected()) {
                    if(item.isWeigh()){
                        weightStop();
                    }
                }
                // The context must be a `MainBackofficeActivity`, otherwise this cast throws.
                if (((MainBackofficeActivity) context).isWeighOpen()) {
                    if(item.isWeigh()){
                        scale.stopWeightTaskViaFTDI();
                    }
                }

            }
        });

        MaterialDialog d = materialDialog.build();
        // Keeps the system keyboard hidden because input comes from the dialog's own keypad.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = d.getCustomView();
        button_to_order = (Button) view.findViewById(R.id.button);
        input_amount    = (TextView) view.findViewById(R.id.amount);

        input_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(container != null) {
                    try {
                        // Shows the change relative to the existing row, with a comma decimal
                        // separator from `Locale.GERMAN`: typed "2.5" with a container amount of
                        // 1.0 displays "1,500".
                        button_to_order.setText(String.format(Locale.GERMAN, "%.3f", (Double.parseDouble(input_amount.getText().toString()) - (container!=null?container.getAmount():0))));
                    } catch (NumberFormatException e){
                        // Empty text or a lone "-" cannot be parsed, so the button shows "0".
                        button_to_order.setText("0");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ((ImageButton) view.findViewById(R.id.btnBack)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnSeven)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnEight)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnNine)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnSix)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnFive)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnFour)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnThree)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnTwo)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnOne)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnDecimal)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnZero)).setOnClickListener(calcDialog.calcHandler);
        ((Button) view.findViewById(R.id.btnOperator)).setOnClickListener(calcDialog.calcHandler);
    }

    /**
     * Replaces the item used by later confirms and weight checks; the title and buttons built in
     * `init` keep the old item's values.
     */
    public void setItem(Items item) {
        this.item = item;
    }

    @Override
    public void weightRequest() {

    }

    @Override
    public void weightMessage(String message) {
        // Forwards weight service messages to Sentry as captured events.
        Sentry.captureMessage(message);
    }

    @Override
    public void scaleAmount(Double amount) {
        // Scale readings replace whatever was typed.
        input_amount.setText(String.valueOf(amount));
    }

    //scale
    @Override
    public void weightDisconnected(){
        weightService.reconnectIfNeed();
    }

    /**
     * Stops any running feeds first, so that restarting them below leaves only one polling chain
     * posted instead of two.
     */
    @Override
    public void weightConnected(){
        if (weightService.isConnected()) {
            if(item.isWeigh()){
                weightStop();
            }
        }
        if (((MainBackofficeActivity) context).isWeighOpen()) {
            if(item.isWeigh()){
                scale.stopWeightTaskViaFTDI();
            }
        }
        materialDialog.neutralText(context.getResources().getString(R.string.Manual));
        if (weightService.isConnected() && item.isWeigh()) {
            weightStart();
            input_amount.setText(String.valueOf(weightService.getAmount()));
        }

        // As in `show`, this starts the scale task only when the activity reports weighing open
        // and the item is weighed.
        if (((MainBackofficeActivity) context).isWeighOpen()) {
            if(item.isWeigh()){
                scale.startWeightTaskViaFTDI();
            }
        }

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void reconnectingMessage(){
        // Gives up further reconnect attempts and tells the user that reconnecting has ended.
        weightService.stopReconnecting();
        Toast.makeText(context, context.getResources().getString(R.string.WeightReconnectingEnd), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void calcAddChar(String value, TextView calcDisplay) {
        // Appends the pressed key to the amount field; the calculator's own display is ignored.
        input_amount.setText(input_amount.getText() + value);
    }

    @Override
    public void calcClear(TextView calcDisplay) {
        input_amount.setText("");
    }

    @Override
    public void calcBack(TextView calcDisplay) {
        // A lone "-" is cleared entirely rather than shortened; otherwise the last character is
        // removed, for example "12.5" becomes "12.".
        if (input_amount.getText().toString().length() > 0 && !input_amount.getText().toString().equals("-")) {
            input_amount.setText(input_amount.getText().toString().substring(0, input_amount.getText().toString().length() - 1));
        } else {
            input_amount.setText("");
        }
    }

    @Override
    public void calcToggleOperator(TextView calcDisplay) {
        // Toggles a leading minus: "3" becomes "-3", "-3" becomes "3", and empty text becomes "-".
        input_amount.setText(input_amount.getText().toString().startsWith("-") ? input_amount.getText().toString().substring(1) : "-" + input_amount.getText().toString());
    }

    public void setButtonText(String text){
        button_to_order.setText(text);
    }

    protected void weightStart() {
        // The first reading appears after 100 ms; callers also set the field immediately so it is
        // not blank meanwhile.
        handler.postDelayed(runnable, 100);
    }

    protected void weightStop() {
        handler.removeCallbacks(runnable);
    }

    /**
     * Wires the confirm actions and starts the weight feeds for weighed items, then returns the
     * shown dialog.
     */
    public MaterialDialog show(){
        MaterialDialog dialog = materialDialog.show();
        button_to_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double amount;
                if(container != null) {
                    // Removes the edited row before the listener is told about the amount, so the
                    // listener receives only the difference.
                    new Delete().from(ItemsInOrder.class).where("id="+container.getId()).execute();
                }
                try {
                    // With a container amount of 2 and typed "5", the listener receives 3; with no
                    // container it receives 5.
                    amount = Double.parseDouble(input_amount.getText().toString()) - (container!=null?container.getAmount():0);
                    onEventListner.itemAmountDialogAddItem(item, amount);
                } catch (NumberFormatException e){
                    // Unparseable input counts as 1, so a container amount of 3 yields -2.
                    amount = 1 - (container!=null?container.getAmount():0);
                    onEventListner.itemAmountDialogAddItem(item, amount);
                }

                if (weightService.isConnected()) {
                    if(item.isWeigh()){
                        weightStop();
                    }
                }

                if (((MainBackofficeActivity) context).isWeighOpen()) {
                    if(item.isWeigh()){
                        scale.stopWeightTaskViaFTDI();
                    }
                }

                dialog.dismiss();
            }
        });
        // Does the same as the order button: delete the edited row, report the amount difference,
        // stop the feeds and close.
        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                double amount;
                if(container != null) {
                    new Delete().from(ItemsInOrder.class).where("id="+container.getId()).execute();
                }
                try {
                    amount = Double.parseDouble(input_amount.getText().toString()) - (container!=null?container.getAmount():0);
                    onEventListner.itemAmountDialogAddItem(item, amount);
                } catch (NumberFormatException e){
                    amount = 1 - (container!=null?container.getAmount():0);
                    onEventListner.itemAmountDialogAddItem(item, amount);
                }

                if (weightService.isConnected()) {
                    if(item.isWeigh()){
                        weightStop();
                    }
                }

                if (((MainBackofficeActivity) context).isWeighOpen()) {
                    if(item.isWeigh()){
                        scale.stopWeightTaskViaFTDI();
                    }
                }

                dialog.dismiss();
            }
        });
        // Shows the current reading at once, because the first poll lands only after 100 ms.
        if (weightService.isConnected() && item.isWeigh()) {
            weightStart();
            input_amount.setText(String.valueOf(weightService.getAmount()));
        }

        if (((MainBackofficeActivity) context).isWeighOpen() && item.isWeigh()) {
            scale.startWeightTaskViaFTDI();
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return dialog;
    }

    /**
     * Receives the item together with the amount to add, which is the entered value minus any
     * amount the edited row already held.
     */
    public interface ItemAmountDialogInterface {
        public void itemAmountDialogAddItem(Model item, double amount);
    }
}
