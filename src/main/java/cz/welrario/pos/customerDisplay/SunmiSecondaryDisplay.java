/*
 * Drives a Sunmi secondary screen by showing Android presentation windows on the display supplied
 * by ScreenManager. connect initialises ScreenManager, picks the presentation display and builds
 * four presentation objects, with image paths and texts read from default shared preferences;
 * disconnect dismisses whichever exist. Each stage method shows its presentation only if it is not
 * yet visible, then updates it. TextDisplay receives mode 0 from goToPay, 1 from payment, 2 from
 * paymentReceive and 3 from thanksYou. Calls made before connect find null presentations and do
 * nothing, and addToCart and discount never change the screen.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.Display;

import cz.welrario.pos.Base;
import cz.welrario.pos.customerDisplay.sunmiSecondary.HelloDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.ImageDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.ImageSaleDisplay;
import cz.welrario.pos.customerDisplay.sunmiSecondary.TextDisplay;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import org.json.JSONObject;

public class SunmiSecondaryDisplay extends CustomerDisplayAbstract {


    /**
     * The field initialisers below, including ScreenManager.getInstance(), run before this body,
     * so screenManager is already set when the constructor returns.
     */
    public SunmiSecondaryDisplay(CustomerDisplay customerDisplay, Base base, Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.customerDisplay = customerDisplay;
        this.context = context;
        this.base = base;
    }

    private CustomerDisplay customerDisplay;
    private Context context;
    private Base base;
    protected TextDisplay textDisplay = null;
    protected HelloDisplay helloDisplay = null;
    protected ImageDisplay imageDisplay = null;
    protected ImageSaleDisplay imageSaleDisplay = null;
    protected ScreenManager screenManager = ScreenManager.getInstance();
    protected Display[] displays = null;
    protected Display display = null;
    protected SharedPreferences preferences;

    @Override
    public void addToCart(ItemsInOrder item) {
        //not implemented
    }

    @Override
    public void discount(Orders order) {
        //not implemented
    }

    @Override
    public void welcome() {

        if (imageDisplay != null) imageDisplay.show();
    }

    @Override
    public void goToPay(Orders order) {

        String discount = "";
        // The saving text is built only for a positive discount total; otherwise an empty string
        // is passed in that position.
        if (order.getDiscountTotal() > 0.00) {
            discount = "You save " + order.renderTotalDiscount();
        }
        // show() is called only when the presentation is not yet visible; the update is the same
        // in both branches, so a repeated call only refreshes the texts.
        if (textDisplay != null) {
            if (!textDisplay.isShow) {
                textDisplay.show();
                textDisplay.update(0,
                        order.renderTotalPrice(),
                        discount,
                        preferences.getString("pref_cudi_text_choose_payment", "")
                );
            } else {
                textDisplay.update(0,
                        order.renderTotalPrice(),
                        discount,
                        preferences.getString("pref_cudi_text_choose_payment", "")
                );
            }
        }
    }

    @Override
    public void payment(Orders order, PaymentOptions payment, Double cash) {
        if (textDisplay != null) {
            if (!textDisplay.isShow) {
                textDisplay.show();
                textDisplay.update(1,
                        order.renderTotalPrice(),
                        "Probíhá platba",
                        preferences.getString("pref_cudi_text_choose_payment", "")
                );
                // The chosen payment option is handed over after the texts on every call, whether
                // or not the window was just shown.
                textDisplay.setPayment(payment);
            } else {
                textDisplay.update(1,
                        order.renderTotalPrice(),
                        "Probíhá platba",
                        preferences.getString("pref_cudi_text_choose_payment", "")
                );
                textDisplay.setPayment(payment);
            }
        }
    }

    @Override
    public void paymentReceive(Orders order, String payed, String change) {
        if (textDisplay != null) {
            if (!textDisplay.isShow) {
                textDisplay.show();
                // payed and change arrive already formatted as strings and are passed through
                // unchanged.
                textDisplay.update(2, payed, change,
                        preferences.getString("pref_cudi_text_payment_receive", "")
                );
            } else {
                textDisplay.update(2, payed, change, preferences.getString("pref_cudi_text_payment_receive", ""));
            }
        }
    }

    @Override
    protected void hello() {
        if (helloDisplay != null) {
            if (!helloDisplay.isShow) helloDisplay.show();
        }
    }

    @Override
    public void thanksYou(Orders order) {
        if (textDisplay != null) {
            if (!textDisplay.isShow) {
                textDisplay.show();
                // Both thanks lines come from preferences with an empty default, so an unset
                // preference passes an empty string.
                textDisplay.update(3,
                        preferences.getString("pref_cudi_text_thanks_first", ""),
                        preferences.getString("pref_cudi_text_thanks_second", ""),
                        ""
                );
            } else {
                textDisplay.update(3,
                        preferences.getString("pref_cudi_text_thanks_first", ""),
                        preferences.getString("pref_cudi_text_thanks_second", ""),
                        ""
                );
            }
        }
    }

    @Override
    public void summary(Orders orders, String items) {
        // Any exception from building or updating is only printed, so a failing summary never
        // reaches the caller.
        try {
            // An empty JSON object is built, so update always receives "{}" as its coupon string.
            JSONObject json_coupon = new JSONObject();
            if (imageSaleDisplay != null) {
                if (!imageSaleDisplay.isShow) {
                    imageSaleDisplay.show();
                    imageSaleDisplay.update(orders, json_coupon.toString());
                } else {
                    imageSaleDisplay.update(orders, json_coupon.toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean connect(UsbManager usbManager, UsbDevice usbConnectedDevice) {

        // ScreenManager is initialised with the context before displays are queried from it.
        screenManager.init(context);
        displays = screenManager.getDisplays();
        display = screenManager.getPresentationDisplays();

        try {
            // The three image paths default to null when the preference is unset.
            String presentationLogoAsWelcome = preferences.getString("pref_cudi_welcome_image_src", null);
            String presentationOnSale = preferences.getString("pref_cudi_onsale_image_src", null);
            String sunmiDisplayLogo = preferences.getString("pref_cudi_logo_image_src", null);
            imageDisplay = new ImageDisplay(context, display, presentationLogoAsWelcome);
            imageSaleDisplay = new ImageSaleDisplay(
                    context,
                    base,
                    display,
                    presentationOnSale,
                    preferences.getString("pref_ticket_name", "Welrario")
            );
            helloDisplay = new HelloDisplay(context, display, sunmiDisplayLogo);
        } catch (NullPointerException e) {}
        // TextDisplay is built outside the try block, so it exists after every connect that gets
        // this far, and connect always reports success.
        textDisplay = new TextDisplay(context, display);

        return true;
    }

    @Override
    protected void disconnect() {
        // Each presentation is dismissed only if it was built; the references stay set until the
        // next connect replaces them.
        if (helloDisplay != null) helloDisplay.dismiss();
        if (textDisplay != null) textDisplay.dismiss();
        if (imageSaleDisplay != null) imageSaleDisplay.dismiss();
        if (imageDisplay != null) imageDisplay.dismiss();
    }

}
