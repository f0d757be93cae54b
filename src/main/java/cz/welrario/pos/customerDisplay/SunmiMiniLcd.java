/*
 * Drives the small two-line customer LCD on Sunmi terminals through the IWoyouService AIDL
 * service. connect binds to that service, and the connection callback stores the proxy in
 * sunmiService and reports setConnected. Every display method then formats amounts with a decimal
 * comma, lays out two strings with fixString and sends both in one sendLCDDoubleString call. Until
 * the bind completes sunmiService is null, so any display call made earlier throws, lands in its
 * catch block and reports a message and a disconnect to onEventListner. paymentReceive and summary
 * leave the display unchanged.
 */
package cz.welrario.pos.customerDisplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 *
 *
 * Class controlling the secondary LCD on the Sunmi devices
 * Constructor expects instance of CustomerDisplay, that holds data about the Secondary display for this device
 * and instance of Context
 *
 * IMPLEMENTED METHODS:
 *  welcome                             - supported
 *  addToCart                           - supported
 *  discount                            - supported
 *  goToPay                             - supported
 *  payment                             - supported
 *  paymentReceive                      - not supported
 *  thanksYou                           - supported
 *  hello                               - supported
 *  summary                             - not supported
 *  connect                             - supported
 *  disconnect                          - supported
 */

public class SunmiMiniLcd extends CustomerDisplayAbstract {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; every
     * sending method relies on its catch block for the null case.
     */
    protected IWoyouService sunmiService = null;
    private CustomerDisplay customerDisplay;
    private Context context;

    public SunmiMiniLcd(CustomerDisplay cD, Context cntx) {
        this.customerDisplay = cD;
        this.context = cntx;
    }

    @Override
    public void addToCart(ItemsInOrder item) {

        String amount = String.valueOf(item.getAmount());
        // Swaps the Java decimal point for a comma, e.g. "2.5" becomes "2,5"; a value with no
        // point passes through unchanged.
        amount = amount.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // Rounds to two decimals by scaling: 3.456 becomes Math.round(345.6) = 346, then 3.46,
        // shown as "3,46". Whole values still render with ".0", e.g. "12,0".
        String price = String.valueOf(
                (double)Math.round(item
                        .getFinalPrice() * 100d) / 100d
        );
        price = price.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String pricePerUnit = String.valueOf(
                (double)Math.round(item
                        .getPricePerUnit() * 100d) / 100d
        );
        pricePerUnit = pricePerUnit.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // The order total is taken unrounded from the parent order.
        String total = String.valueOf(item.getOrders().getCostTotal());
        total = total.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // The name width leaves room for one space and the price: with price "3,46" the name gets
        // 16 - 4 - 1 = 11 columns, so the line totals 16 characters when fixString returns the
        // requested width.
        String first = fixString(item.getName(), (16 - price.length() - 1), customerDisplay.isDiacritics())  + " " + price;
        String second = fixString(amount + "x" + pricePerUnit,  20, false);
        // For a single unit the second row shows the order total instead of the quantity line;
        // "Celkem:" gets 16 minus the total's length, e.g. 16 - 5 = 11 for "120,5".
        if (item.getAmount() == 1) {
            second = fixString("Celkem:", (16 - total.length()), customerDisplay.isDiacritics()) + total;
        }

        // Any failure, including a null sunmiService before binding finishes, is reported and
        // turned into a disconnect event rather than thrown to the caller.
        try {
            sunmiService.sendLCDDoubleString(first, second, null);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }

    }

    @Override
    public void discount(Orders order) {
        String lcdDiscount = String.valueOf(order.getDiscount());
        lcdDiscount = lcdDiscount.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String total = String.valueOf(order.getCostTotal());
        total = total.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // The reason gets 17 minus the discount's length, so with "10,0" it receives 13 columns
        // and the line is 17 characters, one more than the total line below it.
        String first = fixString(order.getDiscount_reason(), (17 - lcdDiscount.length()), customerDisplay.isDiacritics()) + lcdDiscount;
        String second = fixString("Celkem:", (16 - total.length()), customerDisplay.isDiacritics()) + total;


        try {
            sunmiService.sendLCDDoubleString(first, second, null);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void welcome() {

        try {
            // Sends the configured welcome lines as they are, without fixString, so their length
            // and diacritics are whatever the CustomerDisplay settings hold.
            sunmiService.sendLCDDoubleString(
                    customerDisplay.getWelcomeFirstLine(),
                    customerDisplay.getWelcomeSecondLine(),
                    null
            );
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void goToPay(Orders order) {


        String total = String.valueOf(order.getCostTotal());
        total = total.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String _CT = "Celkem:";

        String second = fixString(_CT, (16 - total.length()), customerDisplay.isDiacritics()) + total;


        try {
            // The first row is the fixed word "Platba"; only the second row depends on the order.
            sunmiService.sendLCDDoubleString("Platba", second, null);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void payment(Orders order, PaymentOptions payment, Double cash) {
        // Shows the cash amount handed over, not the order total; a null cash renders as "null".
        String costPayed = String.valueOf(cash);
        costPayed = costPayed.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String _CT = "Celkem:";

        String second = fixString(payment.getName(), 20, customerDisplay.isDiacritics());
        String first = fixString(_CT, (16 - costPayed.length()), customerDisplay.isDiacritics()) + costPayed;


        try {
            // The payment method name goes to the top row, and the "Celkem:" line with the cash
            // amount goes to the bottom row, whatever the local variable names suggest.
            sunmiService.sendLCDDoubleString(second, first, null);
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void paymentReceive(Orders order, String payed, String change) {
        //not implemented
    }

    @Override
    public void thanksYou(Orders order) {
        try {
            sunmiService.sendLCDDoubleString(
                    customerDisplay.getThanksFirstLine(),
                    customerDisplay.getThanksSecondLine(),
                    null
            );
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    public void summary(Orders order, String summary) {
        //not implemented
    }

    @Override
    protected void hello() {
        try {
            // Shows the same welcome lines as welcome().
            sunmiService.sendLCDDoubleString(
                    customerDisplay.getWelcomeFirstLine(),
                    customerDisplay.getWelcomeSecondLine(),
                    null
            );
        } catch (Exception e) {
            onEventListner.message(e.getMessage());
            onEventListner.disconnect();
        }
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice usbConnectedDevice) {

        // Targets the Sunmi service by package and action, so the bind resolves to that single
        // service.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");

        // Binding is asynchronous: connect returns false at once, and the connected state arrives
        // later through connService.onServiceConnected.
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE);

        return false;
    }

    @Override
    protected void disconnect() {
        // Unbinding does not trigger onServiceDisconnected, so sunmiService keeps its proxy after
        // this; that callback fires only when the service process is lost.
        context.unbindService(connService);
    }

    /**
     * The same callback instance is used by both bindService and unbindService, which Android
     * needs in order to match the unbind to the bind.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            sunmiService = null;
            onEventListner.setDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy; from this point the send methods can reach
            // the LCD.
            sunmiService = IWoyouService.Stub.asInterface(service);
            onEventListner.setConnected();
        }
    };
}
