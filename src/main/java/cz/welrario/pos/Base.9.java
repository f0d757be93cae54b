package cz.welrario.pos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Base extends AppCompatActivity {

    private Context context;
    BaseInterface onExecuteListner;
    protected LoadingDialog pDialog;
    Map<String, String> data = new HashMap<>();

    /**
     * These are notification kinds for showStatus, not print results. Their values overlap the
     * STATUS_PRINTED_* numbers, so the two sets must not be mixed.
     */
    static public int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    static public int STATUS_NOTIFICATION_GET_BAR = 9;
    static public int STATUS_NOTIFICATION_GET_ORDER_ID = 6;

    //kitchen
    static public int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    /**
     * Kitchen results use 1 to 4 and bar results use 5 to 8. Both tasks report through the same
     * OrderPrinted call, so the status value alone tells which printer answered.
     */
    static public int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    static public int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;
    static public int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;

    //bar
    static public int STATUS_PRINTED_TO_BAR_DONE = 5;
    static public int STATUS_PRINTED_TO_BAR_ERROR = 6;
    static public int STATUS_PRINTED_TO_BAR_CLOUD = 7;
    static public int STATUS_PRINTED_TO_BAR_NOINIT = 8;

    static public int STATUS_ORDER = 2;

    class ObtainOrderKitchenId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderKitchenId(Orders order) {
            this.order = order;
        }

        /**
         * The status entry is keyed by the order id narrowed to int.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Status notification
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getName());
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            Log.e("Backoffice","Transaction " + this.order.getName() + " obdrzuji cislo objednavky");

            // The online check picks between fetching a number from the backoffice and the offline
            // path. Either way the task returns null, so onPostExecute receives nothing.
            if (((MyApplication)context.getApplicationContext()).isBackoffice_online(null, "")) {
                obtainOrderKitchenId(order);
            } else {
                notObtainKitchenId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    class ObtainOrderBarId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderBarId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Status notification
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getName());
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            Log.e("Backoffice","Transaction " + this.order.getName() + " obdrzuji cislo objednavky");

            // Same online/offline split as the kitchen task. The result is always null.
            if (((MyApplication)context.getApplicationContext()).isBackoffice_online(null, "")) {
                obtainOrderBarId(order);
            } else {
                notObtainBarId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {

        /**
         * The notification id 3 used here must match the one cancelled in onPostExecute, or the
         * icon stays visible.
         */
        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showNotificationIcon(
                    3,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.DownloadOrders), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            JsonObject object = new JsonObject();
            // Asks the backoffice only for orders in STATUS_ORDER.
            object.addProperty("status",STATUS_ORDER);

            getOrders(object);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer rew) {
            ((MyApplication)context.getApplicationContext()).cancelNotificationIcon(
                    3);

        }
    }

    class editEETASync extends AsyncTask<Orders, String, Integer> {

        private final JsonObject data;

        public editEETASync(JsonObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            // pDialog must exist before this task runs. It stays open until onPostExecute
            // dismisses it.
            pDialog.show(context.getResources().getString(R.string.UploadEETsettingsToCloud) );
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            addEETRetrofit(data);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer rew) {
            pDialog.dismiss();

        }
    }


    class PrintToKitchenAsync extends AsyncTask<Orders, String, Integer> {

        private final Orders order;
        private final int number;

        public PrintToKitchenAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_KITCHEN,
                    "Účtenka " + order.getName());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            ArrayList<ItemsInOrder> items = new ArrayList<>();
            items.clear();
            List<ItemsInOrder> e = new Select().
                    from(ItemsInOrder.class).
                    where("orders = ?", this.order.getId()).
                    execute();

            for (ItemsInOrder item : e) {
                // Only lines with a pending quantity and printer 1 are collected. The printed
                // quantity is that pending count, not the full ordered amount.
                if (item.getShippingToPrinter() > 0 ) {
                    // printer 1 = kitchen
                    if (item.getPrinter() == 1) {
                        items.add(item);
                    }
                }
            }

            if (items.size() > 0) {
                //Ziskam nastavenou tiskarnu
                PrintersHelper eposPrinter = ((MainBackofficeActivity) context).getPrinterForKitchen();
                if (eposPrinter == null) {
                    // With no kitchen printer configured, the counts stay and the items are picked
                    // up on a later run.
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }

                //check if printer is cloud
                if (eposPrinter.isCloud()) {
                    // Nothing is printed locally for a cloud printer, and the counts stay, so the
                    // items remain pending.
                    return STATUS_PRINTED_TO_KITCHEN_CLOUD;
                } else {

                    try {
                        printData(eposPrinter, items);
                        //check if print copy bon
                        if (isAllowCopyBon()) {
                            PrintersHelper eposPrinterBackoffice = ((MainBackofficeActivity) context).getPrinterForInvoice();
                            printData(eposPrinterBackoffice, items);
                        }
                        //Nastavim informaci ze byl uvzdej vytisknut - vynuluji radek
                        for (ItemsInOrder item : items) {
                            item.setShippingToPrinter(0);
                            item.save();
                        }
                        return STATUS_PRINTED_TO_KITCHEN_DONE;
                    } catch (PrinterHelperException pe) {
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    } catch (EposException ece) {
                        ece.printStackTrace();
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    }
                }
            } else {
                // Nothing is pending for the kitchen. The listener receives NOINIT instead of an
                // error.
                return STATUS_PRINTED_TO_KITCHEN_NOINIT;
            }

        }

        /**
         * Builds the kitchen ticket. Exceptions go back to doInBackground, which maps them to
         * STATUS_PRINTED_TO_KITCHEN_ERROR.
         */
        protected void printData(PrintersHelper eposPrinter, ArrayList<ItemsInOrder> items) throws EposException, PrinterHelperException, IOException {

            eposPrinter.startPrintPrinter();
            eposPrinter.addText("\n\n\n\n");
            eposPrinter.setLargeFont();
            eposPrinter.setLeftAlign();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            // Uses the time the ticket is printed, not the time the order was created.
            eposPrinter.addText(context.getResources().getString(R.string.OrderTime) + ": " + simpleDateFormat.format(new Date()) + "\n");
            if (order.getCustomer() != null) {
                eposPrinter.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }
            eposPrinter.addText("#" + number + "\n");
            eposPrinter.addLineDash();
            eposPrinter.setLeftAlign();

            double price = 0;

            for (ItemsInOrder item : items) {
                eposPrinter.addText(item.getShippingToPrinter() + "x\t" + item.getName() + "\n");
                // The total covers only the quantities pending for this printer, not the whole
                // order. For example, 2 × 45.0 + 1 × 30.0 prints as 120.0.
                price = price + (item.getShippingToPrinter() * item.getPrice());
                if (item.getNote() != null ) {
                    eposPrinter.addText("\t\t" + item.getNote() + "\n");
                }
            }

            eposPrinter.setNormalFont();

            if (isActivePriceOfOrderOnTicket()) {
                eposPrinter.addText("Cena objednávky: " + price + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            eposPrinter.addText("\n\n\n");

            eposPrinter.cutPaper();

            eposPrinter.print(null);
        }


        @Override
        protected void onPostExecute(Integer rew) {
            // Runs on the UI thread with one of the kitchen result constants. onExecuteListner
            // must be set before the task is executed.
            onExecuteListner.OrderPrinted(this.order,rew, null);
        }
    }

    class PrintToBarAsync extends AsyncTask<Orders, String, Integer> {

        private final Orders order;
        private final int number;

        public PrintToBarAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_BAR,
                    "Účtenka " + order.getName());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            ArrayList<ItemsInOrder> items = new ArrayList<>();
            items.clear();
            List<ItemsInOrder> e = new Select().
                    from(ItemsInOrder.class).
                    where("orders = ?", this.order.getId()).
                    execute();

            for (ItemsInOrder item : e) {
                // Only lines with a pending quantity and printer 2 are collected.
                if (item.getShippingToPrinter() > 0 ) {
                    // printer 2 = bar
                    if (item.getPrinter() == 2) {
                        items.add(item);
                    }
                }
            }

            if (items.size() > 0) {
                //Ziskam nastavenou tiskarnu
                PrintersHelper eposPrinter = ((MainBackofficeActivity) context).getPrinterForBar();
                if (eposPrinter == null) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }

                //check if printer is cloud
                if (eposPrinter.isCloud()) {
                    return STATUS_PRINTED_TO_BAR_CLOUD;
                } else {

                    try {
                        printData(eposPrinter, items);
                        //check if print copy bon
                        if (isAllowCopyBon()) {
                            PrintersHelper eposPrinterBackoffice = ((MainBackofficeActivity) context).getPrinterForInvoice();
                            printData(eposPrinterBackoffice, items);
                        }
                        //Nastavim informaci ze byl uvzdej vytisknut - vynuluji radek
                        for (ItemsInOrder item : items) {
                            item.setShippingToPrinter(0);
                            item.save();
                        }
                        return STATUS_PRINTED_TO_BAR_DONE;
                    } catch (PrinterHelperException pe) {
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    } catch (EposException ece) {
                        ece.printStackTrace();
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    }
                }
            } else {
                return STATUS_PRINTED_TO_BAR_NOINIT;
            }

        }


        protected void printData(PrintersHelper eposPrinter, ArrayList<ItemsInOrder> items) throws EposException, PrinterHelperException, IOException {
            eposPrinter.startPrintPrinter();
            eposPrinter.addText("\n\n\n\n");
            eposPrinter.setLargeFont();
            eposPrinter.setLeftAlign();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTime) + ": " + simpleDateFormat.format(new Date()) + "\n");
            if (order.getCustomer() != null) {
                eposPrinter.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }
            eposPrinter.addText("#" + number + "\n");
            eposPrinter.addLineDash();
            eposPrinter.setLeftAlign();

            double price = 0;

            for (ItemsInOrder item : items) {
                eposPrinter.addText(item.getShippingToPrinter() + "x\t" + item.getName() + "\n");
                price = price + (item.getShippingToPrinter() * item.getPrice());
                if (item.getNote() != null ) {
                    eposPrinter.addText("\t\t" + item.getNote() + "\n");
                }
            }

            eposPrinter.setNormalFont();

            if (isActivePriceOfOrderOnTicket()) {
                eposPrinter.addText("Cena objednávky: " + price + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            eposPrinter.addText("\n\n\n");

            eposPrinter.cutPaper();

            eposPrinter.print(null);
        }


        @Override
        protected void onPostExecute(Integer rew) {
            // Reports one of the bar result constants. onExecuteListner must be set before the
            // task is executed.
            onExecuteListner.OrderPrinted(this.order,rew, null);
        }
    }

    public interface BaseInterface {

        void FinishOrder(Object mainBackofficeTransaction);
        void ReorderItem();
        void CancalInvoice(boolean b);
        void BarcodeCheck(String code);
        void SendMessage(String barcode);
        void FinishTransaction(Object trans);
        void FinishEET(Orders tran);
        void UpdateOrder(Orders orderModel);
        void TransactionNotSend(Object trans, String messageResponse);
        /**
         * status is one of the STATUS_PRINTED_* constants. The print tasks always pass null for
         * model.
         */
        void OrderPrinted(Orders order, int status, String model);
        void UpdateCustomer(Customers baseModel);
    }

    public interface BaseInterfaceCheckOrders {
        void SyncWithBackoffice(boolean finishTransaction);
    }

}
