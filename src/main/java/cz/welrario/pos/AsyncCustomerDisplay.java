/*
 * Shows order and greeting text on a customer-facing display, choosing one of three output paths
 * by device manufacturer and model: a Sunmi service with a two-line LCD, a PT7003 mini LCD drawn
 * at pixel positions, or else the activity's generic customer display. The integer type picks the
 * screen, with 0 for the welcome, 1 for an added item, 2 for payment, 4 for thanks, 5 for clearing
 * and 6 for the item list. The context must be a MainBackofficeActivity, because each path casts
 * it to reach the display handle. All drawing runs in doInBackground. A NullPointerException from
 * a missing display or order field is swallowed, so the screen is simply left unchanged.
 */
package cz.welrario.pos;

import static android.graphics.Color.rgb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.pt.minilcd.MiniLcd;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

import java.util.List;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class AsyncCustomerDisplay extends AsyncTask<String, String, Integer> {

    /**
     * Cast to MainBackofficeActivity in every branch, so any other Context fails with a
     * ClassCastException, which is not caught.
     */
    Context context;
    Base base;
    Orders order;
    /**
     * The 0 default is always overwritten by the constructor; branches with no matching case draw
     * nothing beyond the optional screen fill.
     */
    int type = 0;
    AsyncTFTInterface onExecuteListener;

    public AsyncCustomerDisplay(Context context, int type,
                                Orders order, Base base) {
        this.context = context;
        this.type = type;
        this.order = order;
        this.base = base;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... strings) {


        // The comparisons are exact and case-sensitive, so any other maker or model string falls
        // through to the generic display path.
        if (Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("T2mini_s")) {
            try {
                // A null service makes the calls below throw NullPointerException, which the first
                // catch absorbs.
                IWoyouService customerServiceLcdSunmi = ((MainBackofficeActivity) context).getSunmiService();

                switch (type) {

                    case 0:

                        customerServiceLcdSunmi.sendLCDDoubleString(base.getWelcomeOnTFTFirstLine(), base.getWelcomeOnTFTSecondLine(), null);
                        break;

                    case 1:
                        // For type 1, execute must receive at least three strings, which are
                        // joined with spaces on the first line; fewer throw an index exception
                        // that no catch here covers.
                        customerServiceLcdSunmi.sendLCDDoubleString(strings[0] + " " + strings[1] + " " + strings[2], "Celkem: " + order.getCostTotal() + " " + base.getCurrencyMode().getCurrency_symbol(), null);

                        break;
                    case 2:

                        // A null payment option throws NullPointerException here, which is caught,
                        // so nothing is sent.
                        customerServiceLcdSunmi.sendLCDDoubleString(order.getPayment_option().getName(), "Celkem: " + order.getCostTotal() + " " + base.getCurrencyMode().getCurrency_symbol(), null);

                        break;

                    case 4:
                        customerServiceLcdSunmi.sendLCDDoubleString(base.getThanksOnTFTFirstLine(), base.getThanksOnTFTSecondLine(), null);
                        break;


                    default:


                }

            } catch (NullPointerException e) {
                //tft is not initialized

            } catch (RemoteException e) {

            }
        } else if (Build.MANUFACTURER.equals("alps") && Build.MODEL.equals("PT7003_WK")) {

            try {

                MiniLcd customerDisplay = ((MainBackofficeActivity) context).getCustomerDisplayPt7003();
                // Filling the whole screen first gives every type a blank teal background. Types
                // without a case, such as 1, end with only this fill.
                customerDisplay.fullScreen(rgb(0, 156, 136));
                switch (type) {

                    case 0:

                        customerDisplay.displayString(10, 10, rgb(255, 255, 255), rgb(0, 156, 136), base.getWelcomeOnTFTFirstLine());

                        customerDisplay.displayString(10, 90, rgb(255, 255, 255), rgb(0, 156, 136), base.getWelcomeOnTFTSecondLine());

                        customerDisplay.displayString(10, 170, rgb(255, 255, 255), rgb(0, 156, 136), base.getWelcomeOnTFTThirdLine());

                        customerDisplay.displayString(10, 250, rgb(255, 255, 255), rgb(0, 156, 136), base.getWelcomeOnTFTFourthLine());

                        break;

                    case 2:

                        customerDisplay.displayString(10, 10, rgb(255, 255, 255), rgb(0, 156, 136), order.getPayment_option().getName());

                        // Received and change rows appear only when the value is positive, so a
                        // zero amount leaves its row blank instead of showing 0.
                        if (order.getReceived() > 0)
                            customerDisplay.displayString(10, 100, rgb(255, 255, 255), rgb(0, 156, 136), "Platba: " + order.getReceived() + " " + base.getCurrencyMode().getCurrency_symbol());

                        if (order.getReturnfund() > 0)
                            customerDisplay.displayString(10, 135, rgb(255, 255, 255), rgb(0, 156, 136), "Vrátíme: " + order.getReturnfund() + " " + base.getCurrencyMode().getCurrency_symbol());

                        // The total sits at the bottom right, and the employee's first name shares
                        // the same row at the left.
                        customerDisplay.displayString(230, 280, rgb(255, 255, 255), rgb(0, 156, 136), "Celkem: " + order.getCostTotal() + " " + base.getCurrencyMode().getCurrency_symbol());

                        if (order.getEmployee() != null)
                            customerDisplay.displayString(10, 280, rgb(255, 255, 255), rgb(0, 156, 136), order.getEmployee().getFirstname());
                        break;

                    case 4:

                        customerDisplay.displayString(10, 10, rgb(255, 255, 255), rgb(0, 156, 136), base.getThanksOnTFTFirstLine());
                        customerDisplay.displayString(10, 90, rgb(255, 255, 255), rgb(0, 156, 136), base.getThanksOnTFTSecondLine());
                        customerDisplay.displayString(10, 170, rgb(255, 255, 255), rgb(0, 156, 136), base.getThanksOnTFTThirdLine());
                        customerDisplay.displayString(10, 250, rgb(255, 255, 255), rgb(0, 156, 136), base.getThanksOnTFTFourthLine());


                        break;
                    case 6:

                        // Vertical cursor in pixels, advanced per item so each row is drawn below
                        // the previous one.
                        int start = 10;

                        // Items are loaded for this order with the most recently updated first, so
                        // the latest change appears at the top.
                        List<ItemsInOrder> items = new Select()
                                .from(ItemsInOrder.class).where("orders=?", order.getId()).orderBy("last_update DESC").execute();

                        for (ItemsInOrder i : items) {
                            // Each item row has three columns: the name at x 10, quantity times
                            // unit price at x 150, and the final price at x 350.
                            customerDisplay.displayString(10, start, rgb(255, 255, 255), rgb(0, 156, 136), i.getName());
                            customerDisplay.displayString(150, start, rgb(255, 255, 255), rgb(0, 156, 136), i.getAmount() + " x " + i.getPrice() + " " + base.getCurrencyMode().getCurrency_symbol());
                            customerDisplay.displayString(350, start, rgb(255, 255, 255), rgb(0, 156, 136), " = " + i.getFinalPrice());

                            String a = "";

                            // For example, a discount of 10 with reason Staff and note no ice
                            // builds "(Staff) 10% no ice"; with no discount, only the note
                            // remains.
                            if (i.getDiscount() > 0) {
                                a = "(" + i.getDiscountReason() + ") " + i.getDiscount() + "% ";
                            }

                            if (i.getNote() != null && !i.getNote().isEmpty()) {
                                a = a + i.getNote();
                            }

                            // discount or note goes on an extra line below the item
                            if (i.getDiscount() > 0 || (i.getNote() != null && !i.getNote().isEmpty())) {
                                // Worked example: an item at y 10 with a discount puts its extra
                                // line at 35, and the next item starts at 70. Without an extra
                                // line, the next item starts at 45.
                                start = start + 25;
                                customerDisplay.displayString(30, start, rgb(255, 255, 255), rgb(0, 156, 136), a);
                            }

                            start += 35;
                        }

                        // Unlike the other rows, the total and the name here are drawn on a black
                        // background.
                        customerDisplay.displayString(230, 280, rgb(255, 255, 255), rgb(0, 0, 0), "TOTAL:" + order.getCostTotal() + " " + base.getCurrencyMode().getCurrency_symbol());

                        if (order.getEmployee() != null)
                            customerDisplay.displayString(10, 280, rgb(255, 255, 255), rgb(0, 0, 0), order.getEmployee().getFirstname());
                        break;
                    case 5:
                        break;
                    default:
                }

            } catch (NullPointerException e) {
                //tft is not initialized

            }

        } else {

            try {

                // Each case calls the activity's display object, and a null display ends in the
                // NullPointerException catch below.
                switch (type) {

                    case 0:
                        ((MainBackofficeActivity) context).getCustomerDisplay().initWelcome(base.getWelcomeOnTFTFirstLine(), base.getWelcomeOnTFTSecondLine(), base.getWelcomeOnTFTThirdLine(), base.getWelcomeOnTFTFourthLine());
                        break;
                    case 1:

                        // Defaults to empty so initEmployee still receives a string when the order
                        // has no employee.
                        String cashier_name = "";
                        if (order.getEmployee() != null)
                            cashier_name = order.getEmployee().getFirstname();

                        ((MainBackofficeActivity) context).getCustomerDisplay().initItem(strings[0], strings[1], strings[2]);
                        ((MainBackofficeActivity) context).getCustomerDisplay().initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(order.getCostTotal()));
                        ((MainBackofficeActivity) context).getCustomerDisplay().initEmployee(context.getResources().getString(R.string.Cashier), cashier_name);

                        break;
                    case 2:
                        String customer_name = "";
                        if (order.getCustomer() != null)
                            customer_name = order.getCustomer().getFullName();

                        // This reuses the variable declared under case 1, which Java keeps in
                        // scope across the switch. It is not assigned on this path, so it must be
                        // set here before use.
                        cashier_name = "";
                        if (order.getEmployee() != null)
                            cashier_name = order.getEmployee().getFirstname();

                        ((MainBackofficeActivity) context).getCustomerDisplay().initPayment(context.getResources().getString(R.string.Customer), customer_name, context.getResources().getString(R.string.Payment), order.getPayment_option().getName(), context.getResources().getString(R.string.Return), String.valueOf(order.getReturnfund()));
                        ((MainBackofficeActivity) context).getCustomerDisplay().initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(order.getCostTotal()));
                        ((MainBackofficeActivity) context).getCustomerDisplay().initEmployee(context.getResources().getString(R.string.Cashier), cashier_name);

                        break;

                    case 4:
                        ((MainBackofficeActivity) context).getCustomerDisplay().initWelcome(base.getThanksOnTFTFirstLine(), base.getThanksOnTFTSecondLine(), base.getThanksOnTFTThirdLine(), base.getThanksOnTFTFourthLine());
                        break;

                    // Sends a clear command first, then a second command string with the
                    // configured background colour appended.
                    case 5:
                        ((MainBackofficeActivity) context).getCustomerDisplay().initByte("CLR");

                        ((MainBackofficeActivity) context).getCustomerDisplay().initByte("1FH 46H 00H 00H 00H 00H 01H E0H 01H 10H " + base.getBackgroundColorOnTFT());
                        break;
                    case 6:
                        break;
                    default:
                }

            } catch (NullPointerException e) {

                //tft is not initialized
            }
        }
        // The result is 0 whether or not anything was drawn or an exception was caught.
        return 0;
    }

    public void setOnItemClickListner(AsyncTFTInterface onExecuteListener) {
        this.onExecuteListener = onExecuteListener;
    }

    @Override
    protected void onPostExecute(Integer response) {
    }

    private interface AsyncTFTInterface {
        /**
         * The single callback method carries one string output.
         */
        void processFinish(String output);
    }


}
