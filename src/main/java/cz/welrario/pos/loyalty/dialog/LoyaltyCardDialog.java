/*
 * Shows a modal with an order's customer and loyalty state: either the attached customer with a
 * credit balance and a top-up button, or a customer search area; and, when an active loyalty
 * program exists, either the counters of the order's card or a QR code of the program link. The
 * constructor reads the customer, card uuid and active program, init builds the dialog, finds the
 * views, hides every section and wires the listeners, and show decides which sections to reveal. A
 * key listener gathers keystrokes from a hardware scanner into a barcode string and hands it on at
 * Enter or Tab. Every user action is reported through LoyaltyCardDialogInterface, which must be
 * set before show.
 */
package cz.welrario.pos.loyalty.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.dialog.CustomDialog;
import cz.welrario.pos.dialog.CustomerCardHelper;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;

public class LoyaltyCardDialog extends CustomDialog {

    protected LoyaltyCardDialogInterface onEventListner;

    protected TextView tvBillingAddress,
            tvDeliveryAddress,
            tvBarcode,
            tvCreditStatus,
            tvStamps,
            tvUniq,
            tvNote,
            tvCustomerName,
            tvRewards,
            tvDiscount,
            tvVisits;
    protected ImageView loyaltyCardImageView;

    protected LinearLayout layoutCustomerAttachWrapper,
            layoutCustomerSearchWrapper,
            layoutLoyaltyCardWrapper,
            layoutLoyaltyCardScanWrapper,
            layoutCreditInfoWrapper,
            layoutLoyaltyCardAttachWrapper;

    protected Button btnAttachCustomer,
            btnAddCredit;

    protected LoyaltyProgram loyaltyProgram;
    String cardUuid = null;
    Customers customer = null;
    Orders order = null;
    Base base = null;

    /**
     * Buffer for keystrokes arriving as keyboard input; barcodeRun makes sure only the first key
     * schedules the clearing timer.
     */
    private String barcode = "";
    private boolean barcodeRun = false;
    /**
     * Empties the buffer three seconds after the first key, so stray keystrokes do not end up in
     * front of a later scan.
     */
    private Runnable barcodeTimer = new Runnable() {
        @Override
        public void run() {
            barcode = "";
        }
    };
    private Handler barcodeHandler = new Handler();

    public interface LoyaltyCardDialogInterface {
        boolean barcodeCheck(String barcode, boolean fromKeyboard);
        void attachCustomer();
        void addVariantToOrder(Items item, double quantity, ItemsInOrder parentObject, ItemsInOrder childObject, boolean skipOver);
    }

    public void setOnEventListner(LoyaltyCardDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public LoyaltyCardDialog(Context context, Orders order) {
        super(context);
        base = new Base(context, "");
        this.order = order;

        if (order != null) {
            customer = order.getCustomer();
            cardUuid = order.getLoyaltyCardUuid();
        }

        // Only one active program is used; when none exists, the query returns null and show
        // leaves the loyalty section hidden.
        loyaltyProgram = new Select().from(LoyaltyProgram.class).where("active = ?", true).executeSingle();

        init();
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_loyalty_card, false);
        materialDialog.backgroundColor(context.getResources().getColor(R.color.sm_background));

        materialDialog.neutralText(context.getResources().getString(R.string.Back));

        // Buttons do not close the dialog automatically; each handler below dismisses it itself.
        materialDialog.autoDismiss(false);

        dialog = materialDialog.build();

        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Back dismisses the dialog, and the event still runs through the barcode logic
                // below.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }

                // Only key-down events count, and left shift is skipped because its getUnicodeChar
                // is 0 and would otherwise be appended as a character.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode()!=KeyEvent.KEYCODE_SHIFT_LEFT) {
                    // A scan is submitted only when more than three characters are buffered; for
                    // example "123" followed by Enter does not submit, and the Enter character is
                    // appended to the buffer like any other key.
                    if (barcode.length() > 3 && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
                        onEventListner.barcodeCheck(barcode, true);
                        barcode = "";
                        barcodeHandler.removeCallbacks(barcodeTimer);
                        // Submitting also clears the buffer, cancels the pending clear and closes
                        // the dialog.
                        dialogInterface.dismiss();
                        return true;
                    } else {
                        char pressedKey = (char) keyEvent.getUnicodeChar();
                        barcode += pressedKey;

                        if (!barcodeRun) {
                            barcodeRun = true;
                            barcodeHandler.postDelayed(barcodeTimer, 3000);
                        }
                    }
                }

