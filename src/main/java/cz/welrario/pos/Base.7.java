package cz.welrario.pos;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.translate.Localization;

import io.sentry.core.Sentry;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;

public class Base extends AppCompatActivity {

    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_NOTIFICATION_GET_PRINT = 4;

    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    private Context context;

    protected LoadingDialog pDialog;

    BaseInterface onExecuteListner;

    class PrintFeedPaper extends AsyncTask<Long, String, Integer> {
        boolean header = true;
        int lines = 10;

        public PrintFeedPaper(boolean header, int lines) {
            this.header = header;
            this.lines = lines;
        }

        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected Integer doInBackground(Long... params) {
            PrintersHelper printerHelperInvoicePrinter;
            // Context must be a MainBackofficeActivity. Unlike the invoice task, a failed cast
            // here is not caught.
            printerHelperInvoicePrinter = ((MainBackofficeActivity) Base.this.context).getPrinterForInvoice();

            if (printerHelperInvoicePrinter == null) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            // Connects only when not already connected. A connect failure ends the task with an
            // error status.
            if (!printerHelperInvoicePrinter.isConnect()) {
                try {
                    printerHelperInvoicePrinter.connect();
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            }

            Base.dataItemsInInvoice.iterator();

            try {
                printerHelperInvoicePrinter.startPrintPrinter();

                if (header) {
                    Localization localization = new Localization(Base.this.context.getApplicationContext(), Base.this.getLanguageCode());
                    printerHelperInvoicePrinter.printStoreLogo();
                    printerHelperInvoicePrinter.setNormalFont();
                    printerHelperInvoicePrinter.addStoreHeader(localization);
                    printerHelperInvoicePrinter.printStoreHeaderText();
                }

                // Adds this many blank lines before the cut; zero or a negative count adds none.
                for (int i = 0; i < lines; i = i + 1) {
                    printerHelperInvoicePrinter.newline();
                }

                printerHelperInvoicePrinter.endPaper();
                printerHelperInvoicePrinter.cutPaper();
                printerHelperInvoicePrinter.print(null);
            } catch (EposException ex) {
                return STATUS_PRINTED_INVOICE_ERROR;
            } catch (IOException e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            } catch (PrinterHelperException e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }

            return STATUS_PRINTED_INVOICE_DONE;
        }

        protected void onPostExecute(Integer str) {
        }
    }

    class PrintInvoiceAsync extends AsyncTask<Long, String, Integer> {
        Orders order;
        Boolean onlyPrint;

        public PrintInvoiceAsync(Orders order, boolean onlyPrint) {
            this.order = order;
            this.onlyPrint = onlyPrint;
        }

        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showStatus(this.order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_PRINT, "Účtenka " + this.order.getName());
            super.onPreExecute();
        }

