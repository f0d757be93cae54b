package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.pt.minilcd.MiniLcd;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.util.List;

public class Pt7003MiniLcd extends CustomerDisplayAbstract {
    private MiniLcd miniLcd;
    private Context context;
    private CustomerDisplay customerDisplay;


    /**
     * Only creates the MiniLcd object; the panel is opened in connect.
     */
    public Pt7003MiniLcd(CustomerDisplay customerDisplay, Context context){
        this.customerDisplay = customerDisplay;
        this.context = context;
        miniLcd = new MiniLcd();
    }

    @Override
    public void addToCart(ItemsInOrder itemsInOrder) {

    }

    @Override
    public void discount(Orders orders) {

    }

    @Override
    public void goToPay(Orders orders) {

    }

    @Override
    public void payment(Orders orders, PaymentOptions option, Double amountPaid) {

    }

    @Override
    public void welcome() {
        // White text on the same background connect fills, at x 10 and y 10, 90, 170 and 250.
        miniLcd.displayString(10, 10, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getWelcomeFirstLine());
        miniLcd.displayString(10, 90, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getWelcomeSecondLine());
        miniLcd.displayString(10, 170, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getWelcomeThirdLine());
        miniLcd.displayString(10, 250, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getWelcomeFourthLine());
    }

    @Override
    protected void hello() {

    }

    @Override
    public void paymentReceive(Orders orders, String note, String nameOfUser) {

    }

    @Override
    public void summary(Orders orders, String currency) {
        // i advances 35 per item, plus 25 when a discount/note row is drawn. An item with a note
        // sits at 10, its note at 35, and the next item at 70. Items that would reach the total row
        // at 280 are not drawn.
        int i = 10;
        // Loads the order's items with ActiveAndroid, newest last_update first, so when space runs
        // out the most recently changed items are the ones shown.
        List<ItemsInOrder> list = new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", orders.getId())
                .orderBy("last_update DESC")
                .execute();
        for(ItemsInOrder itemsInOrder : list){
            boolean hasExtraRow = itemsInOrder.getDiscount() > 0 || (itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty());
            // An item is skipped only if its full height, extra row included, passes 280; at i 220
            // an item with a note needs 220 + 25 + 35 = 280 and is still drawn. The loop stops at
            // the first item that does not fit, even if a later, shorter one would.
            if(i + (hasExtraRow ? 25 : 0) + 35 > 280){
                break;
            }
            // Name at x 10, amount times price with the currency at x 150, and the final price at
            // x 350, all on row i.
            miniLcd.displayString(10, i, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), itemsInOrder.getName());
            miniLcd.displayString(150, i, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), itemsInOrder.getAmount()+" x "+itemsInOrder.getPrice()+" "+currency);
            miniLcd.displayString(350, i, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88),  " = "+itemsInOrder.getFinalPrice());
            if(itemsInOrder.getDiscount() > 0 || (itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty())){
                String discountAndNote = "";
                if(itemsInOrder.getDiscount() > 0){
                    // With discount 10 and reason "Promo" the row reads "(Promo) 10% ", followed
                    // by the note if there is one.
                    discountAndNote = "("+itemsInOrder.getDiscountReason()+") "+itemsInOrder.getDiscount()+"% ";
                }
                if(itemsInOrder.getNote() != null && !itemsInOrder.getNote().isEmpty()){
                    discountAndNote+=itemsInOrder.getNote();
                }
                i = i+25;
                miniLcd.displayString(30, i, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), discountAndNote);
            }
            i = i+35;
        }

        // The total and the employee name share row 280 on a black background, the total at x 230
        // and the name at x 10.
        miniLcd.displayString(230, 280, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00), "TOTAL:"+orders.getCostTotal()+" "+currency);
        if(orders.getEmployee() != null){
            miniLcd.displayString(10, 280, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00), orders.getEmployee().getFirstname());
        }
    }

    @Override
    public void thanksYou(Orders orders) {
        miniLcd.displayString(10, 10, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getThanksFirstLine());
        miniLcd.displayString(10, 90, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getThanksSecondLine());
        miniLcd.displayString(10, 170, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getThanksThirdLine());
        miniLcd.displayString(10, 250, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x9c, 0x88), customerDisplay.getThanksFourthLine());
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice usbDevice) {
        // Opens the panel and paints it in the screens' background color; returns true without
        // checking either call.
        miniLcd.open();
        miniLcd.fullScreen(Color.rgb(0x00, 0x9c, 0x88));
        return true;
    }

    @Override
    protected void disconnect() {
        // Closes the panel that connect opened.
        miniLcd.close();
    }
}