                // Returning false leaves every key other than a submitted scan to the default
                // handling.
                return false;
            }
        };
        materialDialog.keyListener(onKeyListener);

        layoutCustomerAttachWrapper = (LinearLayout) dialog.findViewById(R.id.customer_attach_wrapper);
        layoutCustomerSearchWrapper = (LinearLayout) dialog.findViewById(R.id.customer_search_wrapper);
        layoutLoyaltyCardWrapper = (LinearLayout) dialog.findViewById(R.id.loyalty_card_wrapper);
        layoutLoyaltyCardScanWrapper = (LinearLayout) dialog.findViewById(R.id.loyalty_card_scan_wrapper);
        layoutCreditInfoWrapper = (LinearLayout) dialog.findViewById(R.id.credit_info_wrapper);
        layoutLoyaltyCardAttachWrapper = (LinearLayout) dialog.findViewById(R.id.loyalty_card_attach_wrapper);

        // Every section starts hidden so that show reveals only the ones that fit the current
        // order.
        layoutCustomerAttachWrapper.setVisibility(View.GONE);
        layoutCustomerSearchWrapper.setVisibility(View.GONE);
        layoutLoyaltyCardWrapper.setVisibility(View.GONE);
        layoutLoyaltyCardScanWrapper.setVisibility(View.GONE);
        layoutCreditInfoWrapper.setVisibility(View.GONE);
        layoutLoyaltyCardAttachWrapper.setVisibility(View.GONE);

        tvStamps = (TextView) dialog.findViewById(R.id.dialog_loyalty_card_stamps);
        tvRewards = (TextView) dialog.findViewById(R.id.dialog_loyalty_card_rewards);
        tvVisits = (TextView) dialog.findViewById(R.id.dialog_loyalty_card_visits);

        loyaltyCardImageView = (ImageView)dialog.findViewById(R.id.loyalty_card_qr_code);

        tvCreditStatus = (TextView) dialog.findViewById(R.id.loyalty_credit_status);
        btnAddCredit = (Button)dialog.findViewById(R.id.addCredit);

        btnAttachCustomer = (Button)dialog.findViewById(R.id.btn_attach_customer);

        btnAttachCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the listener is asked to attach a customer.
                dialog.dismiss();
                onEventListner.attachCustomer();
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        });

        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                materialDialog.dismiss();
            }
        });
    }

    @Override
    public MaterialDialog show() {

        // An attached customer shows the customer details and credit; without one, the search area
        // appears instead.
        if (customer != null) {
            layoutCustomerAttachWrapper.setVisibility(View.VISIBLE);
            layoutCreditInfoWrapper.setVisibility(View.VISIBLE);
            initCustomer();
        } else {
            layoutCustomerSearchWrapper.setVisibility(View.VISIBLE);
        }

        if (loyaltyProgram != null) {
            layoutLoyaltyCardWrapper.setVisibility(View.VISIBLE);

            // The card counters appear only when the order already has a card; otherwise the QR
            // code is shown so the customer can join the program.
            if (order != null && order.getLoyaltyCard() != null) {
                initCard();
            } else {
                initScanCard();
            }
        }

        return super.show();
    }

    private void initScanCard() {
        if (loyaltyProgram != null) {
            // The program link is encoded as a 512 by 512 QR matrix and copied into an RGB_565
            // bitmap one pixel at a time, black for set modules and white for the rest.
            QRCodeWriter writer = new QRCodeWriter();
            try {
                BitMatrix bitMatrix = writer.encode(loyaltyProgram.getLink(), BarcodeFormat.QR_CODE, 512, 512);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                loyaltyCardImageView.setImageBitmap(bmp);

            } catch (WriterException e) {
                // If encoding fails, a toast shows the message and the scan section is still made
                // visible, with no image.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            layoutLoyaltyCardScanWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void initCard() {
        layoutLoyaltyCardAttachWrapper.setVisibility(View.VISIBLE);
        // order and its card are non-null here, because show calls this only after checking both.
        tvStamps.setText(String.valueOf(order.getLoyaltyCard().getStamps()));
        tvRewards.setText(String.valueOf(order.getLoyaltyCard().getRewards()));
        tvVisits.setText(String.valueOf(order.getLoyaltyCard().getVisits()));
    }

    private void initCustomer() {
        CustomerCardHelper.populate(dialog.findViewById(R.id.customer_attach_wrapper), base, customer);

        if (tvCreditStatus != null) {
            // The credit is formatted with Base.showMoneyNice; the null check covers a layout
            // without the credit view.
            tvCreditStatus.setText(base.showMoneyNice(customer.getCredit()));
        }

        btnAddCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The credit top-up item is found by liability_tender 2; it is created and saved
                // only when missing, so later clicks reuse the same row.
                Items itemPayCredit = new Select().from(Items.class).where("liability_tender = ?", 2).executeSingle();

                if (itemPayCredit == null) {
                    itemPayCredit = new Items();
                    itemPayCredit.setCloud_id(1L);
                    itemPayCredit.setActive(true);
                    itemPayCredit.setName("Kredit");
                    itemPayCredit.setLiability_tender(2);
                    itemPayCredit.setPrice(null);
                    itemPayCredit.setSell_over_stock(true);
                    // The tax is the first zero-rate tax marked as used, and it stays null if no
                    // such tax exists.
                    itemPayCredit.setTax(new Select().from(Taxes.class).where("tax = ?", 0).where("used = ?", 1).executeSingle());
                    itemPayCredit.setWeigh(false);
                    itemPayCredit.save();
                }

                // One unit of the credit item is added to the order with no parent or child item
                // and skipOver set to true, then the dialog closes.
                onEventListner.addVariantToOrder(itemPayCredit, 1, null, null, true);

                dialog.dismiss();
            }
        });
    }
}