        protected void printData(PrintersHelper printerHelperInvoicePrinter, ArrayList<ItemsInOrder> dataI, String date) throws EposException, PrinterHelperException, IOException, JSONException {
            Localization localization = new Localization(Base.this.context.getApplicationContext(), Base.this.getLanguageCode());
            Iterator it = dataI.iterator();
            printerHelperInvoicePrinter.startPrintPrinter();
            printerHelperInvoicePrinter.printStoreLogo();
            printerHelperInvoicePrinter.setNormalFont();

            printerHelperInvoicePrinter.addStoreHeader(localization);
            printerHelperInvoicePrinter.printStoreHeaderText();

            printerHelperInvoicePrinter.setLeftAlign();
            printerHelperInvoicePrinter.addText(date + "\n");
            printerHelperInvoicePrinter.setCenterAlign();
            printerHelperInvoicePrinter.addLineDash();
            printerHelperInvoicePrinter.setLeftAlign();

            if (it != null) {
                while (it.hasNext()) {
                    ItemsInOrder ino = ((ItemsInOrder) it.next());
                    printerHelperInvoicePrinter.addItem(ino, Base.this.getCurrencyMode(), isAllowPrintNoteToReceipt(), localization);
                }
            }
            printerHelperInvoicePrinter.addOrderDiscount(order);
            printerHelperInvoicePrinter.addOrderTotal(localization, Base.this.getCurrencyMode(), order);
            printerHelperInvoicePrinter.addReceivedInfo(order, Base.this.getBase(), localization);
            // Tax recapitulation is printed for VAT payers, and for non-payers whenever the order
            // itself carries tax.
            if (Base.this.getBase().isVatPayer() || order.hasTax()) {
                printerHelperInvoicePrinter.addTaxRecapitulation(order, localization);
            }
            printerHelperInvoicePrinter.addText(localization.getModel().getBill() + ": " + this.order.getName() + "\n");
            printerHelperInvoicePrinter.addEmployeeInfo(localization.getModel().getServedBy(), order);
            printerHelperInvoicePrinter.addInvoiceId(localization.getModel().getReceiptNumber(), order, Base.this.getBase());

            // Credit is printed only when the customer's balance is positive; zero or negative
            // prints nothing.
            if (order.getCustomer() != null && order.getCustomer().getCredit() > 0) {
                printerHelperInvoicePrinter.addCustomerCredit(order);
            }

            // Only payments of this order with a nonzero received amount get payment details.
            List<PaymentsInOrders> listPayments = new Select()
                    .from(PaymentsInOrders.class)
                    .where("received_amount != 0 AND orders=?", order.getId())
                    .execute();
            for (PaymentsInOrders pio : listPayments) {
                int typeOfPay = (int) pio.getPayment().getCloudId();

                // card details printed per payment type (cloud id); other types print nothing
                switch (typeOfPay) {
                    case 5:
                    case 6:
                    case 10:
                        printerHelperInvoicePrinter.addPaymentCardInfo(getPaymentCardMerchantInfo(), pio);
                        break;
                    case 15:
                        // Reversed payments of this type print no card block.
                        if (!pio.getReversal()) {
                            printerHelperInvoicePrinter.addPaymentCardComgateInfo(pio);
                        }
                        break;
                    case 12:
                        printerHelperInvoicePrinter.addGPEPaymentInfo(pio);
                        break;
                    case 16:
                        printerHelperInvoicePrinter.addGPTomPaymentCardInfo(pio);
                        break;
                }
            }
            printerHelperInvoicePrinter.addFooterText();
            printerHelperInvoicePrinter.addPoweredBy(localization);
            printerHelperInvoicePrinter.addFooterImage();
            printerHelperInvoicePrinter.endPaper();
            printerHelperInvoicePrinter.cutPaper();
            printerHelperInvoicePrinter.print(null);
        }

        protected Integer doInBackground(Long... params) {
            try {
                long timestamp = this.order.getDate_of_paid();
                Date date = new Date(timestamp);
                // Pattern has no dot between month and year, so 14:07:09 on the 5th of March
                // prints as "05.03 " plus the year, then " 14:07:09". It uses the device's default
                // time zone.
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
                String strDate = sdfDate.format(date);
                // The list is static and shared by every Base instance. It is cleared before
                // filling, so it holds only the items of the order printed last.
                Base.dataItemsInInvoice.clear();
                List<ItemsInOrder> listPINO = getAllPINO(this.order);
                for (ItemsInOrder ino : listPINO) {
                    Base.dataItemsInInvoice.add(ino);
                }
                PrintersHelper printerHelperInvoicePrinter;
                // Context must be a MainBackofficeActivity. A failed cast here is caught by the
                // outer catch and reported as an error.
                printerHelperInvoicePrinter = ((MainBackofficeActivity) Base.this.context).getPrinterForInvoice();
                if (printerHelperInvoicePrinter == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
                if (!printerHelperInvoicePrinter.isConnect()) {
                    try {
                        printerHelperInvoicePrinter.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }

                try {
                    // A simplified EET slip replaces the full receipt only when no full print is
                    // requested. If getEETdata fails to parse, the slip still prints without that
                    // data.
                    if (!order.isNeed_print() && order.getNeed_send_to_eet() && order.isEet_simplified()) {
                        printerHelperInvoicePrinter.startPrintPrinter();
                        try {
                            printerHelperInvoicePrinter.setSimplifyData(this.order, getEETdata(), strDate);
                        } catch (JSONException e){
                            printerHelperInvoicePrinter.setSimplifyData(this.order, null, strDate);
                        }
                        printerHelperInvoicePrinter.endPaper();
                        printerHelperInvoicePrinter.cutPaper();
                        printerHelperInvoicePrinter.print(null);
                    } else {
                        if (order.isNeed_print()) {
                            printData(printerHelperInvoicePrinter, dataItemsInInvoice, strDate);
                            // The copy is printed only on the first print, not when the task was
                            // started just to reprint.
                            if (isAllowCopyReceipt() && !onlyPrint) {
                                printData(printerHelperInvoicePrinter, dataItemsInInvoice, strDate);
                            }
                        }
                    }
                } catch (EposException ex) {
                    Sentry.captureException(ex);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (JSONException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
                return STATUS_PRINTED_INVOICE_DONE;
            } catch (Exception e) {
                Sentry.captureException(e);
                return STATUS_PRINTED_INVOICE_ERROR;
            }
        }

        protected void onPostExecute(Integer str) {
            // Runs on success and on error alike, so the print flags are cleared and saved even
            // when nothing was printed.
            order.setNeed_print(false);
            order.setEet_simplified(false);
            order.save();
            // Only the first print updates the order through the listener; reprints leave it
            // alone.
            if (!onlyPrint) {
                onExecuteListner.UpdateOrder(order);
            }
            ((MyApplication) context.getApplicationContext()).cancelStatus(this.order.getId().intValue());
        }
    }

    class syncPrinterWithBoPrepare extends AsyncTask<Long, String, String> {
        private final Printers printer;

        public syncPrinterWithBoPrepare(Printers printers) {
            this.printer = printers;
        }

        protected void onPreExecute() {
            // The dialog is shown only when isNotFastCharge is true, but onPostExecute dismisses
            // it every time.
            if (Base.this.isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.SendToCloudPrinter));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(9, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SendToCloudPrinter), "");
            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            JsonObject object = new JsonObject();
            object.addProperty("cloud_id", this.printer.getCloud_id());
            object.addProperty("device_name", this.printer.getDevice_name());
            object.addProperty("devtype", this.printer.getDevtype());
            object.addProperty("printer_name", this.printer.getPrinter_name());
            object.addProperty("mac_adress", this.printer.getMac_adress());
            object.addProperty("printer_model", this.printer.getPrinter_model());
            object.addProperty("codepage", this.printer.getCodepage());
            object.addProperty("clip_to", this.printer.getClip_to());
            object.addProperty("width_of_paper", this.printer.getWidth_of_paper());
            object.addProperty("amount_chars_on_line", this.printer.getAmount_chars_on_line());
            object.addProperty("printer_type", this.printer.getPrinter_type());
            // The active flag is sent as 1 or 0, not as a boolean.
            object.addProperty("activated", this.printer.isActive() ? 1 : 0);

            syncPrinterWithBo(this.printer, object);

            return null;
        }

        protected void onPostExecute(String str) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(9);
            pDialog.dismiss();
        }
    }

