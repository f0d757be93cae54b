package cz.welrario.pos;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.EposException;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.LockScrener;

import java.io.IOException;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

public class CashdeskFragment extends Fragment implements
        BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface,
        ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface {

    /**
     * Static, so one pending calculator item is shared by every instance of this fragment. It
     * starts null and must be assigned before either quickCalcPay method runs, since both
     * dereference it.
     */
    private static ItemsInOrder cashdesk_calc_vio = null;
    static View rootView = null;
    private Orders order;
    private TextView cashdesk_calc_amount;
    LockScrener lockScrener;
    TabLayout tabLayout;
    private boolean newCalcValue;
    private Base base;
    private TextView cancelReason;
    protected PaymentDialog paymentDialog;
    protected FloatingActionMenu orderFab;
    View.OnClickListener stornoListener;

    protected void setATakeAwayAndGoToPay(JSONObject object) {
        if (order == null) {
            return;
        }
        // Takes one table that is both takeaway and activated. If none exists, the order keeps its
        // table and payment is not opened.
        Tables t = new Select()
                .from(Tables.class)
                .where("takeaway=?", true)
                .where("activated=?", true)
                .executeSingle();
        if (t == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.SetTakeAwayTable), Toast.LENGTH_SHORT).show();
            return;
        }
        order.setTable(t);
        // The view is refreshed with the new table before the payment dialog opens.
        initViewIII();
        paymentDialog();
    }

    protected void resetPhoneUI() {
        orderFab.close(true);

        // Only phone layouts switch panels. An order with a dependent order always gets the order
        // panel, whatever the default screen is.
        if (getResources().getBoolean(R.bool.is_phone)
                && (order == null || order.getDependentOrder() == null)) {

            // Screen 1 shows optional items, 2 the item grid, and 0 or any unknown value the
            // calculator. The tab index matches the screen number.
            switch (base.getDefaultScreen()) {
                case 1:
                    initCashdeskOptionalItem(null);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    tabLayout.getTabAt(1).select();
                    break;
                case 2:
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                    tabLayout.getTabAt(2).select();
                    break;
                default:
                case 0:
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    tabLayout.getTabAt(0).select();
                    initCashdeskCalc();
                    break;
            }
        } else if (getResources().getBoolean(R.bool.is_phone)
                && order != null
                && order.getDependentOrder() != null) {

            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
            // The last tab is taken to be the order tab.
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
        }
    }

    /**
     * Print only Check Invoice
     */
    private void printCheckReceipt() {
        // Without a selected order nothing is printed.
        if (order == null) {
            return;
        }

        // Prints a check invoice only; the order status and payments are left unchanged.
        base.PrintCheckInvoice(order);
    }

    private void quickCalcPayPrint(JSONObject object) {
        // True means no amount has been entered yet, so only the FillAmount toast is shown.
        if (!newCalcValue) {
            // nastaveni DPH na item
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", true).executeSingle());

            //check before
            if (!CheckBeforeAddDataToCart(true)) return;

            // zvuk
            ((MainBackofficeActivity) getActivity()).beep();

            cashdesk_calc_vio.setName(base.getDefaultProductName());
            // The amount is read from the calculator text before initCashdeskCalc resets it at
            // 142; swapping these steps would store the reset text as the price.
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            // The item is saved even when no order is selected, and before the payment JSON is
            // read. If "payment_id" is missing, the item stays saved and the order stays open,
            // with only a toast shown.
            cashdesk_calc_vio.save();
            // update view
            initViewIII();
            // reset default calc text
            initCashdeskCalc();
            // pokud je objednavka vybrana
            if (order != null) {
                // Status 1 is set in memory only. It is persisted by the save at 185, which a
                // missing "payment_id" skips.
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    // Received equals the outstanding amount, so the whole remainder is settled by
                    // this one payment and no change is recorded.
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.save();

                    // The drawer opens only for a cash-tender option with a configured printer.
                    // Drawer errors are only logged, so they never stop the order from closing.
                    if (payment.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) {
                        try {
                            MyApplication.getInvoicePrinter().openCashDrawer();
                        } catch (EposException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (PrinterHelperException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // A missing "eet" or "receipt_number" key means false here, not an error.
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }

                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }

                // Printing is requested, so no simplified EET receipt is set on this path.
                order.setNeed_print(true);
                order.save();
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    private void quickCalcPayNoPrint(JSONObject object) {
        if (!newCalcValue) {
            // nastaveni DPH na item
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", true).executeSingle());

            //check before
            if (!CheckBeforeAddDataToCart(true)) return;

            // zvuk
            ((MainBackofficeActivity) getActivity()).beep();

            cashdesk_calc_vio.setName(base.getDefaultProductName());
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            // update view
            initViewIII();
            // reset default calc text
            initCashdeskCalc();
            // pokud je objednavka vybrana
            if (order != null) {
                order.setStatus(1);
                try {
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.save();
                    if (payment.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) {
                        try {
                            MyApplication.getInvoicePrinter().openCashDrawer();
                        } catch (EposException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (PrinterHelperException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    order.setNeed_send_to_eet(object.getInt("eet") == 1);
                } catch (JSONException e) {
                    order.setNeed_send_to_eet(false);
                }

                try {
                    order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
                } catch (JSONException e) {
                    order.setNeed_Invoice_Id(false);
                }

                // This differs from quickCalcPayPrint only in skipping printing and, when EET
                // applies, marking the receipt as simplified.
                order.setNeed_print(false);
                // A simplified EET receipt applies only to orders sent to EET without printing.
                if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                    order.setEet_simplified(base.getEETShortReceipt());
                }

                order.save();
                closeOrder(order);
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    private void printMiniEETReceipt(JSONObject object) {
        if (order != null) {
            order.setStatus(1);

            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setDate(System.currentTimeMillis());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.save();
                if (payment.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) {
                    try {
                        MyApplication.getInvoicePrinter().openCashDrawer();
                    } catch (EposException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (PrinterHelperException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }


            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                // Unlike the other payment paths, a missing "eet" key here defaults to sending to
                // EET, and a missing "receipt_number" at 304 defaults to requesting an invoice id.
                order.setNeed_send_to_eet(true);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(true);
            }

            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();
            closeOrder(order);
        }
    }

    private void printReceipt(JSONObject object) {
        if (order != null) {
            order.setStatus(1);

            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.save();

                if (payment.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) {
                    try {
                        MyApplication.getInvoicePrinter().openCashDrawer();
                    } catch (EposException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (PrinterHelperException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }

            // Unlike the calculator paths, nothing is added to the cart here; the order is paid as
            // it stands.
            order.setNeed_print(true);
            order.save();
            closeOrder(order);
        }
    }

    protected void quickPayment(JSONObject object) {
        if (order != null) {
            try {
                // Unlike the direct payment paths, only options marked used match here. A missing
                // "payment_id" shows the activation toast and leaves the order untouched.
                PaymentOptions paymentOptions = new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId = ?", object.getInt("payment_id"))
                        .where("used=?",true)
                        .executeSingle();
                initPayment(paymentOptions);
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.ActivePaymentInBackoffice), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void noPrintReceipt(JSONObject object) {
        if (order != null) {
            order.setStatus(1);
            Calendar c = Calendar.getInstance();
            // Only this path stamps the paid date here; the other payment methods in this class
            // leave it unchanged.
            order.setDate_of_paid(c.getTimeInMillis());

            try {
                PaymentsInOrders payment = new PaymentsInOrders();
                payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                payment.setAmount(order.getNeedAmountToPaid());
                payment.setReceivedAmount(order.getNeedAmountToPaid());
                payment.setCurrency(base.getCurrencyMode());
                payment.setOrder(order);
                payment.setDate(System.currentTimeMillis());
                payment.save();
                if (payment.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) {
                    try {
                        MyApplication.getInvoicePrinter().openCashDrawer();
                    } catch (EposException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (PrinterHelperException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                order.setNeed_send_to_eet(false);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(false);
            }

            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();
            closeOrder(order);
        }
    }

    private void cancelOrder() {
        // With no selected order, no dialog is shown.
        if (order != null) {
            final MaterialDialog MODAL_STORNO = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.modal_storno, false)
                    .build();

            View modal_storno = MODAL_STORNO.getCustomView();

            Button btn_storno = (Button) modal_storno.findViewById(R.id.button);
            // Kept in a field and replaced each time the cancel dialog opens.
            cancelReason = (TextView) modal_storno.findViewById(R.id.note);
            btn_storno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any logged-in employee whose group is not 1 needs a manager PIN. Group
                        // 1, or no logged-in employee, cancels at once.
                        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                            //require manager pin
                            final MaterialDialog mDialog = new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.manager_pin_layout, false)
                                    .build();

                            // After a correct PIN, stornoListener does the cancelling, so this
                            // branch changes nothing on the order.
                            lockScrener = new LockScrener(mDialog, stornoListener,  getActivity());
                            lockScrener.getLockDialog().show();
                        } else {
                            order.setDate_of_last_changed(System.currentTimeMillis());
                            order.setStatus(Base.STATUS_CANCEL);
                            // The typed note is stored as the order name, while the cancel reason
                            // is always the fixed before-paid text.
                            order.setName(cancelReason.getText().toString());
                            order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                            order.save();
                            closeOrder(order);
                            resetData();
                        }
                    } catch (NullPointerException npe) {

                    }
                    // The cancel dialog closes on both branches, so the PIN dialog is left as the
                    // only one open.
                    MODAL_STORNO.dismiss();
                }
            });
            MODAL_STORNO.show();
        }
    }
}