    class sendItemToBoExecute extends AsyncTask<Long, String, String> {
        private final Items item;

        public sendItemToBoExecute(Items items) {
            this.item = items;
        }

        protected void onPreExecute() {


            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            // The lock is set and saved before sending, so a second task for the same item sends
            // nothing. A locked item is never sent from here.
            if (!this.item.isLocked()) {
                this.item.setLocked(true);
                this.item.save();
                JsonObject object = new JsonObject();
                object.addProperty("name", this.item.getName());
                object.addProperty("ean_code", this.item.getBarcode());
                // A missing price is sent as an empty string, not omitted.
                object.addProperty("price", this.item.getPrice() == null ? "" : this.item.getPrice().toString());
                object.addProperty("size", this.item.getSize());
                object.addProperty("item_id", this.item.getSku());
                // The item must have a tax, because its cloud id is read without a null check.
                object.addProperty("tax_id", this.item.getTax().getCloudId());
                object.addProperty("unit_name", this.item.getUnit());
                object.addProperty("weigh", this.item.isWeigh());

                sendItemToBO(this.item, object);
            }
            return null;
        }

        protected void onPostExecute(String str) {
            pDialog.dismiss();
        }
    }

    class sendShiftToBo extends AsyncTask<Long, String, String> {
        private final Shifts shift;

        public sendShiftToBo(Shifts shifts) {
            this.shift = shifts;
        }

        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            // Same lock as for items: the shift is marked locked and saved before sending, and an
            // already locked shift is skipped.
            if (!this.shift.isLocked()) {
                this.shift.setLocked(true);
                this.shift.save();
                JsonObject object = new JsonObject();
                object.addProperty("id", this.shift.getCloudId());
                object.addProperty("start_time", getMysqlDateTime(this.shift.getStartTime()));
                object.addProperty("start", this.shift.getAmountOnOpen());
                object.addProperty("end_time", getMysqlDateTime(this.shift.getEndTime()));
                object.addProperty("end", this.shift.getAmountOnClose());
                // Employee ids are omitted from the payload when the opening or closing employee
                // is not set.
                if (this.shift.getEmployee_open() != null) {
                    object.addProperty("start_employee_id", this.shift.getEmployee_open().getCloudId());
                }
                if (this.shift.getEmployee_close() != null) {
                    object.addProperty("end_employee_id", this.shift.getEmployee_close().getCloudId());
                }

                sendShiftToBO(this.shift, object);
            }
            return null;
        }

        protected void onPostExecute(String str) {
        }
    }
}
