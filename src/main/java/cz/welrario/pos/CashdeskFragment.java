/*
 * Runs the point-of-sale cash desk for one open order at a time, on a tabbed phone layout or a
 * side-by-side tablet layout chosen by R.bool.is_phone. Lines enter the order from the product
 * library, the free-price keypad, the calculator or barcodes, and each is saved at once as an
 * ItemsInOrder row through ActiveAndroid queries. After every change initViewIII reloads those
 * rows into dataItemsInInvoice, redraws the invoice list and recountTotalPrice puts the total on
 * the pay button. Paying, saving, cancelling or finishing an order ends in closeOrder, which flags
 * the order for upload, hands it to MainBackofficeActivity and calls resetData to clear the
 * screen. The current order is shared with the activity through getOrder and setOrder, and many
 * views and lists are static, so onCreateView must run before the other methods because it sets
 * rootView, base and the views they use.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.CurrencyPickerDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.MasterVariantDialog;
import cz.welrario.pos.dialog.ModifierDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import java.util.List;
import java.util.Locale;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Tabs;
import java.text.Normalizer;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import cz.welrario.pos.models.Coupons;
import org.json.JSONException;
import org.json.JSONObject;
import com.epson.eposprint.EposException;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;
import java.io.IOException;
import java.util.Calendar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.integration.android.IntentIntegrator;
import android.widget.TableRow;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.AdapterView;
import androidx.core.content.ContextCompat;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.models.ItemDependent;
import android.widget.FrameLayout;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import android.text.InputType;
import android.text.format.DateUtils;
import com.activeandroid.query.Update;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import com.activeandroid.Model;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.models.Printers;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most state below is static, so it belongs to the class rather than to one fragment instance. It
 * outlives a destroyed or recreated fragment until the process ends. A new instance sees whatever
 * the previous one left behind, unless it resets those fields itself.
 *
 * Main cashdesk screen. It implements the callback interfaces of the dialogs and adapters it
 * opens, so their results come back here.
 *
 * Cash desk screen that drives two layouts from one view, chosen by R.bool.is_phone: a tabbed
 * phone layout and a side-by-side tablet layout. It implements the dialog and adapter callback
 * interfaces so those components can report back to this fragment.
 *
 * Main cash-desk screen. It parks, names, discounts and splits the current order, attaches tables,
 * customers and delivery details, and handles barcode lookups. It also serves as the listener for
 * the item, amount, barcode and delivery dialogs.
 *
 * Cash desk screen for the open order. It receives callbacks from the item, invoice and dialog
 * classes it implements, and every change ends in initViewIII to rebuild the invoice list.
 *
 * Cashdesk screen. It fills btnkeeper with category and product buttons and shows them in a
 * RecyclerView on phones or a GridView beside a category ListView on tablets. It also adds tapped
 * items to the current order.
 *
 * Cash desk screen: a product grid on the left and the current order with its customer and table
 * on the right. The R.bool.is_phone resource picks between a RecyclerView grid on phones and a
 * category list plus GridView on tablets.
 *
 * Cashdesk screen for one open order and its cart list. It also receives the callbacks of the
 * barcode, item, amount, delivery and list dialogs. The views and lists are static, so they are
 * shared by every instance of this fragment.
 */
public class CashdeskFragment extends Fragment
        implements BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface,
        MasterVariantDialog.MasterVariantDialogInterface, ModifierDialog.ModifierDialogInterface {

    private static final String TAG = "CashdeskFragment";
    public static long ORDER_ID = 0L;
    public ImageLoader imageLoader;
    /**
     * Text shown in place of the invoice list while the order has no lines; initViewIII and
     * resetData switch between the two views.
     */
    TextView invoiceListEmptyview;
    /**
     * Built in onCreateView over dataItemsInInvoice; deleteInvoiceItem and removeListener map a
     * list position back to its ItemsInOrder row through it, so its data must match what the user
     * sees.
     */
    static InvoiceListRecyclerView invoiceListAdapter = null;
    /**
     * True while btnkeeper holds the content of one category or search results rather than the
     * homepage. setDataAdapter uses it to pick the arrow of the back button, and the tablet grid
     * click decides from it whether a non-product tap opens a category or returns home.
     */
    static boolean subcategory = false;
    /**
     * Cloud id of the tablet category last opened, or 0 for none. Tapping the same category a
     * second time resets it to 0, so the category list works as a toggle.
     */
    static long activeCat = 0;
    /**
     * Tablet category list, rebuilt from base.getAllCategories in onResume. Its indexes match the
     * rows of the category ListView, and the click listeners read tabs.get(position) directly.
     */
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    /**
     * Shared by every setLoyaltyOffNextPurchase task to send the coupon request.
     */
    static JSONParser jParser = new JSONParser();
    /**
     * Incremented once for every initProductToOrder call that receives a non-null item.
     */
    static int idItem = 0;
    /**
     * Copies of the order discount refreshed by initViewIII on every redraw;
     * orderDiscountInPercentage is set back to true on each refresh.
     */
    static double orderDiscountAmount = 0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    /**
     * Prefills the barcode field of the dialog opened by editItemBarcode.
     */
    static String barcode = "";
    /**
     * Loaded in onCreateView as the single local shift whose endTime column holds the string
     * "null".
     */
    static Shifts shift = null;
    static Timer t = new Timer();
    static TimerTask mTimerTask;
    static final Handler handler = new Handler();
    //Lock screner phones
    LockScrener lockScrener;
    //used for google tab manager
    //PHONE
    TabLayout tabLayout;
    LinearLayout btn_order_discount_tablet;
    /**
     * Wall-clock time in milliseconds of the latest initViewIII run.
     */
    Long timer;
    /**
     * Tablet cancel button; setStateCancelBtn enables it only while an order is open.
     */
    Button btn_clear_tablet;
    /**
     * Pay button handler shared by both layouts; it routes through paymentDialog, which also opens
     * a new order when none exists.
     */
    public View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            paymentDialog();
        }
    };
    /**
     * Note field of the cancel dialog. It is kept as a field because stornoListener reads it
     * later, after the manager PIN dialog opened by cancelOrder has been confirmed.
     */
    private TextView cancelReason;
    /**
     * Tapping the return header of a return order flips toogleItemsToReturn and redraws the
     * invoice.
     */
    View.OnClickListener handlerToggleItemsToReturn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<ItemsInOrder> iio = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
            toogleItemsToReturn = !toogleItemsToReturn;
            initViewIII();

        }
    };
    /**
     * Flipped on each tap of the return header by handlerToggleItemsToReturn.
     */
    protected boolean toogleItemsToReturn = true;
    /**
     * Opens the order discount dialog from the phone floating button or the tablet discount row.
     */
    View.OnClickListener handlerAddSaleToOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addDiscountOnOrder();

        }
    };
    /**
     * Discount label: openOrderSale on tablets and openOrderSaleFab on phones; setTextSaleButton
     * writes to whichever belongs to the current layout.
     */
    protected TextView openOrderSale;
    protected FloatingActionButton openOrderSaleFab;
    protected LinearLayout returnHeaderList;
    /**
     * Header wrappers for the table and the customer. setTable and setCustomer tint them light
     * grey when empty and white when filled, and onCreateView widens one when the other is hidden.
     */
    protected LinearLayout orderlist_table_tablet_wrapper;
    protected LinearLayout orderlist_customer_tablet_wrapper;
    /**
     * Text left of the operand that ambilAngkaKiri last read; operasi joins it with the result and
     * kanan to rebuild soal.
     */
    private String kiri = "";
    /**
     * Text right of the operand that ambilAngkaKanan last read, starting with the next operator or
     * empty at the end of the expression.
     */
    private String kanan = "";
    /**
     * Digits typed on the free-price keypad for price, quantity and discount percent.
     * initCashdeskOptionalItem sets all three to "", and reloadCashdeskOptional calls isEmpty on
     * them, so that initializer must run before the keypad is used.
     */
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;

    /**
     * Keypad of the free-price panel. Each press vibrates for 50 ms and beeps; digits go to the
     * buffer picked by cashdesk_calc_type (1 price, 2 quantity, 3 discount), and the add button
     * commits cashdesk_optional_vio to the order.
     */
    View.OnClickListener optionalHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();
            // The view id selects the action; ids not listed fall through the switch and only the
            // vibration and beep happen.
            switch (v.getId()) {
                case R.id.cashdesk_optional_multiple:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_negative:

                    // Toggles a leading minus on the typed price, e.g. "12" becomes "-12" and
                    // pressing again gives "12".
                    bufferPrice = bufferPrice.startsWith("-") ? bufferPrice.substring(1) : "-" + bufferPrice;
                    // The line price becomes the negated value that getPrice_before_discount()
                    // returns for cashdesk_optional_vio.
                    cashdesk_optional_vio.setPrice(-cashdesk_optional_vio.getPrice_before_discount());
                    reloadCashdeskOptional();
                    break;
                // Switches the keypad to discount entry; following digits go to bufferDiscount as
                // a whole percent.
                case R.id.cashdesk_optional_discount:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_add:
                    // Passing true makes return orders refuse the line and also opens an order
                    // when none exists, so order is set below unless the check fails.
                    if (!CheckBeforeAddDataToCart(true)) {
                        break;
                    }
                    // A line without a catalog item is a free entry and needs a name before it is
                    // saved; a catalog item line already carries its name.
                    if (cashdesk_optional_vio.getItem() == null) {
                        // With the name prompt enabled, the line is saved only from the dialog's
                        // button, so closing the dialog with Back leaves nothing added.
                        if (base.getPref_ask_on_item_name()) {
                            final MaterialDialog mat = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).title(R.string.NameOfItemOnReceipt).customView(R.layout.name_of_order, false).build();
                            View view = mat.getCustomView();
                            Button saveOrder = (Button) view.findViewById(R.id.button);
                            final TextView name_of_item = (TextView) view.findViewById(R.id.name);
                            saveOrder.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A blank or whitespace-only name falls back to the default
                                    // product name from base.
                                    if (name_of_item.getText().toString().trim().isEmpty()) {
                                        cashdesk_optional_vio.setName(base.getDefaultProductName());
                                    } else {
                                        cashdesk_optional_vio.setName(name_of_item.getText().toString());
                                    }
                                    ((MainBackofficeActivity) getActivity()).beep();
                                    // In this path the price is set to getPrice_before_discount()
                                    // multiplied by the rate of the selected currency mode, then
                                    // the line is linked to the order and saved.
                                    cashdesk_optional_vio.setPrice(cashdesk_optional_vio.getPrice_before_discount() * base.getCurrencyMode().getRate());

                                    cashdesk_optional_vio.setOrders(order);
                                    cashdesk_optional_vio.save();
                                    // The customer display only receives the new line while its
                                    // bus reports a connection.
                                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                                    }
                                    // The invoice is redrawn first, then the keypad gets a fresh
                                    // blank line, so the next entry cannot change the ItemsInOrder
                                    // row that was just saved.
                                    initViewIII();
                                    initCashdeskOptionalItem(null);
                                    mat.dismiss();
                                }
                            });
                            name_of_item.setHint(base.getDefaultProductName());
                            mat.show();
                        } else {
                            cashdesk_optional_vio.setName(base.getDefaultProductName());
                            ((MainBackofficeActivity) getActivity()).beep();
                            cashdesk_optional_vio.setOrders(order);
                            cashdesk_optional_vio.save();
                            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                            }
                            initViewIII();
                            initCashdeskOptionalItem(null);
                        }
                    } else {
                        // Items that go to an order printer get their full amount queued as the
                        // shipping count and the printer taken from the catalog item.
                        if (cashdesk_optional_vio.getItem().isShippingToPrinter()) {
                            cashdesk_optional_vio.setShippingToPrinter(cashdesk_optional_vio.getAmount());
                            cashdesk_optional_vio.setPrinter(cashdesk_optional_vio.getItem().getShippingToPrinter());
                        }
                        cashdesk_optional_vio.setOrders(order);
                        cashdesk_optional_vio.save();
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                        }
                        initViewIII();
                        initCashdeskOptionalItem(null);


                        // After a catalog item is added, the panel closes and the library comes
                        // back: the tab at position 2 on phones, the product grid on tablets.
                        if (getResources().getBoolean(R.bool.is_phone)) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            tabLayout.getTabAt(2).select();
                        } else {
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                        }
                    }
                    break;

                // Each digit or point is appended to the buffer of the active mode by
                // addCashdeskOptionalNumber, then the amount text is rebuilt.
                case R.id.cashdesk_optional_0:
                    addCashdeskOptionalNumber("0");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_1:
                    addCashdeskOptionalNumber("1");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_2:
                    addCashdeskOptionalNumber("2");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_3:
                    addCashdeskOptionalNumber("3");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_4:
                    addCashdeskOptionalNumber("4");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_5:
                    addCashdeskOptionalNumber("5");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_6:
                    addCashdeskOptionalNumber("6");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_7:
                    addCashdeskOptionalNumber("7");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_8:
                    addCashdeskOptionalNumber("8");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_9:
                    addCashdeskOptionalNumber("9");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_point:
                    addCashdeskOptionalNumber(".");
                    reloadCashdeskOptional();
                    break;

                // Tapping the amount text or its image works as backspace on the buffer of the
                // active mode.
                case R.id.cashdesk_optional_amount:
                case R.id.cashdesk_optional_amount_image:
                    switch (cashdesk_calc_type) {
                        case 1:
                            // Price backspace removes the last character and reparses; an empty or
                            // unparsable rest gives price 0, e.g. "12.5" becomes "12." and price
                            // 12.0, then "12", "1", "" and price 0.
                            if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                                bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                                if (bufferPrice.length() > 0) {
                                    try {
                                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                                    } catch (NumberFormatException e) {
                                        cashdesk_optional_vio.setPrice(0);
                                    }
                                } else
                                    cashdesk_optional_vio.setPrice(0);
                            } else
                                bufferPrice = "";
                            break;
                        // Quantity backspace: "3" becomes "" and amount 1. Pressing again on an
                        // empty buffer leaves quantity mode, going to discount mode when a
                        // discount was typed and to price mode otherwise, and resets the amount to
                        // 1.
                        case 2:
                            if (bufferMultiple != null && bufferMultiple.length() > 0) {
                                bufferMultiple = bufferMultiple.substring(0, bufferMultiple.length() - 1);
                                if (bufferMultiple.length() > 0)
                                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                                else
                                    cashdesk_optional_vio.setAmount(1);
                            } else {
                                // bufferDiscount is read here without a null check, so this relies
                                // on initCashdeskOptionalItem having set it to "".
                                if (bufferDiscount.length() > 0)
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                                else
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;

                                cashdesk_optional_vio.setAmount(Double.parseDouble("1"));
                            }
                            break;
                        // Discount backspace: "15" becomes "1" and discount 1; once empty, a
                        // further press returns to quantity mode and sets the discount to 0.
                        case 3:
                            if (bufferDiscount != null && bufferDiscount.length() > 0) {
                                bufferDiscount = bufferDiscount.substring(0, bufferDiscount.length() - 1);
                                if (bufferDiscount.length() > 0)
                                    cashdesk_optional_vio.setDiscount((Integer.parseInt(bufferDiscount)));
                                else
                                    cashdesk_optional_vio.setDiscount((0));
                            } else {
                                cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                                cashdesk_optional_vio.setDiscount((Integer.parseInt("0")));
                            }
                            break;
                    }
                    // The amount text is rebuilt after every backspace, whichever mode handled it.
                    reloadCashdeskOptional();
                    break;
            }
        }
    };
    /**
     * Calculator keypad. cashdesk_calc_amount holds the expression as typed with + - × ÷, and
     * newCalcValue is true while it shows the placeholder "0", so the first digit replaces the
     * text instead of being appended.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();
            // Every press also vibrates for 50 ms and beeps before the switch runs.
            switch (v.getId()) {
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    break;
                case R.id.cashdesk_calc_point:
                    // When the display holds only the placeholder, a point or operator starts the
                    // text with "0", e.g. "0+", so the expression always has a left operand for
                    // calcStringToDouble.
                    if (newCalcValue) cashdesk_calc_amount.setText("0.");
                    else addCashdeskCalcNumber(".");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_plus:
                    if (newCalcValue) cashdesk_calc_amount.setText("0+");
                    else addCashdeskCalcNumber("+");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_minus:
                    if (newCalcValue) cashdesk_calc_amount.setText("0-");
                    else addCashdeskCalcNumber("-");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_multiple:
                    if (newCalcValue) cashdesk_calc_amount.setText("0×");
                    else addCashdeskCalcNumber("×");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_divider:
                    if (newCalcValue) cashdesk_calc_amount.setText("0÷");
                    else addCashdeskCalcNumber("÷");
                    newCalcValue = false;
                    break;
                // The sign key toggles a leading minus on the whole expression text, e.g. "5+3"
                // becomes "-5+3".
                case R.id.cashdesk_calc_turn:
                    if (newCalcValue) cashdesk_calc_amount.setText("-0");
                    else
                        cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString().startsWith("-") ? cashdesk_calc_amount.getText().toString().substring(1) : "-" + cashdesk_calc_amount.getText().toString());
                    newCalcValue = false;
                    break;
                // Backspace removes one character. An emptied display returns to the "0"
                // placeholder and newCalcValue, so the next digit starts a new value.
                case R.id.cashdesk_calc_amount_image:
                    try {
                        cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString().substring(0, cashdesk_calc_amount.getText().toString().length() - 1));
                        if (cashdesk_calc_amount.getText().toString().isEmpty()) {
                            cashdesk_calc_amount.setText("0");
                            newCalcValue = true;
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        // Reached when the text is already empty and substring(0, -1) throws.
                        cashdesk_calc_amount.setText("0");
                        newCalcValue = true;
                    }
                    break;
                // Tapping the display evaluates the expression and shows it with two decimals,
                // e.g. "2+3×4" becomes "14.00". Locale.CANADA gives a point as decimal separator,
                // so the text can be parsed again; newCalcValue stays false, so later digits are
                // appended.
                case R.id.cashdesk_calc_amount:
                    cashdesk_calc_amount.setText(String.format(Locale.CANADA, "%.2f", calcStringToDouble(cashdesk_calc_amount.getText().toString())));
                    break;
                // Currency label: opens a picker listing every ExchangeRates row with its rate
                // against the base currency symbol, and choosing one sets the currency mode of
                // base and updates the label.
                case R.id.currency_text:
                    final ArrayList<ExchangeRates> currencies = new ArrayList<>();
                    ArrayList<String> currenciesText = new ArrayList<>();
                    List<ExchangeRates> currency = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
                    currencies.clear();

                    // The picker opens only when more than one ExchangeRates row exists; with one
                    // or none the tap does nothing.
                    if (currency.size() > 1) {

                        for (ExchangeRates item : currency) {
                            currencies.add(item);
                            currenciesText.add(item.getName() + " | " + item.getRate() + " " + base.getBasedCurrency().getCurrency_symbol());
                        }
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.CurrencyText)
                                .items(currenciesText)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The position in the picker equals the index in
                                        // currencies, because both lists are filled in the same
                                        // loop.
                                        base.setCurrencyMode(currencies.get(position));
                                        ((TextView) rootView.findViewById(R.id.currency_text)).setText(base.getCurrencyMode().getCurrency_symbol());
                                    }
                                })
                                .show();
                    }

                    break;
            }
        }

    };

    /**
     * Calculator display; onCreateView looks it up twice, the second time right before setting its
     * click listener.
     */
    private TextView cashdesk_calc_amount;
    private TextView cashdesk_optional_amount;
    /**
     * Mode of the free-price keypad: 1 price, 2 quantity, 3 discount, matching the
     * CASHDESK_CALC_TYP_* constants that the switches test as raw numbers.
     */
    private int cashdesk_calc_type;
    /**
     * Pending calculator line. initCashdeskCalc replaces it with a fresh object after each save,
     * so a saved row is never reused for the next entry.
     */
    private static ItemsInOrder cashdesk_calc_vio = null;
    /**
     * Pending free-price line, replaced by initCashdeskOptionalItem; the keypad writes price,
     * amount and discount into it as keys are pressed.
     */
    private static ItemsInOrder cashdesk_optional_vio = null;
    /**
     * Views of the edit dialog built by editAVariantInCart. They are read by its listeners, by
     * itemMinusListener and by initItemCurrentlyEdited, so those may run only after that dialog
     * has been created.
     */
    private EditText itemInCartAmount;
    private TextView itemInCartAddNote;
    private TextView itemInCartAddDiscount;
    private CheckBox itemInCartTaxTakeaway;
    /**
     * Reset to null by ReorderItem.
     */
    private Buttons dropButton = null;

    private HardwareFragment hardwareFragment;
    private ShiftsFragment finalFragment;

    /**
     * Save button handler; openSaveOrder opens the orders screen when no order is open.
     */
    View.OnClickListener handlerSaveOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            openSaveOrder();
        }
    };
    /**
     * Long press on the phone pay button also saves the order; it is attached only when custom
     * buttons take the save button's place.
     */
    View.OnLongClickListener handlerLongSaveOrder = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openSaveOrder();
            return true;
        }
    };
    /**
     * Invoice row that deleteInvoiceItem stored for removeListener, which runs later, after the
     * manager PIN.
     */
    private int position;
    private int[] positions;

    /**
     * Filled by openOrder with one [id, amount] row per line of the order as it was opened.
     */
    private double[][] itemsInOrderSaved;
    /**
     * Static list shared with invoiceListAdapter; initViewIII clears and refills it from the
     * database and resetData clears it.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    /**
     * Warning shown by barcodeCheck when a scanned item has no price.
     */
    MaterialDialog barcodeWarningDialog = null;
    /**
     * Cart line under edit. editAVariantInCart and itemRemove set it before a PIN dialog opens, so
     * the PIN listeners know which line to change.
     */
    private ItemsInOrder itemCurrentlyEditable = null;
    /**
     * Working expression of calcStringToDouble; operasi rewrites it one operation at a time until
     * only a number remains.
     */
    private String soal;
    private CashdeskFragment mContext;
    /**
     * Created in onCreateView; almost every method reads settings, currency or print helpers from
     * it, so none of them may run before onCreateView.
     */
    private Base base;
    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView.Adapter mWrappedAdapter;
    /**
     * Item kept while the manager PIN dialog is open, so itemDialogListener can open ItemDialog
     * for it afterwards.
     */
    protected Items tempItem;
    /**
     * Current order or null. openOrder takes it from the activity or creates one, and resetData
     * clears it in both places, so the fragment and the activity agree on which order is open.
     */
    private Orders order = null;
    /**
     * Pay button on both layouts. recountTotalPrice writes the total or a status label onto it,
     * and it is disabled while the payment activity for request 20 is open.
     */
    static Button gotopayTablet;
    /**
     * True while the calculator shows the "0" placeholder; quick pay actions and tax buttons
     * refuse to commit while it is true.
     */
    private boolean newCalcValue = true;
    /**
     * Runs when the PIN dialog opened by cancelOrder is confirmed. The order is cancelled only if
     * an employee with manager = 1 has the typed PIN; otherwise a toast reports the wrong PIN.
     * Either way the typed PIN is cleared.
     */
    View.OnClickListener stornoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {

                order.setDate_of_last_changed(System.currentTimeMillis());
                // The order gets status 4, which closeOrder also treats as one of the statuses
                // that receive the current shift.
                order.setStatus(4);
                order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                // The reason typed into the cancel dialog becomes the order name; cancel_reason
                // gets a fixed text.
                order.setName(cancelReason.getText().toString());

                order.save();
                closeOrder(order);
                resetData();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();

        }
    };
    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelOrder();
        }
    };

    /**
     * Buttons shown by the product grid or recycler. fillItemsBox and the search rebuild it, and
     * click positions from the adapters index into it, so it must match what the adapters display.
     */
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    /**
     * Save button; openOrder labels it Save and resetData labels it Orders.
     */
    static Button btn_save_tablet;

    //TABLET
    static TextView customer_tablet;

    /**
     * Table label and icon in the order header; both open addTable.
     */
    static TextView tableadd_tablet;
    static ImageView tableicon_tablet;

    /**
     * Parallel lists: tablesString.get(i) is the name of tables.get(i), and the table pickers
     * index both with the selected position.
     */
    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();

    /**
     * Inflated view of the fragment. It is static, so every method reads views through it, and it
     * points to the view of the latest onCreateView.
     */
    static View rootView = null;
    /**
     * Tablet category list, set in initView.
     */
    static ListView categoryItems;
    /**
     * Options menu saved by onCreateOptionsMenu; reloadLayout reads the currency entry from it.
     */
    static Menu menu = null;

    static ButtonsTabletAdapter tableGridviewAdapterItems;

    static CashdeskGridViewAdapterItems gridviewAdapterCategories;

    static GridViewAdapterItems gridviewAdapterItems;

    static GridView gridviewItems;

    static RecyclerView gridviewItemsMobile;

    static ArrayList<Items> items = new ArrayList<>();
    /**
     * Runs after the PIN dialog from itemDialog; ItemDialog opens for tempItem only when the PIN
     * belongs to an employee with manager = 1.
     */
    View.OnClickListener itemDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {

                new ItemDialog(getActivity(), tempItem).show();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }

            lockScrener.clearPin();
        }
    };
    /**
     * Runs after the PIN dialog for lowering an amount in the edit dialog, and applies the typed
     * amount to itemCurrentlyEditable.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                // The change is the typed amount minus the current amount, e.g. 3 in the cart and
                // 1 typed gives -2, which addVariantToOrder adds to the line.
                double quantity = Double.valueOf(itemInCartAmount.getText().toString()) - itemCurrentlyEditable.getAmount();
                if (itemCurrentlyEditable.getItem() != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(), quantity, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    itemCurrentlyEditable.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                    itemCurrentlyEditable.saveWithoutUpdate();
                }
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };
    /**
     * Runs after the PIN dialog from itemRemove and lowers itemCurrentlyEditable by one unit.
     */
    View.OnClickListener itemMinusQuickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                double quantity = itemCurrentlyEditable.getAmount() - 1;
                if (itemCurrentlyEditable.getItem() != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(), quantity, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    // A free-entry line takes the reduced amount directly, e.g. 3 becomes 2.
                    itemCurrentlyEditable.setAmount(quantity);
                    itemCurrentlyEditable.saveWithoutUpdate();
                }

                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    /**
     * Search field of the options menu. resetData calls isIconified on it, so it must be set by
     * onCreateOptionsMenu before any order is closed.
     */
    static SearchView searchView;
    /**
     * Progress dialog dismissed by FinishOrder, FinishEET and the coupon task.
     */
    private LoadingDialog pDialog;
    private SharedPreferences prefs;
    private Toolbar toolbar;

    TextView activeTab = null;

    protected RelativeLayout linearLayoutcashdeskRightColumnContent;
    protected NexoPay nexoPay;

    protected Activity mActivity;
    /**
     * onActivityResult forwards results of the Constant.SUMUP_* requests and request 1002 to it.
     */
    protected PaymentDialog paymentDialog;

    /**
     * Phone floating menu; resetPhoneUI closes it, so that method is for phones only.
     */
    protected FloatingActionMenu orderFab;
    protected RecyclerView invoiceListview;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;

    FloatingActionButton btn_cancel_order_fab;

    /**
     * Labels of the container lines offered by openDialogOfNumberOfItem and scaleDialog, in the
     * same order as their container list.
     */
    protected ArrayList<String> containersString = new ArrayList<>();

    /**
     * Swipe handling of invoice rows; its delete option calls deleteInvoiceItem, and initViewIII
     * and resetData pass it the row count after each change.
     */
    private RecyclerTouchListener touchListener;


    private final int TAB_CASHDESK_CALC = 0;
    private final int TAB_CASHDESK_OPTIONAL = 1;
    private final int TAB_CASHDESK_LIBRARY = 2;
    private final int TAB_CASHDESK_ORDER = 3;

    /**
     * Values for cashdesk_calc_type; the keypad switches test the same numbers as literals 1, 2
     * and 3.
     */
    private final int CASHDESK_CALC_TYP_PRICE = 1;
    private final int CASHDESK_CALC_TYP_MULTIPLE = 2;
    private final int CASHDESK_CALC_TYP_DISCOUNT = 3;

    /**
     * Layout widths in dp. onCreateView replaces all three from preferences (defaults 350, 210 and
     * 126), and initView derives the tablet columns from them.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 350;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;
    /**
     * TAB_ORDER is set in onCreateView to 2 with the library tab and to 1 without it.
     */
    private int TAB_ITEMS = 1;
    private int TAB_ORDER = 2;

    /**
     * Filled by initView from the display size; button_keeper_size is the dp width left for
     * products.
     */
    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;

    /**
     * Back button of the library; initView sets it, and setDataAdapter and setNewData use it, so
     * initView must run first.
     */
    private FloatingActionButton fabBack = null;

    /**
     * Runs after the PIN dialog from deleteInvoiceItem. With a manager PIN it deletes the row at
     * the stored position, limited to the current order's id, and redraws.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainBackofficeActivity) getActivity()).beep();
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                // The position is read again through the adapter at this moment, so it refers to
                // whatever row the list shows there now.
                new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
                initViewIII();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    private long startTimeWNR = 0L;
    private Handler customHandlerWNR = new Handler();

    /**
     * Customer and table header handlers; each of addCustomer and addTable toggles between
     * attaching and detaching.
     */
    View.OnClickListener HandlerSearchCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addCustomer();

        }
    };
    View.OnClickListener HandlerAttachTable = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addTable();

        }
    };

    /**
     * Keeps the host as mActivity when the attached context is an Activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Contexts that are not an Activity leave mActivity unchanged.
        if (activity instanceof Activity){
            mActivity= (Activity) activity;
        }
    }

    /**
     * Finishes, hands off or starts payment for the current order, or opens a new order when there
     * is none. Each of the first three branches changes the order status, closes it, resets the
     * screen and returns. An order already at STATUS_ON_DELIVERY skips them and goes on to the
     * checks below.
     */
    public void paymentDialog()
    {
        // Without an order the pay button creates one instead of paying.
        if(order != null){


            // An order waiting for approval moves to STATUS_ORDER and is closed; the payment
            // screen does not open.
            if(order.getStatus() == Constant.STATUS_NEED_APPROVED){
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsApproved), Toast.LENGTH_LONG).show();
                order.setStatus(Constant.STATUS_ORDER);
                closeOrder(order);
                resetData();
                return;
            } else if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != Constant.TRANSPORT_TAKEAWAY && order.getStatus()!= Constant.STATUS_ON_DELIVERY) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OnDelivery), Toast.LENGTH_LONG).show();
                order.setStatus(Constant.STATUS_ON_DELIVERY);
                closeOrder(order);
                resetData();
                return;
            } else if (order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == Constant.TRANSPORT_TAKEAWAY && order.getStatus()!= Constant.STATUS_ON_DELIVERY) {
                Toast.makeText(getActivity(), getResources().getString(R.string.OrderIsReady), Toast.LENGTH_LONG).show();
                order.setStatus(Constant.STATUS_ON_DELIVERY);
                closeOrder(order);
                resetData();
                return;
            }

            // A return order without any item picked for return cannot be paid; the toast tells
            // the user to tap lines to return them.
            if(!order.hasItemInOrder() && order.getDependentOrder() != null){
                Toast.makeText(getActivity(), getResources().getString(R.string.ClickOnItemForReturnItOrClickOnTextOverThat), Toast.LENGTH_LONG).show();
                return;
            }

            // Items whose liability_tender is 2 are the credit items that initCustomer adds; the
            // order may contain one only when a customer is attached.
            for (Items item: new Select().from(Items.class).where("liability_tender = ?", 2).<Items>execute()) {
                ItemsInOrder item_in_order = new Select().from(ItemsInOrder.class).where("item = ?", item.getId()).where("orders = ?", order.getId()).executeSingle();
                // Any one matching line without a customer stops payment; the loop runs one query
                // per credit item.
                if(item_in_order != null && order.getCustomer() == null){
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.AddCreditToCustomerNeedCustomer), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Saves the order, then opens the payment activity; the pay button stays disabled
            // until onActivityResult gets request 20, so a second tap cannot open a second payment
            // screen.
            order.save();
            initPayment(null);
            gotopayTablet.setEnabled(false);
        } else {
            // openOrder creates and saves a new order, then the empty invoice is drawn.
            openOrder();
            initViewIII();
        }
    }
    /**
     * Opens PaymentDialog for the current order under request code 20, with payment_id 0 when no
     * payment method is preselected. The order is saved first so its id and data are stored before
     * the activity starts.
     */
    protected void initPayment(PaymentOptions payment) {
        order.save();
        Intent intent = new Intent(getActivity(),PaymentDialog.class);
        // Only the order id is passed; the result comes back through onActivityResult, which
        // reloads the order by that id.
        intent.putExtra("order_id", order.getId());
        if(payment != null){
            intent.putExtra("payment_id", payment.getId());
        }else{
            intent.putExtra("payment_id", 0);
        }
        intent.setFlags(0);
        startActivityForResult(intent, 20);
    }

    /**
     * True only for text that Integer.parseInt accepts: "12" and "-3" pass, while "12.5", "", "
     * 12" and values beyond int range fail.
     */
    public static boolean isNumeric(String originalString) {
        try {
            Integer.parseInt(originalString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Rebuilds the free-price display from the three buffers, e.g. price "12", quantity "3" and
     * discount "10" give "12 x 3 - 10%", and "0" when no price was typed.
     */
    private void reloadCashdeskOptional(){

        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        if(bufferPrice.isEmpty()){
            cashdesk_optional_amount.setText("0");
        }else{
            cashdesk_optional_amount.setText(bufferPrice);
        }

        // The quantity part shows in quantity mode even while its buffer is empty, e.g. "12 x ",
        // so the user sees which value is being typed.
        if (cashdesk_calc_type == 2 || !bufferMultiple.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " x " + bufferMultiple);
        }
        // The discount part likewise shows in discount mode or whenever a discount was typed.
        if (cashdesk_calc_type == 3 ||  !bufferDiscount.isEmpty()) {
            cashdesk_optional_amount.setText(cashdesk_optional_amount.getText() + " - "+ bufferDiscount +"%");
        }
    }
    /**
     * Builds the phone or tablet action menu, sets the currency entry title and wires the search
     * field that filters the product library.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //This is so we dont get  duplicate menus when returning from detail activity
        menu.clear();

        // Inflation is skipped when the fragment is not added, but the lines below still look up
        // menu items.
        if(isAdded()) {
            if (getActivity().getResources().getBoolean(R.bool.is_phone))
                inflater.inflate(R.menu.menu_action_activity, menu);
            else
                inflater.inflate(R.menu.menu_action_tablet, menu);
        }

        //get menu item
        MenuItem item = menu.findItem(R.id.setCurrency);
        // The currency entry shows the name of the selected currency mode.
        item.setTitle(base.getCurrencyMode().getName());

        // The currency entry is hidden when the ExchangeRates table has more than one row; the
        // calculator's currency label offers the picker in that case.
        if(new Select().from(ExchangeRates.class).orderBy("name ASC").execute().size() > 1) {
            menu.findItem(R.id.setCurrency).setVisible(false);
        }

        // This is boiler plate code for setting up the selectable search
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Phones start the search as an icon; tablets keep the field expanded.
        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }

        // Search is hidden when the items module is not used, because there is no library to
        // search.
        if(!base.isPref_use_items()){
            menu.findItem(R.id.search).setVisible(false);
        }


        // Submitting only hides the keyboard; the results are built while typing.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
            public boolean onQueryTextChange(String newText) {
                // Searching starts at two characters; one character leaves the current buttons
                // unchanged.
                if(newText.length() >= 2) {
                    if (getResources().getBoolean(R.bool.is_phone))
                        tabLayout.getTabAt(2).select();
                    else {
                        rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    }

                    // Accents are removed and the text lowercased, e.g. "Káva" becomes "kava",
                    // then split into words for the query, which returns at most 100 buttons.
                    newText = Normalizer .normalize(newText, Normalizer.Form.NFD) .replaceAll("[^\\p{ASCII}]", "") .toLowerCase();
                    String[] searchWords = newText.split(" ");

                    List<Buttons> matchingButtons = null;
                    if(newText != null)
                        matchingButtons = new Select().from(Buttons.class).search(searchWords).limit(100).execute();
                    else
                        matchingButtons = new Select().from(Buttons.class).execute();

                    // Results replace btnkeeper, and subcategory is set to true so the back button
                    // shows the arrow for leaving a category.
                    btnkeeper.clear();
                    for (Buttons b : matchingButtons) {
                        btnkeeper.add(new ButtonsKeeper(b.getCloud_id(), b.getName(), b.getAscii(), b.getTab(), b.getItem(), b.getColor(), b.isimage(), b.getImage(), b.getOrdinal_number()));
                    }
                    subcategory = true;
                    setDataAdapter();
                }else if(newText.length() == 0){
                    subcategory = false;
                    fillItemsBox(null);
                    // A NullPointerException from setDataAdapter, for example while fabBack has
                    // not been set by initView, is ignored.
                    try{
                        setDataAdapter();
                    }catch (NullPointerException e){
                    }
                }

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        // Kept in the static field so reloadLayout can reach the currency entry.
        CashdeskFragment.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Refreshes categories, picks up a customer chosen in the search screen, reopens the
     * activity's order and rebuilds the library on every return to the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Tablet category list is rebuilt so changes made on other screens appear; an open
        // free-price panel is replaced by the product grid.
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            for (Tabs b : base.getAllCategories()) tabs.add(new ButtonsKeeper(b.getCloud_id(), b.getName(),null, b, null, b.getColor(), b.isimage(), b.getImage(), b.getOrdinal_number()));
            if(rootView.findViewById(R.id.cashdesk_optional).getVisibility() == View.VISIBLE){
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
            }
        }

        // SearchCustomers hands back the chosen customer through the "pref_customer_id"
        // preference; 0 means none.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Long customerId = sp.getLong("pref_customer_id", 0);
        if(customerId != 0){
            // openOrder returns true in every path, so the customer is attached and the preference
            // is reset to 0, which applies the choice once.
            if (openOrder()) {
                order.setCustomer(Customers.load(Customers.class, customerId));
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("pref_customer_id", 0);
                edit.commit();
            }
        }

        // When the activity already holds an order, for example after returning from another
        // screen, it becomes the fragment's order and is drawn.
        if(((MainBackofficeActivity)getActivity()).getOrder() != null){
            openOrder();
            if (order != null) {
                initViewIII();
            }
        }

        // The library returns to its homepage; initView must run before setDataAdapter because it
        // sets fabBack and the grid views that setDataAdapter uses.
        subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();
    }

    /**
     * Ziskanie kuponu podla zadaneho kodu
     * @param code kod kuponu
     */
    public void getCoupon(final String code){
        // The lookup runs in setLoyaltyOffNextPurchase off the main thread; the outcome is shown
        // in its onPostExecute.
        new setLoyaltyOffNextPurchase().execute(code);
    }

    /**
     * Scans go through the same checks as typed barcodes, with the not-found dialog allowed.
     */
    public void getProductByScanner(String barcode) {
        barcodeCheck(barcode, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static rootView, which every later method uses to find its views.
        rootView = inflater.inflate(R.layout.cashdesk_fragment, container, false);
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);

        /** DPI LOGGER **/
        int density= getActivity().getResources().getDisplayMetrics().densityDpi;
        // The density bucket is only logged; nothing else reads it.
        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                Log.e("density", "ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.e("density", "mdpi");
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                Log.e("density", "hdpi");
                break;
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                Log.e("density", "xhdpi");
                break;
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_440:
            case DisplayMetrics.DENSITY_XXHIGH:
                Log.e("density", "xxhdpi");
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                Log.e("density", "xxxhdpi");
                break;
        }

        toolbar = getActivity().findViewById(R.id.toolbar);
        // One Base per fragment view, with this fragment as listener, so its Finish*, OrderPrinted
        // and SendMessage callbacks arrive here.
        base = new Base(getActivity(), "CashdeskFragment");
        base.setOnExecuteListner(this);
        mContext = CashdeskFragment.this;

        ((MainBackofficeActivity)getActivity()).getSupportActionBar().show();
        ((MainBackofficeActivity)getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity)getActivity()).getTitleCashdesk());

        // The pay button exists on both layouts and is shared by all payment paths.
        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        gotopayTablet.setOnClickListener(handlerGoToPay);

        // The not-found dialog reports back through BarcodeNotFoundCreateItem.
        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(CashdeskFragment.this);

        cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);

        // With the items module on, the activity asks for storage permission when it is not yet
        // granted.
        if (base.isPref_use_items()) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ((MainBackofficeActivity) getActivity()).requestStoragePermission();
        }


        // Phone layout: every panel starts hidden and the tab listener shows one at a time.
        if (getResources().getBoolean(R.bool.is_phone)) {

            btn_cancel_order_fab = (FloatingActionButton) rootView.findViewById(R.id.cashdesk_cancel);
            // The phone cancel button starts disabled; openOrder enables it.
            btn_cancel_order_fab.setEnabled(false);
            btn_cancel_order_fab.setOnClickListener(HandlerClear);

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);

            orderFab = (FloatingActionMenu) rootView.findViewById(R.id.orderFab);
            openOrderSaleFab = (FloatingActionButton) rootView.findViewById(R.id.open_order_sale);
            openOrderSaleFab.setOnClickListener(handlerAddSaleToOrder);

            // The discount button is hidden when customer discounts are not allowed.
            if (!base.isAllowCustomerDiscount())
                openOrderSaleFab.setVisibility(View.GONE);


            // Tabs carry tags 0 calculator, 1 free price, 2 library (added only with the items
            // module) and 3 order. The listener switches on the tag, while getTabAt elsewhere
            // works by position, so position 2 is the order tab when the library tab is missing.
            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

            tabLayout.addTab(tabLayout.newTab().setTag(0).setText(getResources().getString(R.string.Calc)));
            tabLayout.addTab(tabLayout.newTab().setTag(1).setText(getResources().getString(R.string.OptionalItem)));

            // TAB_ORDER follows whether the library tab exists.
            if (base.isPref_use_items()) {
                tabLayout.addTab(tabLayout.newTab().setTag(2).setText(getResources().getString(R.string.Library)));
                TAB_ORDER = 2;
            }
            else {
                TAB_ORDER = 1;
                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            }

            tabLayout.addTab(tabLayout.newTab().setTag(3).setText(getResources().getString(R.string.DetailOfOrder)));
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            // Selecting a tab hides every panel, then shows the one named by the tab's tag.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    // All four panels are hidden first, so only one is visible after the switch.
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // The tag was stored as an Integer, so it is read back through its string
                    // form.
                    switch (Integer.parseInt(String.valueOf(tab.getTag()))) {
                        case 0:
                            initCashdeskCalc();
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                            break;

                        // With the items module the library opens, otherwise the order panel.
                        case 2: {
                            if (base.isPref_use_items())
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            else
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);

                            break;
                        }

                        case 3:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                    }

                }


                // Hides every panel when a tab loses selection; the switch below repeats hiding by
                // position.
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    switch (tab.getPosition()) {
                        case 0:
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                            break;
                        case 1:
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            break;

                        case 2:
                            if (base.isPref_use_items())
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            else
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                        case 3:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                    }
                }

                // Reselecting a tab changes nothing.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    tab.getPosition();
                }
            });
        }
        else {
            //TABLET
            openOrderSale = (TextView) rootView.findViewById(R.id.textView36);

            // Tablet layout: cancel and discount controls are separate views instead of floating
            // buttons.
            btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
            btn_clear_tablet.setOnClickListener(HandlerClear);

            btn_order_discount_tablet = (LinearLayout) rootView.findViewById(R.id.cashdesk_discount);
            btn_order_discount_tablet.setOnClickListener(handlerAddSaleToOrder);

            // The tablet discount row is hidden when customer discounts are not allowed.
            if (!base.isAllowCustomerDiscount())
                btn_order_discount_tablet.setVisibility(View.GONE);

        }

        // Cancel stays disabled until an order is opened.
        setStateCancelBtn(false);

        btn_save_tablet = (Button) rootView.findViewById(R.id.cashdesk_order);
        btn_save_tablet.setOnClickListener(handlerSaveOrder);


        // Without saved orders the save button is hidden, and on phones the pay button takes its
        // space with weight 2.
        if (!base.isPref_use_checks()) {
            btn_save_tablet.setVisibility(View.GONE);

            if (getResources().getBoolean(R.bool.is_phone)) {
                LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                mLayoutParams.weight = 2;
                gotopayTablet.setLayoutParams(mLayoutParams);
            }
        }

        // Total weight the custom buttons share: 1 on phones and 2 on tablets, e.g. four tablet
        // buttons get 0.5 each.
        Float default_cashdesk_weight_buttons;

        if (getResources().getBoolean(R.bool.is_phone))
            default_cashdesk_weight_buttons = 1f;
        else
            default_cashdesk_weight_buttons = 2f;

        //*** LOAD CUSTOM BUTTONS ***//
        try {
            // Each entry is a JSON object with name_of_button, color_of_button and action, plus
            // keys such as payment_id, eet and receipt_number that some actions read.
            ArrayList<String> custom_buttons = base.getCustomButtons();

            LinearLayout main_buttons = (LinearLayout) rootView.findViewById(R.id.cashdesk_main_buttons);

            // A tablet without custom buttons hides the whole button row.
            if (!getResources().getBoolean(R.bool.is_phone) && custom_buttons.size() == 0)
                main_buttons.setVisibility(View.GONE);

            if (custom_buttons.size() > 0) {
                Float weight_of_buttons;

                // Weight of one button is the total divided by the button count.
                Float cashdesk_weight_buttons = (default_cashdesk_weight_buttons / custom_buttons.size());
                weight_of_buttons = cashdesk_weight_buttons;

                // On phones the custom buttons replace the save button; long press on pay then
                // saves the order, and pay drops to weight 1.
                if (getResources().getBoolean(R.bool.is_phone)) {
                    gotopayTablet.setOnLongClickListener(handlerLongSaveOrder);

                    btn_save_tablet.setVisibility(View.GONE);
                    LinearLayout.LayoutParams mLayoutParams =
                            (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                    mLayoutParams.weight = 1;
                    gotopayTablet.setLayoutParams(mLayoutParams);
                }

                List<Button> custom_buttons_array = new ArrayList<Button>();

                // The row is emptied first, so the buttons are not added twice when the view is
                // recreated.
                main_buttons.removeAllViews();
                final Resources r = getActivity().getResources();

                for (int i = 0; i < custom_buttons.size(); i++) {
                    final Button custom_button = new Button(getActivity());
                    // A malformed entry throws JSONException, caught after the loop, so that
                    // button and every later one are not added.
                    final JSONObject json = new JSONObject(custom_buttons.get(i));

                    custom_button.setText(json.getString("name_of_button"));

                    LinearLayout.LayoutParams mLayoutParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

                    mLayoutParams.weight = weight_of_buttons;

                    // Phones get 5 dp margins and larger text; tablets only the smaller text.
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        mLayoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()), 0,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));

                        custom_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    }
                    else
                        custom_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    custom_button.setLayoutParams(mLayoutParams);

                    try {
                        // An empty colour string makes Color.parseColor throw
                        // StringIndexOutOfBoundsException and the button falls back to "#009688".
                        custom_button.setBackgroundColor(Color.parseColor(json.getString("color_of_button")));
                    } catch (StringIndexOutOfBoundsException e) {
                        custom_button.setBackgroundColor(Color.parseColor("#009688"));
                    }
                    custom_button.setTextColor(getActivity().getResources().getColor(R.color.icons));

                    custom_buttons_array.add(custom_button);

                    custom_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The action code is read from the stored JSON at click time; a
                                // code without a case does nothing.
                                switch (Integer.parseInt(json.getString("action"))) {
                                    case 0:
                                        printCheckReceipt();
                                    break;
                                    case 1:
                                        printReceipt(json);
                                    break;
                                    case 2:
                                        noPrintReceipt(json);
                                    break;
                                    case 3:
                                        cancelOrder();
                                    break;
                                    case 4:
                                        openSaveOrder();
                                    break;
                                    case 5:
                                        changeSalesChannel();
                                    break;
                                    case 6:
                                        showReport();
                                    break;
                                    case 7:
                                        changeEmployye();
                                    break;
                                    case 8:
                                        addPayInPayOut();
                                    break;
                                    case 9:
                                        printLastTransaction();
                                    break;
                                    case 10:
                                        splitOrder();
                                    break;
                                    case 11:
                                        changeNameOfOrder();
                                    break;
                                    case 12:
                                        handWriteBarcode("");
                                    break;
                                    case 13:
                                        loadBarcodeFromCamera();
                                    break;
                                    case 14:
                                        showTransactions();
                                    break;
                                    case 15:
                                        addDiscountOnOrder();
                                    break;
                                    case 16:
                                        addCustomer();
                                    break;
                                    case 17:
                                        turnOff();
                                    break;
                                    case 18: //Rýchla platba vytlačenie
                                        quickCalcPayPrint(json);
                                    break;
                                    case 19: //Rýchla platba bez tlače
                                        quickCalcPayNoPrint(json);
                                    break;
                                    case 20: //tlač Mini-EET doklad
                                        printMiniEETReceipt(json);
                                    break;
                                    case 21: //Take away a platba
                                        setATakeAwayAndGoToPay(json);
                                    break;
                                    case 22:
                                        quickPayment(json);
                                    break;
                                    // Unknown action codes fall here and are ignored.
                                    default:
                                }

                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.ErrorOnServer), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    main_buttons.addView(custom_button);
                }

                // On phones the pay button is appended after the custom buttons.
                if (getResources().getBoolean(R.bool.is_phone))
                    main_buttons.addView(gotopayTablet);
            }

        } catch (JSONException e) {
            // Reached when the custom button list cannot be read or one entry is malformed.
            e.printStackTrace();
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        linearLayoutcashdeskRightColumnContent = (RelativeLayout)rootView.findViewById(R.id.cashdesk_right_column_content);

        // Tablet weight of the order list column: it starts at 12 and grows or shrinks with the
        // visible rows around it, e.g. discount row hidden and custom buttons present gives 12 +
        // 1.5 − 1.5 = 12, and coupons on then 11.
        if (! getActivity().getResources().getBoolean(R.bool.is_phone)) {
            float sumWeight = 12;

            // Neither customers nor tables in use removes the header row, so the list gets 2.5
            // more.
            if (!base.isPref_use_customers() && !base.isPref_use_tables())
                sumWeight += 2.5;

            if (!base.isAllowCustomerDiscount())
                sumWeight += 1.5;

            // Custom buttons take a row, so the list gets 1.5 less.
            try {
                if (base.getCustomButtons().size() > 0)
                    sumWeight -= 1.5;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LinearLayout couponLayout = (LinearLayout) rootView.findViewById(R.id.couponLayout);

            // Coupons take a row; the total shown is the coupon amount of the order as negative
            // text with the base currency symbol, or 0.0 without an order.
            if (base.isPref_activate_coupon()) {
                sumWeight = sumWeight - 1;

                Double couponTotal = order != null ? order.getCouponsAmount() : 0.0;

                TextView cupons_total = (TextView)rootView.findViewById(R.id.cashdesk_coupons_total);
                cupons_total.setText("-" + couponTotal.toString() + " " + base.getBasedCurrency().getCurrency_symbol());

                // These parameters are replaced a few lines below by the weighted ones.
                LinearLayout.LayoutParams mainColumnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                linearLayoutcashdeskRightColumnContent.setLayoutParams(mainColumnLayoutParams);

                couponLayout.setVisibility(View.VISIBLE);
            }
            else
                couponLayout.setVisibility(View.GONE);

            // The final parameters carry the computed weight and a 32 px bottom margin.
            LinearLayout.LayoutParams mainColumnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            mainColumnLayoutParams.weight = sumWeight;
            mainColumnLayoutParams.setMargins(0, 1, 0, 32);
            linearLayoutcashdeskRightColumnContent.setLayoutParams(mainColumnLayoutParams);

            // Only logs the bottom margin.
            Log.e("test", String.valueOf(mainColumnLayoutParams.bottomMargin));
        }

        customer_tablet = (TextView) rootView.findViewById(R.id.textView32);
        tableadd_tablet = (TextView) rootView.findViewById(R.id.tablename);
        tableicon_tablet = (ImageView) rootView.findViewById(R.id.cashdesk_table_icon);

        LinearLayout orderlist_header = (LinearLayout) rootView.findViewById(R.id.cashdesk_orderlist_header);
        orderlist_table_tablet_wrapper = (LinearLayout) rootView.findViewById(R.id.cashdesk_add_table);
        orderlist_customer_tablet_wrapper = (LinearLayout) rootView.findViewById(R.id.cashdesk_add_customer);

        customer_tablet.setOnClickListener(HandlerSearchCustomer);
        tableadd_tablet.setOnClickListener(HandlerAttachTable);
        tableicon_tablet.setOnClickListener(HandlerAttachTable);

        // Hides the header when neither customers nor tables are used; when only one of them is
        // used its wrapper is widened to weight 2.
        if (!base.isPref_use_customers() && !base.isPref_use_tables()) {
            orderlist_header.setVisibility(View.GONE);
        }
        else if (!base.isPref_use_customers()){
            // Customers off: the table wrapper fills the header.
            orderlist_customer_tablet_wrapper.setVisibility(View.GONE);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutParams.weight = 2;
            orderlist_table_tablet_wrapper.setLayoutParams(mLayoutParams);
        }
        else if (!base.isPref_use_tables() && !base.isPref_use_online_order()){
            // Tables and online orders both off: the customer wrapper fills the header.
            orderlist_table_tablet_wrapper.setVisibility(View.GONE);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutParams.weight = 2;
            orderlist_customer_tablet_wrapper.setLayoutParams(mLayoutParams);
        }

        // The fragment starts with whatever order the activity holds, possibly null.
        order = ((MainBackofficeActivity) getActivity()).getOrder();

        imageLoader = new ImageLoader(getActivity());


        //optional handler
        ((Button)rootView.findViewById(R.id.cashdesk_optional_0)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_1)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_2)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_3)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_4)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_5)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_6)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_7)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_8)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_9)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_point)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_negative)).setOnClickListener(optionalHandler); //+/-
        ((Button)rootView.findViewById(R.id.cashdesk_optional_multiple)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_discount)).setOnClickListener(optionalHandler); //%
        ((Button)rootView.findViewById(R.id.cashdesk_optional_add)).setOnClickListener(optionalHandler);

        // Currency label of the calculator shows the selected currency or, when none is selected,
        // the base currency.
        TextView currency_text = (TextView)rootView.findViewById(R.id.currency_text);

        if (base.getCurrencyMode() != null)
            currency_text.setText(base.getCurrencyMode().getCurrency_symbol());
        else
            currency_text.setText(base.getBasedCurrency().getCurrency_symbol());

        // A view keeps one click listener, so the calcHandler set next replaces optionalHandler
        // and currency taps are handled by calcHandler's currency_text case.
        currency_text.setOnClickListener(optionalHandler);
        currency_text.setOnClickListener(calcHandler);

        ((TextView)rootView.findViewById(R.id.cashdesk_optional_amount)).setOnClickListener(optionalHandler);
        ((ImageView)rootView.findViewById(R.id.cashdesk_optional_amount_image)).setOnClickListener(optionalHandler);

        //calc handler
        ((Button)rootView.findViewById(R.id.cashdesk_calc_0)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_1)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_2)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_3)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_4)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_5)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_6)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_7)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_8)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_9)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_point)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_turn)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_multiple)).setOnClickListener(calcHandler); //*
        ((Button)rootView.findViewById(R.id.cashdesk_calc_divider)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_plus)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_minus)).setOnClickListener(calcHandler);
        cashdesk_calc_amount = (TextView)rootView.findViewById(R.id.cashdesk_calc_amount);
        cashdesk_calc_amount.setOnClickListener(calcHandler);
        ((ImageView)rootView.findViewById(R.id.cashdesk_calc_amount_image)).setOnClickListener(calcHandler);

        // Layout widths come from preferences; the category width default 210 replaces the field's
        // initial 105.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);

        // A width stored with another type throws ClassCastException and the field keeps its value
        // 210.
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        }

        // Executed once per view creation; the result is stored in the static shift field.
        shift = (Shifts) new Select()
                .from(Shifts.class)
                .where("local = 1 AND endTime =?", "null")
                .executeSingle();

        // The return header appears only for return orders and toggles the item list view.
        returnHeaderList = (LinearLayout) rootView.findViewById(R.id.returnHeaderList);
        returnHeaderList.setVisibility(View.GONE);
        returnHeaderList.setOnClickListener(handlerToggleItemsToReturn);

        // An open return order turns the pay button red and shows the return header.
        if (order != null)
            if (order.getDependentOrder() != null) {
                gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.red_btn));
                returnHeaderList.setVisibility(View.VISIBLE);
            }

        //PHONE ORDER LIST - SET UI
        if (getResources().getBoolean(R.bool.is_phone))
            resetPhoneUI();


        /** DO RECYCLERVIEW **/
        //INVOICE LIST recyclerview//
        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        // The invoice list uses a vertical linear layout.
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        // The adapter holds the static dataItemsInInvoice, which initViewIII refills before
        // notifying it.
        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base.getCurrencyMode());
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        // Row events such as add, remove, edit and delete come back through the
        // InvoiceListRecyclerView.CashdeskFragment methods.
        invoiceListAdapter.setOnItemClickListner(CashdeskFragment.this);

        // Row clicks are left empty; only the swipe delete option acts.
        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);
        touchListener.
        setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {

            }
        })
        .setSwipeOptionViews(R.id.delete)
        .setUnSwipeableRows(dataItemsInInvoice.size())
        .setSwipeable(R.id.iiiWrapper, R.id.swipe, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position){
                // The delete option behind a swiped row calls deleteInvoiceItem with that row's
                // position.
                switch (viewID) {
                case R.id.delete:
                    deleteInvoiceItem(position);
                    break;
                }
            }
        });
        invoiceListview.addOnItemTouchListener(touchListener);

        // The list starts hidden behind the empty text until initViewIII finds lines.
        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);
        /* END LIST */

        return rootView;
    }

    /**
     * Custom action 21: puts the first active takeaway table on the order and goes to payment;
     * without an order nothing happens.
     */
    protected void setATakeAwayAndGoToPay(JSONObject object) {
        if (order == null) {
            return;
        }
        Tables t = new Select()
                .from(Tables.class)
                .where("takeaway=?", true)
                .where("activated=?", true)
                .executeSingle();
        // Without a takeaway table the user is told to configure one and payment does not start.
        if (t == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.SetTakeAwayTable), Toast.LENGTH_SHORT).show();
            return;
        }
        // The table is set on the order object, then initViewIII and paymentDialog continue with
        // it.
        order.setTable(t);
        initViewIII();
        paymentDialog();
    }

    /**
     * Phone only: orderFab and tabLayout exist only in the phone layout.
     */
    protected void resetPhoneUI() {
        // The floating menu is closed before the screen changes.
        orderFab.close(true);

        // A normal order, or none, returns to the default start screen from base; a return order
        // shows its invoice instead.
        if (getResources().getBoolean(R.bool.is_phone)
                && (order == null || order.getDependentOrder() == null)) {

            // 1 opens the free-price panel, 2 the library tab at position 2, and any other value
            // the calculator.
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
                // default shares the calculator case, so unknown settings behave like 0.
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

            // A return order hides every panel and shows the order list, selecting the last tab.
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
            // The order tab is always added last, so getTabCount() - 1 finds it.
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
        }
    }

    /**
     * Print only Check Invoice
     */
    private void printCheckReceipt() {
        if (order == null) {
            return;
        }

        // Prints the current order through base; without an order nothing happens.
        base.PrintCheckInvoice(order);
    }

    /**
     * Custom action 18: adds the calculator amount as a line, pays the whole order at once with
     * the payment method from the button's JSON, prints the receipt and closes the order.
     */
    private void quickCalcPayPrint(JSONObject object) {
        // Requires a typed amount; while the calculator shows its placeholder only a toast
        // appears.
        if (!newCalcValue) {
            // nastaveni DPH na item
            cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("used = ?", true).executeSingle());

            //check before
            if (!CheckBeforeAddDataToCart(true)) return;

            // zvuk
            ((MainBackofficeActivity) getActivity()).beep();

            // The calculator line takes the default name and the evaluated amount, e.g. "2×5"
            // gives price 10.0.
            cashdesk_calc_vio.setName(base.getDefaultProductName());
            // calcStringToDouble is read here, before initCashdeskCalc resets the display.
            cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));
            cashdesk_calc_vio.setOrders(order);
            cashdesk_calc_vio.save();
            // update view
            initViewIII();
            // reset default calc text
            initCashdeskCalc();
            // pokud je objednavka vybrana
            if (order != null) {
                // Status 1 marks the order as paid; closeOrder attaches the shift to status 1 and
                // shows the thank-you screen for it.
                order.setStatus(1);
                try {
                    // One payment covers the whole remaining amount, and the received amount
                    // equals it, so no change is due.
                    PaymentsInOrders payment = new PaymentsInOrders();
                    payment.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", object.getInt("payment_id")).executeSingle());
                    // getNeedAmountToPaid is read after the calculator line was saved, so it
                    // includes that line.
                    payment.setAmount(order.getNeedAmountToPaid());
                    payment.setReceivedAmount(order.getNeedAmountToPaid());
                    payment.setCurrency(base.getCurrencyMode());
                    payment.setOrder(order);
                    payment.setDate(System.currentTimeMillis());
                    payment.save();

                    // Cash payments open the drawer when an invoice printer exists; a drawer error
                    // is only logged and the payment goes on.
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
                    // Missing payment_id stops here with a toast; the calculator line stays in the
                    // order and the order is not closed.
                    Toast.makeText(getActivity(), getResources().getString(R.string.PaymentNotSet), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A missing eet or receipt_number key counts as false.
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

                // Printing is requested through the flag; closeOrder then hands the order to the
                // activity.
                order.setNeed_print(true);
                order.save();
                closeOrder(order);
            }
        } else {
            // Shown when the calculator still holds its placeholder.
            Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Custom action 19: the same quick payment as quickCalcPayPrint without a printed receipt.
     */
    private void quickCalcPayNoPrint(JSONObject object) {
        // Without a typed amount nothing is added and a toast asks for it.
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
                // Status 1 marks the order as paid, so closeOrder attaches the shift and thanks
                // the customer.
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

                // With no receipt printed but sending to EET requested, the short receipt setting
                // of base decides eet_simplified.
                order.setNeed_print(false);
                // isNeed_print() was just set to false, so this depends only on the eet flag.
                if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                    order.setEet_simplified(base.getEETShortReceipt());
                }

                // Saved before closeOrder, which saves it again with the upload flag.
                order.save();
                closeOrder(order);
            }
        } else {
            // Shown when no amount was typed.
            Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Custom action 20: pays the existing order in one payment without printing. Unlike the other
     * actions, missing eet or receipt_number keys count as true.
     */
    private void printMiniEETReceipt(JSONObject object) {
        if (order != null) {
            // Status 1 marks the order as paid.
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


            // Default true when the key is absent, so the order is sent to EET unless the button
            // says 0.
            try {
                order.setNeed_send_to_eet(object.getInt("eet") == 1);
            } catch (JSONException e) {
                // Missing key: the order is sent.
                order.setNeed_send_to_eet(true);
            }

            try {
                order.setNeed_Invoice_Id(object.getInt("receipt_number") == 1);
            } catch (JSONException e) {
                order.setNeed_Invoice_Id(true);
            }

            // No printed receipt; the short receipt setting applies when the order goes to EET.
            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();
            closeOrder(order);
        }
    }

    /**
     * Custom action 1: pays the current order in one payment with the button's payment method and
     * prints the receipt; missing eet and receipt_number keys count as false.
     */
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

            // Printing is requested through the flag on the saved order.
            order.setNeed_print(true);
            order.save();
            closeOrder(order);
        }
    }

    /**
     * Custom action 22: opens the payment screen with the button's payment method preselected, if
     * it is marked used.
     */
    protected void quickPayment(JSONObject object) {
        if (order != null) {
            try {
                // When no used method matches, executeSingle gives null and initPayment sends
                // payment_id 0, so the screen opens without a preselection.
                PaymentOptions paymentOptions = new Select()
                        .from(PaymentOptions.class)
                        .where("cloudId = ?", object.getInt("payment_id"))
                        .where("used=?",true)
                        .executeSingle();
                // Without an order nothing happens.
                initPayment(paymentOptions);
            } catch (JSONException e) {
                // Reached only when the button has no numeric payment_id.
                Toast.makeText(getActivity(), getResources().getString(R.string.ActivePaymentInBackoffice), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Custom action 2: pays the current order without printing; unlike printReceipt it also stores
     * the payment time as date_of_paid.
     */
    private void noPrintReceipt(JSONObject object) {
        if (order != null) {
            order.setStatus(1);
            // The paid time is the current time from Calendar.
            Calendar c = Calendar.getInstance();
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

            // No printed receipt; the short receipt setting applies when the order goes to EET.
            order.setNeed_print(false);
            if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                order.setEet_simplified(base.getEETShortReceipt());
            }

            order.save();
            closeOrder(order);
        }
    }

    /**
     * Asks for a cancel reason. Employees whose group is not 1 must also enter a manager PIN
     * (stornoListener); otherwise the order is cancelled at once.
     */
    private void cancelOrder() {
        if (order != null) {
            // Without an order the method does nothing.
            final MaterialDialog MODAL_STORNO = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.modal_storno, false)
                    .build();

            View modal_storno = MODAL_STORNO.getCustomView();

            Button btn_storno = (Button) modal_storno.findViewById(R.id.button);
            // Kept in the field so stornoListener can read the reason after the PIN dialog.
            cancelReason = (TextView) modal_storno.findViewById(R.id.note);
            btn_storno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without a logged employee, or for group 1, no PIN is asked.
                        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                            //require manager pin
                            final MaterialDialog mDialog = new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.manager_pin_layout, false)
                                    .build();

                            // The lock screen runs stornoListener when its PIN is confirmed.
                            lockScrener = new LockScrener(mDialog, stornoListener,  getActivity());
                            lockScrener.getLockDialog().show();
                        } else {
                            // Direct cancel: status Base.STATUS_CANCEL, the typed reason as name,
                            // a fixed cancel_reason text, then close and reset.
                            order.setDate_of_last_changed(System.currentTimeMillis());
                            order.setStatus(Base.STATUS_CANCEL);
                            // The typed reason replaces the order name.
                            order.setName(cancelReason.getText().toString());
                            order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                            order.save();
                            closeOrder(order);
                            resetData();
                        }
                    } catch (NullPointerException npe) {

                    }
                    // The reason dialog closes in every path, including a swallowed
                    // NullPointerException.
                    MODAL_STORNO.dismiss();
                }
            });
            MODAL_STORNO.show();
        }
    }

    /**
     * Saves the open order for later. Without an order it opens the orders screen; return orders
     * cannot be saved; delivery orders close as they are; an unsaved order without a table asks
     * for a table when tables exist, else for a name.
     */
    private void openSaveOrder(){
        // The orders screen doubles as the list of saved orders.
        if (order == null){((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_ITEM_ORDERS());return;}

        // Return orders are refused with a toast.
        if (order.getDependentOrder() != null){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ReturnTransactionCanNotBeSave), Toast.LENGTH_SHORT).show();
            return;
        }

        // Active table categories fill the static lists used by the pickers below.
        List<TableCategories> tc = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        List<Tables> t = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        tableCategories.clear();
        tableCategoriesString.clear();
        for (TableCategories categories : tc) {
            tableCategories.add(categories);
            tableCategoriesString.add(categories.getName());
        }

        // An order with a transport option is saved and closed without asking for a table.
        if (order.getTransport_option() != null){
            order.save();
            closeOrder(order);
            resetData();
        }
        else if (t.size() > 0 && order.getStatus() != Constant.STATUS_ORDER && order.getStatus() != Constant.STATUS_ON_DELIVERY && order.getTable() == null){
            // With at most one category every active table is listed at once; with more, a
            // category is picked first.
            if (tableCategories.size() <= 1){
                final List<Tables> tables2 = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                tables.clear();
                tablesString.clear();
                for (Tables table : tables2) {
                    tables.add(table);
                    tablesString.add(table.getName());
                }
                if (tables.size() == 0){
                    setNameOfOrder(null);
                }else{
                    // Picking a table continues in setNameOfOrder, which can merge into an order
                    // already saved at that table.
                    new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    Tables table = tables.get(which);
                                    setNameOfOrder(table);
                                }
                            }).show();
                }
            }else{
                // Two-step pick: category first, then its tables.
                new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tableCategoriesString).neutralText(getActivity().getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                final TableCategories category = tableCategories.get(which);
                                // The tables of the chosen category refill the same static lists
                                // the second dialog indexes.
                                final List<Tables> tables2 = new Select().from(Tables.class).where("category=?", category.getId()).orderBy("ordinal_number ASC").execute();
                                tables.clear();
                                tablesString.clear();
                                for (Tables table : tables2) {
                                    tables.add(table);
                                    tablesString.add(table.getName());
                                }
                                new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                Tables table = tables.get(which);
                                                // The table name is saved as order name before
                                                // setNameOfOrder sets it again.
                                                order.setName(tables.get(which).getName());
                                                order.save();
                                                setNameOfOrder(table);
                                            }
                                        }).show();
                            }
                        }).show();
            }
        }
        else {
            // Ask for a name only when the base requires it and the order has no table and is not
            // already STATUS_ORDER or STATUS_ON_DELIVERY.
            if (base.needSetNameOfOrderOnSave() && order.getStatus() != base.STATUS_ORDER && order.getStatus() != Constant.STATUS_ON_DELIVERY && order.getTable() == null){
                // The name dialog saves the order as STATUS_ORDER and closes it from its button.
                final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).customView(R.layout.name_of_order, false).build();
                View dialogView = modal_name.getCustomView();
                Button button = (Button) dialogView.findViewById(R.id.button);
                final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try{
                            // An empty field keeps the current name.
                            if (name_of_order.getText().toString().isEmpty()){
                                order.setName(order.getName());
                            }else{
                                order.setName(name_of_order.getText().toString());
                            }
                            // The order is saved with STATUS_ORDER and closed, then the screen is
                            // reset.
                            order.setStatus(base.STATUS_ORDER);
                            order.save();
                            closeOrder(order);
                            resetData();
                        }catch (NullPointerException e){
                        }
                        modal_name.dismiss();
                    }
                });
                // The current name shows as hint.
                name_of_order.setHint(order.getName());
                modal_name.show();
            }else{
                // STATUS_ON_DELIVERY is kept as is. Every other status becomes STATUS_ORDER. This
                // branch does not call order.save() itself before closeOrder.
                if (order.getStatus() == Constant.STATUS_ON_DELIVERY){
                    order.setStatus(Constant.STATUS_ON_DELIVERY);
                }else{
                    order.setStatus(base.STATUS_ORDER);
                }
                // closeOrder saves the order with the upload flag.
                closeOrder(order);
                resetData();
            }
        }
    }
    /**
     * Each of these helpers asks the activity to show one of its menu screens by its menu id.
     */
    private void changeSalesChannel(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_CHANGE_SALES_CHANNEL());
    }
    private void showReport(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_REPORT());
    }
    private void changeEmployye(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE());
    }
    private void addPayInPayOut(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_PAYINPAYOUT());
    }
    /**
     * Reprints the newest paid order (status 1 or 3 by date_of_paid); the local variable shadows
     * the field, so the open order is untouched.
     */
    private void printLastTransaction(){
        // No paid order means nothing is printed.
        Orders order = new Select().from(Orders.class).where("status IN (1,3)").orderBy("date_of_paid DESC").executeSingle();
        if (order != null){
            order.setNeed_print(true);
            base.PrintInvoice(order, true);
        }
    }
    /**
     * Opens SplitCheckActivity for the current order only when its status is 2; in every other
     * case nothing happens.
     */
    private void splitOrder(){
        if (order != null){
            // Orders with any other status are not split.
            if (order.getStatus() == 2){
                Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
                intent.putExtra("order", order.getId());
                startActivity(intent);
            }
        }
    }
    /**
     * Renames the open order from a dialog; the new name is set on the order object and shown in
     * the action bar, and this method does not save it.
     */
    private void changeNameOfOrder(){
        try{
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).customView(R.layout.name_of_order, false).build();
            View dialogView = modal_name.getCustomView();
            Button button = (Button) dialogView.findViewById(R.id.button);
            final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        // An empty field keeps the current name.
                        if (name_of_order.getText().toString().isEmpty()){
                            order.setName(order.getName());
                        }else{
                            order.setName(name_of_order.getText().toString());
                        }
                        ((MainBackofficeActivity)getActivity()).setActionBarTitle(order.getName());
                    }catch (NullPointerException e){
                    }
                    modal_name.dismiss();
                }
            });
            name_of_order.setHint(order.getName());
            modal_name.show();
        }catch (NullPointerException ex){
            // Reached when no order is open, because order.getName() throws before the dialog
            // shows.
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CreateAOrder), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the not-found dialog: an item created meanwhile with this barcode is added once,
     * otherwise the item editor opens with the barcode filled in.
     */
    @Override
    public void BarcodeNotFoundCreateItem(String barcode) {
        // The barcode is looked up again, since another screen may have created the item.
        Items item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();
        if (item == null){
            item = new Items();
            item.setBarcode(barcode);
            itemDialog(item);
        }else{
            // An existing item is added with amount 1 like a normal tap.
            addVariantToOrder(item, 1, null,null,true);
        }
    }

    /**
     * Opens the item editor. Employees whose group is not 1 and who have none of the admin,
     * warehouse or manager back office rights must pass a manager PIN first.
     */
    public void itemDialog(Items item){
        if (((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity)getActivity()).getLoggedEmployee().getGroup() != 1 && !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isAdmin() && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_warehouse() && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_manager()){
            // The item is kept so itemDialogListener can open the editor after the PIN.
            this.tempItem = item;
            final MaterialDialog lock_off_dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();
            this.lockScrener = new LockScrener(lock_off_dialog, itemDialogListener, getActivity());
            this.lockScrener.getLockDialog().show();
        }else{
            // No employee logged in, or a privileged one: the editor opens at once.
            new ItemDialog(getActivity(), item).show();
        }
    }

    /**
     * Asks for a barcode and opens the editor of the matching item; an unknown barcode marks the
     * field with an error and keeps the dialog open.
     */
    private void editItemBarcode(){
        String title = getActivity().getResources().getString(R.string.Barcode);

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).positiveText(getResources().getString(R.string.Back)).title(title).customView(R.layout.barcode_dialog, false).build();
        View dialogView = modal_name.getCustomView();
        Button button = (Button) dialogView.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Items are matched by exact barcode text.
                Items item = new Select().from(Items.class).where("barcode = ?", name_of_order.getText().toString()).executeSingle();
                if (item != null){
                    itemDialog(item);
                    modal_name.dismiss();
                }else{
                    name_of_order.setError(getResources().getString(R.string.barcodeNotFound));
                }
            }
        });
        // The static barcode field prefills the input.
        name_of_order.setText(barcode);
        name_of_order.setHint("");
        modal_name.show();
    }

    /**
     * Lets the user type a barcode. The title says not found when a barcode is passed in, and the
     * neutral button opens the editor for a new item.
     */
    private void handWriteBarcode(String barcode){
        String title = getActivity().getResources().getString(R.string.BarcodeNotFound);
        if (barcode.isEmpty()) title = getActivity().getResources().getString(R.string.Barcode);

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .positiveText(getResources().getString(R.string.Back))
                .neutralText(getResources().getString(R.string.CreateNewItem))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The new item editor goes through itemDialog, so the PIN rule applies.
                        itemDialog(new Items());
                    }
                })
                .title(title).customView(R.layout.barcode_dialog, false).build();
        View dialogView = modal_name.getCustomView();
        Button button = (Button) dialogView.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Typed barcodes go through barcodeCheck without the not-found dialog; the
                    // dialog closes either way.
                    barcodeCheck(name_of_order.getText().toString(), false);
                }catch (NullPointerException e){
                }
                modal_name.dismiss();
            }
        });
        name_of_order.setText(barcode);
        name_of_order.setHint("");

        modal_name.show();
    }

    private void loadBarcodeFromCamera(){
        if (base.hasSunmiScanner()){
            // On devices with a Sunmi scanner, its own scan app is used. The result comes back to
            // this fragment with request code Constant.REQUEST_CODE_SUNMI_SCAN.
            Intent intent = new Intent("com.summi.scan");
            intent.setPackage("com.sunmi.sunmiqrcodescanner");

            intent.putExtra("CURRENT_PPI", 0X0003);//Resolution of the captured image.
            intent.putExtra("PLAY_SOUND", true);//Plays beep when scanning completed.
            intent.putExtra("PLAY_VIBRATE", false);//Vibrates when the scanning completed.
            intent.putExtra("IDENTIFY_INVERSE_QR_CODE", true);//Identifies inverted QR codes.
            intent.putExtra("IDENTIFY_MORE_CODE", false);//Identifies multiple barcodes in a single scan operation.
            intent.putExtra("IS_SHOW_SETTING", true);//Shows the Settings menu.
            intent.putExtra("IS_SHOW_ALBUM", true);//Display the Photos icon.
            startActivityForResult(intent, Constant.REQUEST_CODE_SUNMI_SCAN);
        }else{
            // IntentIntegrator is built on the activity, so the scan result goes to the activity's
            // onActivityResult rather than the Constant.REQUEST_CODE_SUNMI_SCAN path used for the
            // Sunmi scanner.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.initiateScan();
        }
    }

    private void showTransactions(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_TRANSACTION());
    }

    /**
     * Sets or removes a whole-order percent discount on the open order; without an order nothing
     * happens.
     */
    private void addDiscountOnOrder(){
        if (order != null){
            // Passing false allows return orders here as well; the check still opens an order when
            // needed and refuses shipped ones.
            if (!CheckBeforeAddDataToCart(false)){return;}
            MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                    .title(R.string.AddDiscountOnOrder)
                    .customView(R.layout.add_discount_order, true)
                    .positiveText(R.string.AddDiscountOnOrder)
                    .neutralText(R.string.DeleteDiscountOnOrder)
                    .positiveColorRes(R.color.primary).build();

            View btn_neutral = dialog_discout.getActionButton(DialogAction.NEUTRAL);
            final View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
            View view = dialog_discout.getCustomView();
            final EditText percentage = (EditText) view.findViewById(R.id.percentage);
            final EditText name = (EditText) view.findViewById(R.id.name);


            // Apply stays disabled until the percentage field holds an integer, e.g. "10" enables
            // it and "10.5" does not.
            percentage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    positive.setEnabled(isNumeric(s.toString().trim()));
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty reason becomes the localized word Discount.
                    if (TextUtils.isEmpty(name.getText().toString().trim())){
                        order.setDiscount_reason(getResources().getString(R.string.Discount));
                    }else {
                        order.setDiscount_reason(String.valueOf(name.getText().toString().trim()));
                    }
                    // The discount is set on the order object only; initViewIII redraws the total
                    // with it.
                    order.setDiscount(Integer.valueOf(percentage.getText().toString().trim()));
                    if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                        ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().discount(order);
                    }
                    initViewIII();
                    dialog_discout.dismiss();
                }
            });

            // Removing the discount sets it to 0 with an empty reason.
            btn_neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    order.setDiscount_reason("");
                    order.setDiscount(0);
                    if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                        ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().discount(order);
                    }
                    initViewIII();
                    dialog_discout.dismiss();
                }
            });

            // The dialog shows before its fields are filled, so the prefill below also runs the
            // watcher.
            dialog_discout.show();
            // Apply starts disabled and is enabled again only when an existing discount above 0 is
            // prefilled.
            positive.setEnabled(false);
            if (isNumeric(String.valueOf(order.getDiscount()))){
                if (order.getDiscount() > 0){
                    percentage.setText(String.valueOf(order.getDiscount()));
                    positive.setEnabled(true);
                }
            }
            if (!TextUtils.isEmpty(order.getDiscount_reason())){
                name.setText(String.valueOf(order.getDiscount_reason()));
            }
        }
    }

    /**
     * Toggles the customer: an attached customer is detached, otherwise the customer search screen
     * opens and its choice returns in onResume through "pref_customer_id".
     */
    private void addCustomer(){
        if (!CheckBeforeAddDataToCart(true)){return;}

        // Order is set here, because the check above opens an order when none exists.
        if (order.getCustomer() != null){
            detachCustomer();
        }else{
            // Started from the activity, so no result comes back to this fragment directly.
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Clears the table, saves the order and redraws.
     */
    public void detachTable(){
        order.setTable(null);
        order.save();
        initViewIII();
    }

    /**
     * Toggles the table of the current order, creating the order first. Orders with a transport
     * option open their delivery details instead.
     */
    private void addTable(){
        // openOrder always leaves order set, so the lines below can dereference it.
        openOrder();
        // Orders without a transport option use tables.
        if (order.getTransport_option() == null) {
            // An attached table is detached rather than replaced.
            if (order.getTable() != null){
                detachTable();
            }else{
                List<TableCategories> tc = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                List<Tables> t = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                tableCategories.clear();
                tableCategoriesString.clear();
                for (TableCategories categories : tc) {
                    tableCategories.add(categories);
                    tableCategoriesString.add(categories.getName());
                }

                if (t.size() > 0){
                    // With at most one category every active table is offered; with more, a
                    // category is chosen first.
                    if (tableCategories.size() <= 1){
                        List<Tables> tables2 = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                        tables.clear();
                        tablesString.clear();
                        for (Tables table : tables2) {
                            tables.add(table);
                            tablesString.add(table.getName());
                        }
                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        Tables table = tables.get(which);
                                        // The chosen table is set on the order object; initViewIII
                                        // redraws the header through setTable.
                                        order.setTable(table);
                                        initViewIII();
                                    }
                                }).show();
                    }else{
                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tableCategoriesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        final TableCategories category = tableCategories.get(which);
                                        List<Tables> tables2 = new Select().from(Tables.class).where("category=?", category.getId()).orderBy("ordinal_number ASC").execute();
                                        tables.clear();
                                        tablesString.clear();
                                        for (Tables table : tables2) {
                                            tables.add(table);
                                            tablesString.add(table.getName());
                                        }
                                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                        Tables table = tables.get(which);
                                                        order.setTable(table);
                                                        initViewIII();
                                                    }
                                                }).show();
                                    }
                                }).show();
                    }
                }
            }
        }else{
            // Delivery orders edit their details in DeliveryDialog, which reports back to this
            // fragment.
            DeliveryDialog deliveryDialog = new DeliveryDialog(getActivity(), order);
            deliveryDialog.setTitle(getActivity().getResources().getString(R.string.DeliveryDetail));
            deliveryDialog.setOnEventListner(this);
            deliveryDialog.show();
        }
    }

    private void turnOff() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_TURN_OFF());
    }

    /**
     * Appends one key to the calculator text. An operator or point right after another operator or
     * point is ignored, e.g. "12+" then "×" stays "12+".
     */
    private void addCashdeskCalcNumber(String number) {
        // Only operators and the point check the last character; digits are always appended.
        if (number.equals("+") || number.equals(".") || number.equals("-") || number.equals("÷") || number.equals("×")) {
            char lastChar = cashdesk_calc_amount.getText().toString().charAt(cashdesk_calc_amount.getText().toString().length() - 1);
            if (lastChar == '+' || lastChar == '.' || lastChar == '-' || lastChar == '÷' || lastChar == '×') {
                return;
            }
        }
        // While the placeholder shows, the key replaces it instead of following "0".
        if (newCalcValue) {
            cashdesk_calc_amount.setText(number);
        } else {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString() + number);
        }
        newCalcValue = false;
    }

    /**
     * Appends one key to the buffer of the active free-price mode and updates
     * cashdesk_optional_vio with the parsed value.
     */
    private void addCashdeskOptionalNumber(String number) {
        switch (cashdesk_calc_type) {
            // Discount takes whole numbers only, so the point key is skipped.
            case 3://% case
                // A buffer that does not parse as an integer keeps its text while the discount on
                // the line stays unchanged.
                if (number != ".") {
                    bufferDiscount = bufferDiscount + number;
                    try {
                        cashdesk_optional_vio.setDiscount(Integer.parseInt(bufferDiscount));
                    } catch (NumberFormatException e) {
                    }
                }
                break;
            // Quantity accepts decimals; text that does not parse yet, such as a lone ".", keeps
            // the previous amount.
            case 2://ks case
                bufferMultiple = bufferMultiple + number;
                try {
                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                } catch (NumberFormatException e) {
                }
                break;
            // Price: a leading point gets a zero in front, e.g. "." becomes "0." with price 0.0,
            // then "5" gives "0.5".
            case 1://price case
                bufferPrice = bufferPrice + number;
                try {
                    cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                } catch (NumberFormatException e) {
                    try {
                        // The zero is kept in bufferPrice, so the display shows "0.5" as well.
                        bufferPrice = "0" + bufferPrice;
                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                    } catch (NumberFormatException t) {
                    }
                }
                break;
        }
    }

    /**
     * Returns the single character at index as a String. It throws when the index is out of
     * range.
     */
    String stringDi(String text, int index) {
        return text.substring(index, index + 1);
    }

    /**
     * Evaluates a calculator expression. Multiplication and division are done before addition and
     * subtraction, each group from left to right, and a trailing operator is dropped, e.g.
     * "2+3×4+" gives 14.0. An empty string throws from stringDi; the display never holds one,
     * because backspace resets it to "0".
     */
    double calcStringToDouble(String bareString) {
        // Works on the soal field, because operasi writes each partial result back there.
        soal = bareString;

        // '-' is used as the subtraction operator, a leading one stays as the sign
        soal = soal.replace('-', '_');

        // A leading minus was turned into '_' by the line above and is restored, so "-5-3" becomes
        // "-5_3" and later evaluates to -8.0.
        if (stringDi(soal, 0).equals("_"))
            soal = "-" + soal.substring(1);

        // Only one trailing operator is removed; addCashdeskCalcNumber never lets two follow each
        // other.
        if (stringDi(soal, soal.length() - 1).equals("+")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("_")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("×")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("÷")) {
            soal = soal.substring(0, soal.length() - 1);
        }

        while (operasi(soal, "×", "÷")) ;
        while (operasi(soal, "+", "_")) ;

        // Trace of "8÷2×3": the first pass finds ÷ and gives "4.0×3", the second gives "12.0",
        // then no + or _ remains and 12.0 is parsed. Text that still fails to parse gives 0.0.
        double i = 0.0;

        try {
            i = Double.parseDouble(soal);
        } catch (NumberFormatException e) {
            i = 0.0;
        }

        return i;
    }

    /**
     * Reads the number that ends just before operatorIndex and keeps everything left of it in
     * kiri. An empty or unparsable left operand is not caught here, and Double.parseDouble throws
     * NumberFormatException to the caller.
     */
    Double ambilAngkaKiri(String expression, int operatorIndex) {
        // Scans left from the operator to the previous operator or the start; a leading minus is
        // not a stop character, so "-5" is read as one negative number.
        int i = operatorIndex - 1;
        kiri = "";
        while ((i >= 0) && (!stringDi(expression, i).equals("+")) && (!stringDi(expression, i).equals("_")) && (!stringDi(expression, i).equals("×")) && (!stringDi(expression, i).equals("÷"))) {
            i--;
        }
        // Text between the stop and the operator is the operand, and everything up to and
        // including the stop stays in kiri.
        String number = expression.substring(i + 1, operatorIndex);
        kiri = expression.substring(0, i + 1);
        return Double.parseDouble(number);
    }

    /**
     * Reads the number that starts just after operatorIndex and keeps the rest in kanan. An empty
     * or unparsable right operand counts as 0.0.
     */
    Double ambilAngkaKanan(String expression, int operatorIndex) {
        // Scans right from the operator to the next operator or the end.
        int i = operatorIndex + 1;
        kanan = "";
        while ((i < expression.length()) && (!stringDi(expression, i).equals("+")) && (!stringDi(expression, i).equals("_")) && (!stringDi(expression, i).equals("×")) && (!stringDi(expression, i).equals("÷"))) {
            i++;
        }
        // Text after the operand, starting with the next operator, stays in kanan for operasi to
        // reattach.
        String number = expression.substring(operatorIndex + 1, i);
        kanan = expression.substring(i, expression.length());

        double d = 0.0;

        try {
            d = Double.parseDouble(number);
        } catch (NumberFormatException e) {
            d = 0.0;
        }

        return d;
    }

    /**
     * Evaluates the first occurrence of either operator and returns true, or false when neither
     * occurs. Trace: "2+12.0" with + and _ finds + at index 1, left 2, right 12.0, so soal becomes
     * "14.0".
     */
    boolean operasi(String expression, String operator1, String operator2) {
        // Both operators are checked at each position, so same-level operations run strictly left
        // to right, e.g. "9_4+1" gives "5.0+1".
        for (int i = 0; i < expression.length(); i++) {
            if (stringDi(expression, i).equals(operator1)) {
                double result;
                // Reading the left operand also sets kiri, and reading the right one sets kanan.
                Double left = ambilAngkaKiri(expression, i);
                Double right = ambilAngkaKanan(expression, i);

                switch (operator1) {
                    case "×":
                        result = left * right;
                        break;
                    case "÷":
                        // Dividing by zero gives Double.MAX_VALUE instead of infinity.
                        result = right != 0 ? left / right : Double.MAX_VALUE;
                        break;
                    case "_":
                        result = left - right;
                        break;
                    case "+":
                        result = left + right;
                        break;
                    default:
                        result = 0;
                        break;
                }
                // The result is spliced back as text, e.g. kiri "2+", result 12.0 and kanan ""
                // give "2+12.0".
                soal = kiri + result + kanan;
                return true;
            }
            // This block repeats the calculation above for the second operator of the pair.
            if (stringDi(expression, i).equals(operator2)) {
                double result;
                Double left = ambilAngkaKiri(expression, i);
                Double right = ambilAngkaKanan(expression, i);

                switch (operator2) {
                    case "×":
                        result = left * right;
                        break;
                    case "÷":
                        result = right != 0 ? left / right : Double.MAX_VALUE;
                        break;
                    case "_":
                        result = left - right;
                        break;
                    case "+":
                        result = left + right;
                        break;
                    default:
                        result = 0;
                        break;
                }
                soal = kiri + result + kanan;
                return true;
            }
        }
        // No operator of the pair remains, which ends the caller's loop.
        return false;
    }


    /**
     * Resets the calculator to "0" with a fresh pending line and builds one commit button per used
     * tax; tapping a tax button adds the typed amount as a line with that tax.
     */
    private void initCashdeskCalc() {
        Boolean tax = true;
        // The display returns to the placeholder, so the next digit starts a new value.
        cashdesk_calc_amount.setText("0");
        newCalcValue = true;
        // A new object each time, so the previously saved row is not overwritten.
        cashdesk_calc_vio = new ItemsInOrder();
        cashdesk_calc_vio.setItem(null);
        cashdesk_calc_vio.setAmount(1);
        cashdesk_calc_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_calc_vio.setPrice(0);
        cashdesk_calc_vio.setNameOfDiscount(getResources().getString(R.string.Discount));
        // The default tax is the used tax with the lowest rate.
        cashdesk_calc_vio.setTax((Taxes) new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").executeSingle());
        cashdesk_calc_vio.setName(base.getDefaultProductName());

        // The same query drives the buttons, ordered by rate.
        List<Taxes> tax_list = new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").execute();

        final TableRow taxes_table = (TableRow) rootView.findViewById(R.id.cashdesk_calc_taxes);
        final List<Button> tax_buttons = new ArrayList<Button>();

        taxes_table.removeAllViews();

        for (final Taxes t : tax_list) {
            final Button finalTaxButton1 = new Button(getActivity());
            // With a single tax its button shows "=", acting as the equals key that commits the
            // entry.
            if (tax_list.size() == 1) {
                finalTaxButton1.setText("=");
            } else {
                finalTaxButton1.setText(t.getName());
            }
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            // The buttons share the row evenly, e.g. three taxes get a third each.
            lp.weight = 1.0f / tax_list.size();
            finalTaxButton1.setLayoutParams(lp);
            finalTaxButton1.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton1.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            // The tax cloud id is stored as hint and read back in the click handler.
            finalTaxButton1.setHint(String.valueOf(t.getCloudId()));
            tax_buttons.add(finalTaxButton1);

            finalTaxButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A placeholder display means no amount was typed and only a toast appears.
                    if (!newCalcValue) {
                        // The tax is looked up by the cloud id stored in the button's hint.
                        cashdesk_calc_vio.setTax((Taxes) new Select().from(Taxes.class).where("cloudId = ?", finalTaxButton1.getHint()).executeSingle());

                        // Return orders and orders needing a shift are refused here; the check
                        // also opens an order when none exists.
                        if (!CheckBeforeAddDataToCart(true)) return;

                        ((MainBackofficeActivity) getActivity()).beep();

                        cashdesk_calc_vio.setName(base.getDefaultProductName());
                        // The evaluated expression becomes the price, e.g. "3×2.5" gives 7.5.
                        cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));

                        cashdesk_calc_vio.setOrders(order);
                        cashdesk_calc_vio.save();
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_calc_vio);
                        }
                        initViewIII();
                        // A new pending line and an empty display follow each commit.
                        initCashdeskCalc();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            taxes_table.addView(finalTaxButton1);
        }
    }

    /**
     * Prepares the free-price panel for a fresh entry, either a free line (item null) or a catalog
     * item without price, and builds its tax buttons.
     */
    private void initCashdeskOptionalItem(Items item) {
        // The buffers and the mode are reset, so the keypad starts in price mode with nothing
        // typed.
        cashdesk_optional_vio = null;
        bufferPrice = "";
        bufferMultiple = "";
        bufferDiscount = "";
        Boolean tax = true;
        cashdesk_calc_type = 1;
        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        cashdesk_optional_amount.setText("0");
        cashdesk_optional_vio = new ItemsInOrder();
        cashdesk_optional_vio.setItem(item);
        cashdesk_optional_vio.setAmount(1);

        // A null item throws here, so a free line gets liability_tender 0.
        try {
            cashdesk_optional_vio.setLiability_tender(item.getLiability_tender());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setLiability_tender(0);
        }

        cashdesk_optional_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_optional_vio.setPrice(0);
        cashdesk_optional_vio.setNameOfDiscount(getResources().getString(R.string.Discount));

        // A null item makes the line take the default tax, the used tax ordered by default_tax
        // first.
        try {
            cashdesk_optional_vio.setTax(item.getTax());
        } catch (NullPointerException e) {
            // With an item whose tax is null no exception occurs and the line keeps a null tax.
            cashdesk_optional_vio.setTax((Taxes) new Select().from(Taxes.class).where("used =?", tax).orderBy("default_tax DESC, used ASC").executeSingle());
        }

        // A null item gets the default product name.
        try {
            cashdesk_optional_vio.setName(item.getName());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setName(base.getDefaultProductName());
        }

        List<Taxes> tax_list = new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").execute();

        final TableRow taxes_table = (TableRow) rootView.findViewById(R.id.cashdesk_optional_taxes);
        final List<Button> tax_buttons = new ArrayList<Button>();

        taxes_table.removeAllViews();

        for (final Taxes t : tax_list) {
            final Button finalTaxButton1 = new Button(getActivity());
            finalTaxButton1.setText(t.getName());

            // A catalog item with its own tax locks the tax buttons; free lines can choose.
            if (item != null && item.getTax() != null)
                finalTaxButton1.setEnabled(false);
            else
                finalTaxButton1.setEnabled(true);

            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            lp.weight = 1.0f / tax_list.size();
            finalTaxButton1.setLayoutParams(lp);
            finalTaxButton1.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton1.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            // Here the hint holds the tax rate, unlike the calculator buttons, which hold the
            // cloud id.
            finalTaxButton1.setHint(String.valueOf(t.getTax()));
            tax_buttons.add(finalTaxButton1);

            finalTaxButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only one tax button is marked selected at a time.
                    for (Button b : tax_buttons) {
                        b.setSelected(false);
                    }
                    ((MainBackofficeActivity) getActivity()).beep();
                    // The tax is looked up as the used tax whose rate equals the button's hint.
                    cashdesk_optional_vio.setTax((Taxes) new Select().from(Taxes.class).where("used AND tax = ?", finalTaxButton1.getHint()).executeSingle());
                    view.setSelected(true);
                }
            });
            taxes_table.addView(finalTaxButton1);
        }

        // The button whose rate equals the line's tax is marked; with no tax on the line the first
        // button is marked.
        if (cashdesk_optional_vio.getTax() != null) {
            for (Button b : tax_buttons) {
                if (String.valueOf(cashdesk_optional_vio.getTax().getTax()).equals(String.valueOf(b.getHint()))) {
                    b.setSelected(true);
                }
            }
        } else {
            // Reached only when the line has no tax; it assumes at least one tax button exists.
            tax_buttons.get(0).setSelected(true);
        }

        // With fewer than two taxes there is nothing to choose, so the row is emptied.
        if (tax_buttons.size() < 2) taxes_table.removeAllViews();

        // The display starts at "0".
        reloadCashdeskOptional();
    }

    /**
     * Makes sure an order is open: the activity's order is reused, otherwise a new one is saved
     * and registered with the activity. Returns true in every path.
     */
    public boolean openOrder() {
        order = ((MainBackofficeActivity) getActivity()).getOrder();
        // A new order is saved at once so lines can reference its id.
        if (order == null) {
            order = new Orders(getActivity(), base);
            order.save();
            ((MainBackofficeActivity) getActivity()).setOrder(order);
        }
        // The order gets this fragment's base and activity context.
        order.setBase(base);
        order.setContext(getActivity());
        // One query per call, used only for the snapshot below.
        List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
        // id and amount of every item of the order as opened
        itemsInOrderSaved = new double[itemsInOrder.size()][2];
        int i = 0;
        for (ItemsInOrder iio : itemsInOrder) {
            itemsInOrderSaved[i][0] = iio.getId();
            itemsInOrderSaved[i][1] = iio.getAmount();
            i++;
        }
        ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
        // Opening an order enables cancel and relabels the save button.
        setStateCancelBtn(true);
        btn_save_tablet.setText(getActivity().getResources().getString(R.string.Save));
        // Runs the customer logic again, which on non-return orders reapplies the customer's
        // default discount.
        setCustomer(order.getCustomer());
        return true;
    }

    /**
     * Enables or disables whichever cancel control the current layout has.
     */
    protected void setStateCancelBtn(boolean enable) {
        if (getResources().getBoolean(R.bool.is_phone)) {
            btn_cancel_order_fab.setEnabled(enable);
        } else {
            btn_clear_tablet.setEnabled(enable);
        }
    }

    /**
     * Resets the header to Add customer, Add table and a 0% discount label.
     */
    private void refreshOrder() {
        ((TextView) rootView.findViewById(R.id.textView32)).setText(R.string.AddCustomer);
        ((ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_person_add_black_24dp));
        tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
        tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        // Goes through setTextSaleButton so the right control for the layout is used.
        setTextSaleButton("0%");
    }

    /**
     * Writes the discount label onto the phone floating button or the tablet text.
     */
    protected void setTextSaleButton(String text) {
        if (isMobileLayout()) {
            openOrderSaleFab.setLabelText(text);
        } else {
            openOrderSale.setText(text);
        }
    }

    /**
     * True on phones, following R.bool.is_phone.
     */
    protected boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_phone);
    }


    /**
     * Set SaleOnItem
     *
     * @param item set sale on a single item
     */
    public void setSaleOnItem(final ItemsInOrder item) {
        // Edits the discount of one cart line, as a percent or as an amount in the selected
        // currency; setting one kind zeros the other.
        final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                .title(R.string.DiscountOnItem)
                .customView(R.layout.add_discoun_only_percentage, true)
                .positiveText(R.string.Ok)
                .neutralText(R.string.Back)
                .negativeText(R.string.DeleteDiscountOnItem).build();
        View delete_button = dialog_discout.getActionButton(DialogAction.NEGATIVE);
        final View positiveAction = dialog_discout.getActionButton(DialogAction.POSITIVE);

        //noinspection ConstantConditions
        final android.view.View dialog_view = dialog_discout.getCustomView();
        final Button btn_percentage = (Button) dialog_view.findViewById(R.id.btn_percentage);
        final Button btn_amount = (Button) dialog_view.findViewById(R.id.btn_amount);
        final EditText percentage = (EditText) dialog_view.findViewById(R.id.percentage);

        final EditText name = (EditText) dialog_view.findViewById(R.id.name);

        // disable positive button onstart
        positiveAction.setEnabled(false);

        //fill current unit
        if (item.getDiscount_in_amount() !=0){
            // An amount discount selects the amount mode and shows the stored value divided by the
            // rate, e.g. 50 stored at rate 25 shows 2.0.
            btn_amount.setSelected(true);
            btn_percentage.setSelected(false);
            if (item.getDiscount_in_amount() !=0){
                percentage.setText(String.valueOf(item.getDiscount_in_amount()/base.getCurrencyMode().getRate()));
                positiveAction.setEnabled(true);
            }
        } else {
            // Otherwise percent mode, showing the percent when it is not 0.
            btn_percentage.setSelected(true);
            btn_amount.setSelected(false);
            if (item.getDiscount() !=0) {
                percentage.setText(String.valueOf(item.getDiscount()));
                positiveAction.setEnabled(true);
            }
        }
        // The mode buttons only switch the hint and selection; the value is read on OK.
        btn_percentage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInPercentage);
                btn_percentage.setSelected(true);
                btn_amount.setSelected(false);
            }
        });

        btn_amount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInAmount);
                btn_percentage.setSelected(false);
                btn_amount.setSelected(true);
            }
        });

        // OK is enabled only while the text parses as a double.
        percentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Values such as "2.5" and "-1" pass, while empty text disables OK.
                    Double.parseDouble(s.toString().trim());
                    positiveAction.setEnabled(true);

                } catch (NumberFormatException e) {
                    positiveAction.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Saves the discount and redraws both the invoice and the open edit dialog.
        positiveAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    item.setNameOfDiscount(String.valueOf(MyApplication.getAppContext().getResources().getString(R.string.Discount)));
                } else {
                    item.setNameOfDiscount(String.valueOf(name.getText().toString().trim()));
                }

                // Amounts are stored in base currency: typed 2 at rate 25 becomes 50.
                if (btn_amount.isSelected()) {
                    // The percent is zeroed so only one discount kind stays active.
                    item.setDiscount_in_amount(Double.valueOf(percentage.getText().toString().trim())*base.getCurrencyMode().getRate());
                    item.setDiscount(0.0);
                } else {
                    // A percent zeroes the amount discount.
                    item.setDiscount(Double.valueOf(percentage.getText().toString().trim()));
                    item.setDiscount_in_amount(0);
                }
                Toast.makeText(getActivity(),name.getText().toString().trim(),Toast.LENGTH_LONG);

                // The line is saved before the customer display gets it.
                item.save();

                //add all data to bus
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        // Removing clears the name and both discount kinds.
        delete_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setNameOfDiscount("");
                item.setDiscount(Integer.valueOf(0));
                item.setDiscount_in_amount(0);
                item.save();

                //add all data to bus
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        // Shown before the reason is prefilled from the line.
        dialog_discout.show();

        // An existing reason is prefilled into the name field.
        if (!TextUtils.isEmpty(item.getDiscountReason())) {
            name.setText(String.valueOf(item.getDiscountReason()));
        }

    }



    /**
     * Show dialog for adding a note to an item in an order
     *
     * @param itemInOrder
     */
    public void setNoteOfItem(final ItemsInOrder itemInOrder) {
        // Saves a note on one line; an empty field stores an empty note.
        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .title(R.string.Note)
                .customView(R.layout.name_of_order, false)
                .build();
        final android.view.View dialog_view = modal_name.getCustomView();
        final Button button = (Button) dialog_view.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialog_view.findViewById(R.id.name);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any NullPointerException in saving and redrawing is swallowed and the dialog
                    // still closes.
                    itemInOrder.setNote(name_of_order.getText().toString());
                    itemInOrder.save();
                    initViewIII();
                    // Refreshes the labels of the edit dialog, which is open when this runs from
                    // editAVariantInCart.
                    initItemCurrentlyEdited();

                } catch (NullPointerException e) {
                }
                modal_name.dismiss();
            }
        });
        // The current note shows only as hint.
        name_of_order.setHint(itemInOrder.getNote());
        modal_name.show();
    }

    /**
     * Show a dialog for one variant-plusButton/textView/minusButton
     *
     * @param item
     */
    @Override
    public void editAVariantInCart(final ItemsInOrder item) {
        // Passing false allows return orders to edit their lines.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        // The amount when the dialog opened; OK compares the typed amount with it.
        final double oldAmount = item.getAmount();
        // Shared with the note, discount and PIN listeners, which run after this method returns.
        itemCurrentlyEditable = item;
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(item.getProductName())
                .positiveText(getResources().getString(R.string.Ok))
                .customView(R.layout.dialog_item_in_cart, false).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        try {
                            // Text that is not a number throws and is swallowed by the catch
                            // below, so nothing changes.
                            double newAmount = Double.valueOf(itemInCartAmount.getText().toString());
                            // Positive means the amount grows, e.g. 2 at opening and 5 typed gives
                            // 3.
                            double positiveOrNegative = newAmount - oldAmount;

                            //if amount of item is getting minus, then lock the screen
                            if (!(positiveOrNegative >= 0) && ((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                                // A decrease by an employee whose group is not 1 needs a manager
                                // PIN; itemMinusListener then applies the typed amount.
                                MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();
                                lockScrener = new LockScrener(manager_pin_dialog, itemMinusListener, getActivity());
                                lockScrener.getLockDialog().show();
                            } else {
                                // Catalog lines change through addVariantToOrder, so dependent
                                // items follow; free lines take the typed amount directly.
                                if (item.getItem() != null) {
                                    addVariantToOrder(item.getItem(), positiveOrNegative, null, item, false);
                                } else {
                                    // Free lines are saved with saveWithoutUpdate.
                                    item.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                                    item.saveWithoutUpdate();
                                }

                                //add all data to bus
                                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                                }
                                // set data to views
                                initViewIII();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).build();

        View rootView = dialog.getCustomView();
        itemInCartAmount = (EditText) rootView.findViewById(R.id.itemInCartAmount);
        final Button itemInCartMinus = (Button) rootView.findViewById(R.id.itemInCartMinus);
        final Button itemInCartPlus = (Button) rootView.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) rootView.findViewById(R.id.itemInCartAddNote);
        itemInCartAddDiscount = (TextView) rootView.findViewById(R.id.itemInCartAddDiscount);
        itemInCartTaxTakeaway = (CheckBox) rootView.findViewById(R.id.TaxTakeawayToggle);
        LinearLayout taxTakeawayContainer = (LinearLayout) rootView.findViewById(R.id.taxTakeawayContainer);
        // The takeaway tax toggle is hidden unless the line has a catalog item with a takeaway tax
        // that differs from its normal tax.
        taxTakeawayContainer.setVisibility(View.GONE);
        // getTax() of the item is called without a null check when a takeaway tax exists.
        if (item.getItem() != null && item.getItem().getTakeawayTax() != null && !item.getItem().getTakeawayTax().getId().equals(item.getItem().getTax().getId())) {
            taxTakeawayContainer.setVisibility(View.VISIBLE);
        }
        LinearLayout addNoteLayout = (LinearLayout) rootView.findViewById(R.id.addnote);
        LinearLayout addDiscountlayout = (LinearLayout) rootView.findViewById(R.id.adddiscount);

        // The checkbox is set before its listener is attached, so the initial value does not
        // toggle the tax.
        itemInCartTaxTakeaway.setChecked(item.isTaxTakeaway());
        // Fills the note and discount labels from itemCurrentlyEditable.
        initItemCurrentlyEdited();

        //if the order depends on another order and the item has no amount, show the returned amount
        if (order.getDependentOrder() != null && item.getAmount() == 0) {
            // A return order line at 0 shows how much can be returned, from getAmountReturn().
            itemInCartAmount.setText(String.valueOf(item.getAmountReturn()));
        } else {
            itemInCartAmount.setText(String.valueOf(item.getAmount()));
        }


        // Tapping the field clears it for typing, with the current amount as hint.
        itemInCartAmount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        // Every change of the checkbox swaps the tax of the line.
        itemInCartTaxTakeaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleTakeaway(item);
            }
        });

        // Note and discount edits open their own dialogs for the same line.
        addNoteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        addDiscountlayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSaleOnItem(itemCurrentlyEditable);
            }
        });

        // Minus lowers the typed amount by one; text that does not parse becomes -1.
        itemInCartMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the field changes; the line is updated on OK.
                    itemInCartAmount.setText(String.valueOf((Double.valueOf(itemInCartAmount.getText().toString())) - 1));
                } catch (NumberFormatException e) {
                    // An empty field becomes -1.
                    itemInCartAmount.setText(String.valueOf(-1));
                }
            }
        });

        // Plus raises the typed amount by one; text that does not parse becomes 1.
        itemInCartPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInCartAmount.setText(String.valueOf((Double.valueOf(itemInCartAmount.getText().toString())) + 1));
                } catch (NumberFormatException e) {
                    itemInCartAmount.setText(String.valueOf(1));
                }
            }
        });
        // The soft keyboard stays hidden so plus and minus are used instead.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
    }

    /**
     * Event from InvoiceAdapter - add plus - more of this item to cart
     *
     * @param item
     */
    @Override
    public void itemAdd(final ItemsInOrder item) {
        // Catalog lines grow through addVariantToOrder so dependent items follow; free lines add
        // one directly.
        if (item.getItem() != null) {
            addVariantToOrder(item.getItem(), 1, null, item, false);
        } else {
            // Free lines are saved with saveWithoutUpdate and the list is redrawn.
            item.setAmount(item.getAmount() + 1);
            item.saveWithoutUpdate();
            initViewIII();
        }
    }


    @Override
    public void toggleTakeaway(ItemsInOrder item) {
        // Swaps between the item's normal tax and its takeaway tax; it needs a catalog item, which
        // the edit dialog guarantees by showing the toggle only then.
        if (item.isTaxTakeaway()) {
            item.setTax(item.getItem().getTax());
        } else {
            item.setTax(item.getItem().getTakeawayTax());
        }

        // Saved with saveWithoutUpdate, then redrawn.
        item.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Event from InvoiceAdapter - minus - less of this item in cart
     *
     * @param item
     */
    @Override
    public void itemRemove(final ItemsInOrder item) {
        // Employees whose group is not 1 need a manager PIN before lowering;
        // itemMinusQuickListener then does the change.
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
            MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();
            // Stored so the PIN listener knows the line.
            itemCurrentlyEditable = item;
            lockScrener = new LockScrener(manager_pin_dialog, itemMinusQuickListener, getActivity());
            lockScrener.getLockDialog().show();
        } else {
            // Others lower the line at once; catalog lines pass -1 to addVariantToOrder.
            if (item.getItem() != null) {
                addVariantToOrder(item.getItem(), -1, null, item, false);
            } else {
                item.setAmount(item.getAmount() - 1);
                item.saveWithoutUpdate();
                initViewIII();
            }
        }
    }

    /**
     * Event from invoice list -delete- remove item from invoice
     *
     * @param position
     */
    @Override
    public void deleteInvoiceItem(int position) {
        // Passing false lets return orders reach the branch below.
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }

        // Stored for removeListener, which runs after the PIN dialog.
        this.position = position;
        // A return order keeps the line and sets it to amount 0, so it can still be picked again
        // for return.
        if (order.getDependentOrder() != null) {
            ItemsInOrder item = new Select().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).executeSingle();
            // The row is read by id from the adapter position and limited to the current order.
            item.setAmount(0);
            item.save();
            initViewIII();
        } else {
            // Employees whose group is not 1 need a manager PIN to delete.
            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity())
                        .customView(R.layout.manager_pin_layout, false)
                        .build();
                lockScrener = new LockScrener(manager_pin_dialog, removeListener, getActivity());
                lockScrener.getLockDialog().show();
            } else {
                // Deletes only if the row id belongs to the current order.
                new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
                initViewIII();
            }
        }

    }

    /**
     * Refreshes the currency labels, then rebuilds the library and the invoice.
     */
    private void reloadLayout() {
        // The menu must exist, since this reads the static menu field.
        menu.findItem(R.id.setCurrency).setTitle(base.getCurrencyMode().getName());
        TextView currencyText = (TextView) rootView.findViewById(R.id.currency_text);
        if (base.getCurrencyMode() != null) {
            currencyText.setText(base.getCurrencyMode().getCurrency_symbol());
        } else {
            currencyText.setText(base.getBasedCurrency().getCurrency_symbol());
        }

        // The library returns to its homepage.
        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }


    /**
     * Fills the note and discount labels of the edit dialog from itemCurrentlyEditable; a percent
     * discount takes priority over an amount.
     */
    private void initItemCurrentlyEdited() {
        // Both labels turn dark when set and light with a prompt when empty.
        if (itemCurrentlyEditable.getDiscount() != 0) {
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount() + "%");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else if (itemCurrentlyEditable.getDiscount_in_amount() != 0) {
            // Amount discounts show in the selected currency, e.g. 50 stored at rate 25 shows 2.0
            // with its symbol.
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount_in_amount()/base.getCurrencyMode().getRate() + base.getCurrencyMode().getCurrency_symbol());
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddDiscount.setText(getResources().getString(R.string.AddDiscountOnItem) + " >");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.divider));
        }

        // A null or empty note shows the prompt instead.
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }

    /**
     * Refresh data for currently active order invoice
     */
    public void initViewIII() {
        // Needs an open order: every line below dereferences order.
        timer = new java.util.Date().getTime();

        // Customer and table pass through setCustomer and setTable, which also refresh their
        // header views.
        setCustomer(order.getCustomer());
        setTable(order.getTable());

        // The shared list is refilled from the database, newest last_update first.
        dataItemsInInvoice.clear();
        // Rows are read only for this order's id.
        for (ItemsInOrder data : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).orderBy("last_update DESC").execute()) {
            dataItemsInInvoice.add(data);
        }
        TextView textView50 = (TextView) rootView.findViewById(R.id.textView50);

        // A RuntimeException while reading the discount leaves 0.
        orderDiscountAmount = 0;
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException e) {
            orderDiscountAmount = 0;
        }
        // Read without a null check; the tablet label below calls isEmpty on it.
        orderDiscountReason = order.getDiscount_reason();
        // Order discounts here are always handled as percent.
        orderDiscountInPercentage = true;

        // A discount above 0 shows as percent; otherwise phones show the word Discount and tablets
        // a zero percent text.
        if (order.getDiscount() > 0) {
            setTextSaleButton(order.getDiscount() + "%");

        } else {
            // MyApplication's context resources decide the layout here, like isMobileLayout.
            if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
                setTextSaleButton(getActivity().getResources().getString(R.string.Discount));
            } else {
                setTextSaleButton(order.getDiscount() + "0%");
            }

        }

        // Tablets show the discount reason, or the default customer discount label when empty.
        if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            if (orderDiscountReason.isEmpty()) {
                textView50.setText(getActivity().getResources().getString(R.string.CustomerDiscount));
            } else
                textView50.setText(order.getDiscount_reason());
        }

        // The empty text replaces the list when no lines remain.
        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }
        // An open swipe is closed before the data changes, so it does not stay open on another
        // row.
        touchListener.closeVisibleBG(null);
        // The adapter gets the same shared list and redraws.
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        // The row count is passed to the swipe and click limits after each change.
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());

        // Updates the pay button text; a connected customer display also gets the totals.
        recountTotalPrice();

        //update customer display bus
        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().summary(order, base.getCurrencyMode().getCurrency_symbol());
        }
    }

    /**
     * Fills btnkeeper for one library level: the homepage when tab is null, or the content of a
     * category with a Back entry first.
     */
    public void fillItemsBox(ButtonsKeeper tab) {
        // Cleared first, so the adapters must be refreshed afterwards by setDataAdapter or
        // setNewData.
        btnkeeper.clear();
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {

            // On phones a null tab or a product button opens the homepage: every category first,
            // then products placed on the homepage.
            if (tab == null || tab.getItem() != null) {
                // Categories become buttons with no item, so tapping one opens it.
                List<Tabs> listtabs = base.getAllCategories();
                for (Tabs t : listtabs) {
                    btnkeeper.add(new ButtonsKeeper(t.getCloud_id(), t.getName(), null, t, null, t.getColor(), t.isimage(), t.getImage(), t.getOrdinal_number()));
                }

                // Null asks base for products not inside a category.
                List<Buttons> listitems = base.getAllSubProducts(null);
                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            } else {
                // Inside a category the Back entry has id 0 and neither item nor tab; setNewData
                // checks id 0, and reloadProductList treats it as the way home.
                List<Buttons> listitems = base.getAllSubProducts(tab);
                // tab is already known to be non-null here.
                if (tab != null)
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            }


        } else {
            // Tablet layout of cashdesk
            // tab - active category
            if (tab != null && (tab.getItem() != null || tab.getTab() != null)) {
                // On tablets a tab or item button opens its content after a Back entry.
                List<Buttons> listitems = base.getAllSubProducts(tab);
                if (tab != null)
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            } else {
                // Tablet homepage: products outside categories.
                List<Buttons> listitems = base.getAllSubProducts(null);
                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }
                // An empty homepage falls back to best sellers from base.
                if (btnkeeper.size() == 0) {
                    // Nothing on the homepage, show best sellers instead
                    List<Buttons> listitemsBestSellers = base.getBestSellers();
                    for (Buttons i : listitemsBestSellers) {
                        btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                    }
                }
                // The active category label returns to plain bold.
                if (activeTab != null) activeTab.setTypeface(null, Typeface.BOLD);

            }
        }
    }

    /**
     * Routes a product: master variants open the variant picker, weighed items and containers ask
     * for an amount, other items are added with the given amount. A null item is ignored.
     */
    public void initProductToOrder(Items item, double amount) {
        if (item != null) {

            // Counts products passed to the order.
            idItem++;
            // The static items list is emptied on each call.
            items.clear();
            try {
                ((MainBackofficeActivity) getActivity()).beep();
                // Variants come back through the MasterVariantDialog callback.
                if (item.isMasterVariant()) {
                    MasterVariantDialog variants = new MasterVariantDialog(getActivity(), item);
                    variants.setOnEventListner(this);
                    variants.show();
                } else if (item.isWeigh() || item.getLiability_tender() == Constant.LIABILITY_TENDER_CONTAINER) {
                    // The amount comes back through itemAmountDialogAddItem.
                    scaleDialog(item);
                } else {
                    // Adds directly; state true is passed to save.
                    addVariantToOrder(item, amount, null, null, true);
                }
            } catch (IndexOutOfBoundsException e) {

                // An IndexOutOfBoundsException in the dialogs is only logged.
                Log.i("CashdeskFragment", e.toString());
            }

        }
    }

    /**
     * Guards every change to the cart. It returns false for return orders when recall is true,
     * when a required shift is not open, or when the order is shipped; otherwise it opens an order
     * when none exists and returns true.
     */
    private boolean CheckBeforeAddDataToCart(boolean recall) {
        // Only callers passing true exclude return orders.
        if (recall && this.order != null && this.order.getDependentOrder() != null) {
            return false;
        }

        // With the shift module active, selling needs an open shift; the dialog offers to open
        // one.
        if (base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null){
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.OpenShift))
                    .content(getResources().getString(R.string.BeforeSellIsOpenShiftNecessery))
                    .positiveText(getResources().getString(R.string.OpenShift))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                // ShiftsFragment opens only for group 1 or when no employee is
                                // logged in; other employees just close the dialog.
                                finalFragment = new ShiftsFragment();
                                // Check if user can use this section
                                if(((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null
                                        || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                                    // finalFragment was just created, so this branch always
                                    // replaces the screen.
                                    if (finalFragment != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.frame_container, finalFragment).commit();
                                    } else {
                                        Log.i("MainActivity", "Error in creating fragment");
                                    }
                                }
                            } catch (NullPointerException n){}

                        }
                    })
                    .neutralText(getResources().getString(R.string.Back)).show();
            // False stops the caller even when the user goes on to open a shift.
            return false;
        }

        // A missing order is created here, so callers can use order after a true result.
        if (order == null) {
            openOrder();
        }

        // openOrder always sets an order; this guard keeps the false result if it did not.
        if(order == null){
            return false;
        }

        // STATUS_ON_DELIVERY is a shipped order and can no longer be changed.
        if(order.getStatus() == Constant.STATUS_ON_DELIVERY){
            Toast.makeText(getActivity(), R.string.OrderIsShipped, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reached only with an open, changeable order.
        return true;
    }

    /*
    * Adds the item to the current order, then its dependent items
    * */
    public void addVariantToOrder(Items item, double amount, ItemsInOrder dependentItem, ItemsInOrder currentItem, boolean state) {

        // Make sure an order is open and can be changed
        if(!CheckBeforeAddDataToCart(false)){
            // Every add and amount change passes the cart guard first; return orders are allowed
            // here.
            return;
        }

        // Return item to invoice
        if (order.getDependentOrder() != null) {
                // In a return order only existing lines change, and the new amount must stay
                // between getAmountReturn() and 0; e.g. with a limit of -3 and the line at -1, a
                // change of -3 is refused and -2 is allowed.
                if(currentItem == null || currentItem.getAmountReturn() > (currentItem.getAmount()+amount) || 0 < (currentItem.getAmount()+amount)) {
                    // New products cannot join a return order.
                    if (currentItem == null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForAddItemCreateNewTransaction), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                            // Going below the limit shows the maximum that can be returned.
                            if (currentItem.getAmountReturn() > (currentItem.getAmount() + amount)) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.MaxReturnIsPossible) + ": " + currentItem.getAmountReturn(), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (0 < currentItem.getAmount() + amount) {
                                // A return line may not become positive.
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForReturnItemsSetNegativeAmount), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                    }

        }


        // Top-level lines match only lines without a parent; dependent lines match lines under the
        // same parent.
        String dependent_item = "dependent_item IS NULL";
        // The item name is copied into the line and used for matching.
        String name = item.getName();
        ItemsInOrder itemsInOrderOld = null;

        // Item without a price is entered manually
        if (item.getPrice() == null && currentItem == null) {
            // An item without price opens the free-price panel with the item, so its price is
            // typed before it is added.
            if(getResources().getBoolean(R.bool.is_phone)){
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                tabLayout.getTabAt(1).select();
                initCashdeskOptionalItem(item);
            } else {
                rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                initCashdeskOptionalItem(item);
            }

            // Nothing is added in this call; the panel's add button saves the line.
            return;
        } else if (dependentItem != null) {
            // Dependent lines are grouped under their parent line by id.
            dependent_item = "dependent_item = " + dependentItem.getId();
        }

        // If item is not on current invoice
        if (currentItem == null) {
            // Look for a matching line already in the order
            if (item.getTax() != null) {
                // A matching line has the same item, tax, name, order and parent, with no note, no
                // discount, no discount reason and no weighing; only such a line is increased
                // instead of adding a new one.
                itemsInOrderOld = new Select().from(ItemsInOrder.class).where("item =?", item.getId()).where("note =?", "")
                        .where("tax =?", item.getTax().getId()).where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", name).where("orders =?", this.order.getId()).where(dependent_item)
                        .executeSingle();
            } else {
                // Items without tax match lines whose tax is null.
                itemsInOrderOld = new Select().from(ItemsInOrder.class).where("item =?", item.getId()).where("note =?", "")
                        .where("tax is null").where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", name).where("orders =?", this.order.getId()).where(dependent_item)
                        .executeSingle();
            }
        } else {
            // If item is in current order
            itemsInOrderOld = currentItem;
        }

        // Existing line: the change is added, and it may be negative.
        if (itemsInOrderOld != null) {
            // Item is already in the order

            itemsInOrderOld.setAmount(itemsInOrderOld.getAmount() + amount);
            // Printer items also add the change to the printer queue count.
            if (item.isShippingToPrinter()) {
                itemsInOrderOld.setShippingToPrinter(itemsInOrderOld.getShippingToPrinter() + amount);
                itemsInOrderOld.setPrinter(item.getShippingToPrinter());
            }
            // state is passed on to save.
            itemsInOrderOld.save(state);

        } else {
            // Adding new item to order
            itemsInOrderOld = new ItemsInOrder();
            // A new line starts with the item's price, tax, discounts, weighing and liability
            // settings.
            itemsInOrderOld.setAmount(amount);
            itemsInOrderOld.setItem(item);
            itemsInOrderOld.setWeigh(item.isWeigh());
            itemsInOrderOld.setLiability_tender(item.getLiability_tender());
            itemsInOrderOld.setInProcess(false);
            // Catalog discounts carry over to the new line.
            itemsInOrderOld.setDiscount(item.getDiscount());
            itemsInOrderOld.setDiscount_in_amount(item.getDiscount_in_amount());
            itemsInOrderOld.setOrders(this.order);

            // A null price cannot reach here for new lines, because such items returned above.
            itemsInOrderOld.setPrice(item.getPrice());
            if (item.isShippingToPrinter()) {
                // The queue count of a new line starts from its default plus the amount.
                itemsInOrderOld.setShippingToPrinter(itemsInOrderOld.getShippingToPrinter() + amount);
                itemsInOrderOld.setPrinter(item.getShippingToPrinter());
            }
            itemsInOrderOld.setName(name);
            itemsInOrderOld.setNote("");
            itemsInOrderOld.setNameOfDiscount("");
            itemsInOrderOld.setTax(item.getTax());
            itemsInOrderOld.setDate_of_created(System.currentTimeMillis());
            // Child lines point to their parent line.
            if (dependentItem != null) {
                itemsInOrderOld.setDependent_item(dependentItem);
            }

            // Saved before the modifier dialog, which receives the stored line.
            itemsInOrderOld.save(state);
            // Only new top-level lines with an active modifier group open the modifier dialog.
            if (dependentItem == null && new Select().from(ModifierGroup.class).where("item = ? AND active = 1", item.getId()).exists()) {
                ModifierDialog modifiers = new ModifierDialog(getActivity(), itemsInOrderOld);
                modifiers.setOnEventListner(this);
                modifiers.show();
            }
        }


        // The customer display receives the new or changed line while connected.
        if(((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()) {
           ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().addToCart(itemsInOrderOld);

        }

        // Every ItemDependent whose dependent_item is this item adds its own item as a child line,
        // scaled by the change, e.g. quantity 2 and amount 3 add 6.
        List<ItemDependent> dependencies = new Select().from(ItemDependent.class).where("dependent_item = ?", item.getId()).execute();
        // Each call may add further dependents of its dependents.
        for (ItemDependent tmp_dependent : dependencies) {
            // A dependency pointing to this same item object is skipped.
            if (tmp_dependent.getItem() != item)
                addVariantToOrder(tmp_dependent.getItem(), tmp_dependent.getQuantity() * (amount), itemsInOrderOld, null, state);
        }

        // The invoice is redrawn after each call, nested calls included.
        initViewIII();
    }

    /**
     * Long press opens the amount dialog for the button; a tap opens the category or adds the
     * product.
     */
    @Override
    public void OnItemClicked(boolean open, int position) {
        // open is true for long presses from the grid.
        if (open) {
            openDialogOfNumberOfItem(btnkeeper.get(position));
        } else {
            reloadProductList(btnkeeper.get(position));
        }

    }

    /**
     * Binds btnkeeper to the library view of the layout: a RecyclerView with a back button on
     * phones, a category ListView and product GridView on tablets. Needs initView first for
     * fabBack, categoryItems and gridviewItems.
     */
    public void setDataAdapter() {

        // Fabular item for returning to the upper categories or whole homepage
        if (!base.isAllowReturnToHomepageOfLibraryByAddItem()) {
            // The back button works only when adding a product does not already return to the
            // homepage; its arrow shows left inside a category and up otherwise.
            if (subcategory) {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
            } else {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
            }

            // It starts hidden and shows when scrolling stops.
            fabBack.hide(true);
            // Back always returns to the homepage.
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    subcategory = false;
                    fillItemsBox(null);

                    setNewData();
                }
            });
        }
        // Phone path.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            // Grid columns fit the preferred product width.
            GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());
            // The drag manager is configured for long press but not attached to the recycler here.
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            final NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(),
                    R.drawable.material_shadow_z3);
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            // Width 0 shows products as a list, otherwise as a grid
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                // Width 0 on phones shows the library as a list with the category row layout.
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(layoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }

            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
            // Scrolling hides the back button and it returns when scrolling stops.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Any downward scroll hides it; an upward scroll hides it only when shown.
                    if (dy > 0 ||dy<0 && fabBack.isShown())
                        fabBack.hide(true);

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Shown again at rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabBack.show(true);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

        } else {

            // Tablet path: the calculator is hidden and the product grid shown.
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);

            int item_product_layout;
            int item_product_layout_without_img;


            // The product width picks the cell layout: 157 small, 126 extra small, any other value
            // large.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 157:
                    item_product_layout = R.layout.grid_product_small;
                    item_product_layout_without_img = R.layout.grid_product_small_without_img;
                    break;
                case 126:
                    item_product_layout = R.layout.grid_product_extra_small;
                    item_product_layout_without_img = R.layout.grid_product_extra_small_without_img;
                    break;
                // Widths other than 157 and 126 use the large layouts.
                default:
                    item_product_layout = R.layout.grid_product_large;
                    item_product_layout_without_img = R.layout.grid_product_large_without_img;

            }


            // The category list adapter is rebuilt over tabs on every call.
            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);
            gridviewAdapterCategories.notifyDataSetChanged();

            categoryItems.setAdapter(gridviewAdapterCategories);

            // The footer is added once; it toggles the free-price panel in place of the product
            // grid.
            if (categoryItems.getFooterViewsCount() == 0) {
                View footerViewDownload = getActivity().getLayoutInflater().inflate(R.layout.grid_categories_footer, null);
                categoryItems.addFooterView(footerViewDownload);

                // Opening the panel first resets it with initCashdeskOptionalItem.
                footerViewDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activeTab != null) {
                            activeTab.setTypeface(null, Typeface.BOLD);
                        }
                        // A visible panel closes back to the grid.
                        if (rootView.findViewById(R.id.cashdesk_optional).getVisibility() == View.VISIBLE) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        } else {
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                        }
                    }
                });
            }


            // Replaces the listener set in initView: the tapped category gets bold italic and the
            // previous one plain bold.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    if (activeTab != null) {
                        activeTab.setTypeface(null, Typeface.BOLD);
                    }
                    activeTab = (TextView) view.findViewById(R.id.category_name);
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);

                    // Tapping the open category again resets activeCat to 0, while
                    // reloadProductList still opens the tapped category.
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                    }
                    reloadProductList(tabs.get(position));
                }
            });


            // The product grid adapter is rebuilt over btnkeeper with the chosen layouts.
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), item_product_layout, item_product_layout_without_img, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();

            gridviewItems.setAdapter(tableGridviewAdapterItems);
            // Taps open or add through OnItemClicked, replacing the listener set in initView.
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(false, position);
                }
            });
            // Long press opens the amount dialog; returning true consumes the event.
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    /**
     * Draws the customer card of the order, or resets it when there is no customer.
     */
    public void initCustomer() {

        // Name and avatar are shown; Picasso falls back to the person icon when the avatar fails.
        if (order.getCustomer() != null) {
            customer_tablet.setText(order.getCustomer().getFullName());
            final CircularImageView avatar = (CircularImageView) rootView.findViewById(R.id.cashdesk_customer_avatar);
            // The avatar loads asynchronously into the circular view.
            Picasso.get().load(order.getCustomer().getAvatar()).placeholder(R.drawable.ic_person_black_24dp)
                    .error(R.drawable.ic_person_black_24dp).into(avatar);
            RelativeLayout show_customer = (RelativeLayout) rootView.findViewById(R.id.cashdesk_show_customer_card);
            // Tapping the card shows customer details with an option to add credit; without a
            // customer it opens the customer search.
            show_customer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time, since the customer may have been removed
                    // meanwhile.
                    if(order != null && order.getCustomer() != null) {
                        Customers customer = order.getCustomer();
                        final MaterialDialog modal = new MaterialDialog.Builder(getActivity())
                                .title(customer.getFullName())
                                .neutralText(getResources().getString(R.string.Back))
                                .customView(R.layout.dialog_customer, true)
                                .build();
                        View view = modal.getCustomView();

                        final  TextView note = (TextView) view.findViewById(R.id.note);
                        final  TextView discount = (TextView) view.findViewById(R.id.discount);
                        final  TextView barcode = (TextView) view.findViewById(R.id.barcode);
                        final  TextView billing_address = (TextView) view.findViewById(R.id.billing_address);
                        final  TextView credit_status = (TextView) view.findViewById(R.id.credit_status);
                        final  TextView delivery_address = (TextView) view.findViewById(R.id.delivery_address);
                        final  Button add_credit = (Button) view.findViewById(R.id.addCredit);
        
                        note.setText(customer.getNote());
                        barcode.setText(customer.getBarcode());
                        discount.setText(String.valueOf(customer.getDefault_discout()));
                        billing_address.setText(customer.getBilling_address());
                        delivery_address.setText(customer.getDelivery_address());
                        // Credit shows in base's currency text.
                        credit_status.setText(customer.getCredit() + " " + base.getCurrency());
                        
                        add_credit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Credit is sold as the item whose liability_tender is 2, the same
                                // marker paymentDialog checks.
                                Items creditItem = new Select().from(Items.class).where("liability_tender = ?", 2).executeSingle();
        
                                // The credit item is created on first use
                                if (creditItem == null) {
                                    // Created with price null, so addVariantToOrder opens the
                                    // free-price panel to type the credit amount.
                                    Items itemCredit = new Items();
                                    itemCredit.setCloud_id(1l);
                                    itemCredit.setName("Kredit");
                                    itemCredit.setLiability_tender(2);
                                    // A null price makes the item priced at entry time.
                                    itemCredit.setPrice(null);
                                    itemCredit.setSell_over_stock(true);
                                    // The credit item gets the used tax with rate 0.
                                    itemCredit.setTax((Taxes) new Select().from(Taxes.class).where("tax = ?", 0).where("used = ?", true).executeSingle());
                                    itemCredit.setWeigh(false);
                                    itemCredit.save();
                                    creditItem = itemCredit;
                                }
        
                                // Goes through the normal add path with amount 1.
                                addVariantToOrder(creditItem, 1, null, null, true);
                                modal.dismiss();
                            }
                        });

                        modal.show();

                    }
                    else {
                        // Without a customer the card tap starts the customer search.
                        addCustomer();
                    }
                }
            });
        }
        else {
            resetCustomerLayout();
        }
    }


    /**
     * Removes the customer together with the order discount, which setCustomer may have taken from
     * the customer's default.
     */
    public void detachCustomer(){
        // The discount is cleared even if it was typed by hand.
        order.setDiscount(0.0);
        order.setCustomer(null);
        // Writes "customer_id", a different key from the "pref_customer_id" that onResume reads.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putLong("customer_id", 0);
        editor.apply();
        initViewIII();
    }

    /**
     * Draws the table of the order, the transport option of a delivery order, or the Add table
     * prompt.
     */
    public void initTable() {
        if(order.getTable() != null){
            tableadd_tablet.setText(order.getTable().getName());
            // Takeaway tables show a walking icon and others a seat icon.
            if(order.getTable().isTakeaway()){
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_directions_walk_black_24dp));
            }
            else{
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_airline_seat_recline_normal_black_24dp));
            }

        }
        else if(order.getTransport_option() != null){
            // For delivery orders the second setText replaces this one with the order name and a
            // hint to tap for details.
            tableadd_tablet.setText(order.getTransport_option().getName());
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(order.getTransport_option().getIcon(false)));
            // Tapping then opens the delivery dialog through addTable.
            tableadd_tablet.setText(order.getName() + " " + getActivity().getResources().getString(R.string.ClickForDetail)); //set name + link
        }
        else{
            // No table and no transport option: the add prompt.
            tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        }
    }

    /**
     * Rebinds the library after btnkeeper changed; the back arrow points left when the first entry
     * is the Back button (id 0).
     */
    public void setNewData() {

        // btnkeeper must already hold the new level.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }
        // Phones build a new recycler adapter.
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Releases any wrapped adapter before the swap.
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);

            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            // The recycler is cleared with swapAdapter, then gets the new adapter.
            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);

        } else {
            // Tablets rebuild the grid adapter with the same width rules as setDataAdapter: 126
            // extra small, 157 small, otherwise large.
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            int resId = R.layout.grid_product_large;
            int resIdWithoutImg = R.layout.grid_product_large_without_img;
            // Any other width keeps the large layouts.
            if (INT_PRODUCT_LAYOUT_WIDTH == 126) {
                resId = R.layout.grid_product_extra_small;
                resIdWithoutImg = R.layout.grid_product_extra_small_without_img;
            } else if (INT_PRODUCT_LAYOUT_WIDTH == 157) {
                resId = R.layout.grid_product_small;
                resIdWithoutImg = R.layout.grid_product_small_without_img;
            }
            // Listeners are set again on the new adapter.
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), resId, resIdWithoutImg, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    OnItemClicked(false, pos);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    Log.d("Listener", "setOnItemLongClickListener");
                    OnItemClicked(true, pos);
                    return true;
                }

            });
        }
    }

    /**
     * Handles a tap on a library button: a product is added, a category opens, and the Back entry
     * returns home.
     */
    public void reloadProductList(ButtonsKeeper buttonsKeeper) {
        // Phones first check whether the button has a category.
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // No category means a product or the Back entry; initProductToOrder ignores a null
            // item.
            if (buttonsKeeper.getTab() == null) {
                // Back has no item, so this call does nothing for it.
                initProductToOrder((Items) buttonsKeeper.getItem(), 1);
                // After Back, or after a product when returning home is enabled, the homepage is
                // shown.
                if (buttonsKeeper.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            } else {
                // Unreachable with a non-null tab; the branches below handle category buttons.
                if (buttonsKeeper.getItem() == null && buttonsKeeper.getTab() == null) {
                    fillItemsBox(null);
                    setNewData();
                } else {
                    // A button with an item adds it; otherwise its category opens.
                    if (buttonsKeeper.getItem() != null) {
                        initProductToOrder((Items) buttonsKeeper.getItem(), 1);
                    } else {
                        fillItemsBox(buttonsKeeper);
                        setNewData();
                    }
                }
            }
        } else {
            // Tablets: an item is added; anything else, Back included, goes to fillItemsBox, which
            // shows the homepage for Back.
            if (buttonsKeeper.getItem() != null) {
                initProductToOrder((Items) buttonsKeeper.getItem(), 1);
            } else {
                fillItemsBox(buttonsKeeper);
                setNewData();
            }
        }
    }

    /**
     * Converts pixels to dp, e.g. 1080 px at density 3 gives 360 dp.
     */
    public float dpFromPx(final float px) {
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Measures the screen, sets fabBack and sizes the tablet columns so whole product buttons fit
     * beside the order column and categories.
     */
    private void initView() {
        // fabBack is set here and stays hidden until setDataAdapter runs.
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;
        float density = getContext().getResources().getDisplayMetrics().density;

        // Space left for products in dp, e.g. 1280 px at density 1 minus 350 and 210 gives 720.
        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;

        // Width 0 on tablets makes a single column filling the space.
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0) {
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }

        // Whole columns only, e.g. 720 ÷ 126 = 5.7 gives 5.
        num_of_buttons_in_row = (int) Math.floor(button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH);

        // Phones only need the recycler reference.
        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);
            FrameLayout productsWrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout left = (FrameLayout) rootView.findViewById(R.id.left);

            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            // The grid and its wrapper get exactly the column width, e.g. 5 × 126 = 630 dp,
            // converted to pixels with rounding.
            gridviewItems.setNumColumns(num_of_buttons_in_row);
            // Multiplying by density converts dp to pixels and 0.5 rounds to the nearest pixel.
            productsWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (((num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH) * density) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            // The left frame holds categories plus products, e.g. 210 + 630 = 840 dp.
            left.setLayoutParams(new LinearLayout.LayoutParams((int) (((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * density) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));

            // These listeners are replaced when setDataAdapter runs right after initView.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    subcategory = true;
                    if (activeCat == tabs.get(pos).getTab().getCloud_id()) {
                        activeCat = 0;
                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = tabs.get(pos).getTab().getCloud_id();
                        fillItemsBox(tabs.get(pos));
                        setDataAdapter();
                    }
                }
            });

            // A product is loaded by the button id; a category opens, and inside a category any
            // non-product tap returns home.
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Inside a category the Back entry has no item and leads home.
                    if (subcategory) {
                        if (btnkeeper.get(pos).getItem() != null) {
                            // Items.load uses the id stored on the button.
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(pos).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else {
                        // On the homepage a non-product opens its category.
                        if (btnkeeper.get(pos).getItem() != null) {
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(pos).getId()), 1);
                        } else {
                            // Opening a category marks subcategory so a later non-product tap
                            // returns home.
                            subcategory = true;
                            fillItemsBox(btnkeeper.get(pos));
                            setDataAdapter();
                        }
                    }
                }
            });
        }
    }


    /**
     * Before the amount dialog opens, the user can attach the item to a container line already in
     * the order (LIABILITY_TENDER_CONTAINER) or skip it.
     */
    public void openDialogOfNumberOfItem(ButtonsKeeper buttonsKeeper){
        // Container lines are looked up only with an open order.
        List<ItemsInOrder> containers = null;

        // Containers are lines with liability_tender LIABILITY_TENDER_CONTAINER in this order.
        if(order !=null){
            containers = new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).where("liability_tender = ?", Constant.LIABILITY_TENDER_CONTAINER).execute();
        }

        // With containers, the user picks one, skips with the positive button, or cancels.
        if(containers != null && containers.size() > 0){
            containersString.clear();
            for(ItemsInOrder container : containers){
                containersString.add(container.getName() + " " + container.getNote());
            }
            final List<ItemsInOrder> finalContainers = containers;
            // Kept for the listener set inside the anonymous callbacks.
            final CashdeskFragment cashdeskFragment = this;


            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // The list position matches finalContainers, since the labels were
                            // built in the same order.
                            ItemsInOrder container = finalContainers.get(position);
                            Items item = (Items) buttonsKeeper.getItem();
                            // The chosen container line goes to the dialog with the item; the
                            // amount comes back through itemAmountDialogAddItem.
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, container);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();

                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Skipping opens the amount dialog without a container.
                            Items item = (Items) buttonsKeeper.getItem();
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .show();
        }
        else{
            // No open order or no containers: the amount dialog opens directly.
            Items item = (Items) buttonsKeeper.getItem();
            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
            itemAmount.setOnEventListner(this);
            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            itemAmount.show();
        }
    }

    /**
     * Asks the amount for a weighed or container item, first offering container lines of the
     * order; the result comes back through itemAmountDialogAddItem.
     */
    protected void scaleDialog(final Items item) {
        List<ItemsInOrder> containers = null;

        // Without an open order no containers are offered.
        if (order != null) {
            containers = new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).where("liability_tender = ?", Constant.LIABILITY_TENDER_CONTAINER).execute();
        }

        // An item that is itself a container (LIABILITY_TENDER_CONTAINER) is never offered a
        // container to go into.
        if (containers != null && containers.size() > 0 && item.getLiability_tender() != Constant.LIABILITY_TENDER_CONTAINER) {
            // Labels combine the container line's name and note.
            containersString.clear();
            for (ItemsInOrder container : containers) {
                containersString.add(container.getName() + " " + container.getNote());
            }
            final List<ItemsInOrder> finalContainers = containers;
            final CashdeskFragment cashdeskFragment = this;
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ItemsInOrder container = finalContainers.get(position);
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, container);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .show();
        } else {
            // No containers, or the item is itself a container: the amount dialog opens directly.
            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
            itemAmount.setOnEventListner(this);
            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            itemAmount.show();
        }
    }


    /**
     * Sets or clears the order customer and redraws the card; return orders are left unchanged,
     * because recall is true.
     */
    public void setCustomer(Customers customer) {
        // The check also opens an order when none exists.
        if (CheckBeforeAddDataToCart(true)) {
            try {
                // Null clears the customer and greys the wrapper.
                if (customer == null) {
                    orderlist_customer_tablet_wrapper.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    order.setCustomer(null);

                } else {
                    orderlist_customer_tablet_wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                    order.setCustomer(customer);
                    // A default discount above 0 replaces the order discount.
                    if (customer.getDefault_discout() > 0) {
                        order.setDiscount(customer.getDefault_discout());
                    }
                    // The reason becomes Discount even when the default discount is 0.
                    order.setDiscount_reason(getActivity().getResources().getString(R.string.Discount));
                }
                // Redraws name, avatar and card listener.
                initCustomer();
            } catch (NullPointerException e) {
            }
        }

    }


    /**
     * Sets or clears the table on the order object and redraws the header; the order is not saved
     * here.
     */
    public void setTable(Tables table) {
        try {
            if (table == null) {
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#f5f5f5"));
                order.setTable(null);
            } else {
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                order.setTable(table);
            }
            // A NullPointerException, for example with no order, is ignored.
            initTable();
        } catch (NullPointerException e) {
        }

    }


    /**
     * The label checks run in this order: STATUS_NEED_APPROVED first, then a transport type other
     * than TRANSPORT_TAKEAWAY, then TRANSPORT_TAKEAWAY. The two transport branches apply only while
     * the status is not STATUS_ON_DELIVERY. Phones show the plain number without the currency
     * symbol.
     */
    public void recountTotalPrice() {
        // String.format without a locale uses the device default, so the decimal separator follows
        // the device language.
        if (order != null && order.getStatus() == Constant.STATUS_NEED_APPROVED) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.APPROVED) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else if ((order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != Constant.TRANSPORT_TAKEAWAY) && (order != null && order.getStatus() != Constant.STATUS_ON_DELIVERY)) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.OnDelivery) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else if ((order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == Constant.TRANSPORT_TAKEAWAY) && (order != null && order.getStatus() != Constant.STATUS_ON_DELIVERY)) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.ReadyToPickup) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else {
            // Normal orders show only the total; tablets add the currency symbol.
            if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                // Phones leave out the symbol to save space.
                gotopayTablet.setText(String.format("%.2f", getTotal()));
            } else {
                gotopayTablet.setText(String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
            }
        }
    }

    /**
     * Amount to pay in the selected currency: cost minus coupons, divided by the rate. Example:
     * cost 250, coupons 50 and rate 25 give 8.0. Without an order it is 0.
     */
    public double getTotal() {
        if (order == null) {
            return 0;
        }

        // Coupons are subtracted in both paths.
        double totalCoupons = order.getCouponsAmount();

        // rounded price only applies to currency code Constant.ISO_CZK
        if (base.iscPref_rounded_price() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
            // The rounded path subtracts coupons from the rounded cost and does not divide by the
            // rate.
            return order.getRoundedCost() - totalCoupons;
        } else {
            // Other currencies convert from base currency, e.g. 200 ÷ 25 = 8.0.
            return (order.getCostTotal() - totalCoupons) / base.getCurrencyMode().getRate();
        }
    }

    /**
     * Menu actions map to the same helpers the custom buttons use.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.createItem:
                itemDialog(new Items());
                return true;
            case R.id.setBarcode:
                handWriteBarcode("");
                return true;

            case R.id.editItem:
               editItemBarcode();
                return true;
            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;
            case R.id.splitorder:
                splitOrder();
                return true;
            // Opens the currency picker; the chosen currency refreshes the menu.
            case R.id.setCurrency:
                setCurrency(null);
                return true;

            //printer
            case R.id.checkinvoice:
                if (order != null) {
                    base.PrintCheckInvoice(order);
                }
                return true;
            // Feeds paper by the typed line count; text that is not a number feeds 0 lines.
            case R.id.feedPaper:
                try {
                    final MaterialDialog dialogFeedPaper = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_feed_paper, false)
                            .negativeText(getResources().getString(R.string.Back))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();

                    View rootview = dialogFeedPaper.getCustomView();
                    final EditText lines = (EditText) rootview.findViewById(R.id.lines);
                    final CheckBox header = (CheckBox) rootview.findViewById(R.id.header);
                    Button done = (Button) rootview.findViewById(R.id.done);
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // header controls whether a header is printed along with the feed.
                                base.PrintFeedPaper(header.isChecked(), Integer.parseInt(lines.getText().toString()));
                            } catch (NumberFormatException e) {
                                // Empty or invalid text feeds 0 lines.
                                base.PrintFeedPaper(header.isChecked(), 0);
                            }
                            dialogFeedPaper.dismiss();
                        }
                    });
                    dialogFeedPaper.show();
                } catch (RuntimeException e) {
                }
                return true;


            case R.id.saveOrder:
                openSaveOrder();
                return true;

            case R.id.order:
                changeNameOfOrder();
                return true;

            // Changing tables only opens the orders screen when no order is open.
            case R.id.changetable:
                // With an order open the action does nothing.
                if (order == null) ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("CashdeskFragment", "onActivityCreated");
    }

    /**
     * Handles the payment activity, scanner results and card terminal results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 20 re-enables the pay button whatever the result.
        if (requestCode == 20)
            gotopayTablet.setEnabled(true);
        Log.i("CashdeskFragment", "onActivityResult " + requestCode + " - " + resultCode + " - ");
        // SumUp login and payment results reach the payment dialog only when an intent came back.
        // Request 1002 is passed on even without one.
        if ((requestCode == Constant.SUMUP_REQUEST_CODE_LOGIN || requestCode == Constant.SUMUP_REQUEST_CODE_PAYMENT) && intent != null) {
            // Card terminal results go to the paymentDialog field.
            paymentDialog.sumupResult(requestCode, resultCode, intent);
        } else if (requestCode == 1002) {
            paymentDialog.nexoResult(requestCode, resultCode, intent);
        } else if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // After a successful payment the order is reloaded from the database, since the
            // payment activity changed it, then closed.
            Orders order = new Select().from(Orders.class).where("id = ?", this.order.getId()).executeSingle();
            closeOrder(order);
            resetData();
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_SUNMI_SCAN) {
            // The scanner returns a list of maps; only the "VALUE" of the first scan is used.
            ArrayList<HashMap<String, String>> returnedScans = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");
            // The first scan is treated as a product barcode.
            HashMap<String, String> firstScan = returnedScans.get(0);
            getProductByScanner(firstScan.get("VALUE"));
        }

        // parseActivityResult returns a result only for IntentIntegrator's own request code, so
        // the other results pass by.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the request was not a camera scan.
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Log.i("MainActivity", "Cancelled from fragment");
            } else {
                // Codes starting with "cou" in any letter case are coupons.
                if ("cou".equalsIgnoreCase(scanResult.getContents().toString().substring(0, 3))) {
                    try {
                        getCoupon(scanResult.getContents());
                    } catch (NullPointerException e) {
                        Log.i("barcode", "error on getCoupon" + e);
                        //item is not saved in db yet
                    }
                    // A coupon never goes on to the product lookup.
                    return;
                }

                try {
                    // Other codes go to barcodeCheck with the not-found dialog allowed.
                    getProductByScanner(scanResult.getContents());
                } catch (NullPointerException e) {
                    Log.i("barcode", "error on getProductByScanner" + e);
                    //item is not saved in db yet
                }

            }
        }
    }

    /**
     * Routes a scanned or typed code: "sl" loyalty coupon, "sc" customer card, "se" with a PIN
     * employee login, then item barcode, customer barcode, employee PIN, and last the not-found
     * dialog.
     */
    public boolean barcodeCheck(String barcode, boolean showDialog) {
        try {
            // The barcode is normalized by Utils.fixBarcode before any prefix check.
            barcode = Utils.fixBarcode(barcode);

            // barcode for set loyalty off for next purchase
            if ("sl".equalsIgnoreCase(barcode.substring(0, 2))) {
                // The lowercased code goes to the coupon request.
                new setLoyaltyOffNextPurchase().execute(barcode.toString().toLowerCase());
                return true;
            }

            // barcode for open customer account
            if ("sc".equalsIgnoreCase(barcode.substring(0, 2))) {
                // Customer cards need a changeable non-return order; the check opens one when
                // needed.
                if (!CheckBeforeAddDataToCart(true)) {
                    return false;
                }

                // The full code, prefix included, is matched against the customer barcode.
                Customers customers = new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
                if (customers != null) {
                    setCustomer(customers);
                    Toast.makeText(getActivity(), customers.getFullName() + " načten.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            // barcode for employee login
            if ("se".equalsIgnoreCase(barcode.substring(0, 2))) {
                // Everything after "se" is the PIN as a number.
                int pin = Integer.valueOf(barcode.substring(2));
                Employees employee = new Select().from(Employees.class).where("pin=?", pin).executeSingle();
                if (employee != null) {
                    // Logging another employee in closes the open order first.
                    if (order != null) closeOrder(order);
                    ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                    Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            // Plain codes are looked up as item barcodes.
            Items item = null;
            item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();

            // A known item is added with amount 1.
            if (!barcode.toString().isEmpty() && item != null) {
                // A priceless item shows a warning to set a price; initProductToOrder then opens
                // the free-price panel for it.
                if (item.getPrice() == null) {
                    barcodeWarningDialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_image_text, false)
                            .positiveText(getResources().getString(R.string.Agree))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();

                    View v = barcodeWarningDialog.getCustomView();
                    TextView text = (TextView) v.findViewById(R.id.image_text_txt);
                    LinearLayout l = (LinearLayout) v.findViewById(R.id.background);
                    l.setBackgroundColor(getResources().getColor(R.color.md_amber_400));
                    text.setText(R.string.setaprice);
                    ImageView image = (ImageView) v.findViewById(R.id.image_text_img);
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_problem_white_128dp));
                    barcodeWarningDialog.show();
                }

                // Goes through initProductToOrder, so variants and weighed items get their
                // dialogs.
                initProductToOrder(item, 1.0);

            } else {
                // Unknown items are tried as customer barcodes, then as employee PINs.
                Customers customers = new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
                if (customers != null) {
                    setCustomer(customers);
                    Toast.makeText(getActivity(), customers.getFullName() + " načten.", Toast.LENGTH_SHORT).show();
                } else {
                    //if barcode don't find, try find barcode in employees
                    Employees employee = new Select().from(Employees.class).where("pin=?", barcode).executeSingle();
                    // A matching PIN logs that employee in after closing the open order.
                    if (employee != null) {
                        if (order != null) closeOrder(order);
                        ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                        Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    } else if (item == null) {
                        // Only unmatched codes reach the not-found dialog; showDialog decides
                        // inside BarcodeNotFoundDialog whether it appears.
                        barcodeNotFoundDialog.init(barcode);
                        barcodeNotFoundDialog.show(showDialog);
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            //daná barcode nemá dostatek znaku -> bezpečnostní opatření pokud by někdo stejně skenoval potraviny bez potřebné délky
        }
        // Codes shorter than the prefix throw StringIndexOutOfBoundsException and are ignored; the
        // method returns true except for a refused customer card.
        return true;
    }

    /**
     * Finishes an order: attaches the shift for statuses 1, 3 and 4, flags it for upload, saves
     * it, hands it to the activity and resets the screen.
     */
    public void closeOrder(Orders order) {
        // The shift is attached only with the shift module active.
        if (base.isActiveShiftModule()) {
            // Statuses 1, 3 and 4 receive the current shift.
            if (order.getStatus() == 1 || order.getStatus() == 3 || order.getStatus() == 4) {
                order.setShift(((MainBackofficeActivity) getActivity()).getCurrentShift());
            }
        }

        // The change time and upload flag are set before saving.
        order.setDate_of_last_changed(System.currentTimeMillis());
        // Marks the order for upload to the back office.
        order.setNeed_send_to_bo(true);
        // Saved before the activity takes it.
        order.save();

        ((MainBackofficeActivity) getActivity()).closeTransaction(order);

        // Paid statuses 1 and 3 thank the customer on the display.
        if (order.getStatus() == 1 || order.getStatus() == 3) {
            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().thanksYou(order);
                // The welcome screen returns after 8 seconds, and only if no new order was opened
                // by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The fragment's field is checked, not the closed order.
                            if (CashdeskFragment.this.order == null)
                                ((MainBackofficeActivity) CashdeskFragment.this.getActivity()).getCustomerDisplayBus().welcome();
                        } catch (NullPointerException e) {
                        }
                    }
                }, 8 * DateUtils.SECOND_IN_MILLIS);
            }
        } else if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected())
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();

        // Callers such as paymentDialog call resetData again afterwards; by then order is already
        // null.
        resetData();
    }

    /**
     * Warns that an order needs items before it can be saved; the only action closes the dialog.
     */
    private void showNotItemsInOrder() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.OrderNeedItems))
                .content(getActivity().getResources().getString(R.string.IfYouNeedOrderPressCancel))
                .canceledOnTouchOutside(false)
                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Clears the open order in the fragment and the activity and returns every control to its
     * empty state.
     */
    private void resetData() {
        // searchView must exist, so resetData runs only after the options menu was created.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        // The activity's order is cleared too, so the next openOrder creates a new one.
        if (order != null) {
            order = null;
            ((MainBackofficeActivity) getActivity()).setOrder(null);
        }

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk());

        //paybtn
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));

        // "pref_open_order_id" is set to 0 and committed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // 0 means no order is open.
        editor.putLong("pref_open_order_id", 0);
        editor.commit();
        // Cancel is disabled until another order opens.
        setStateCancelBtn(false);

        // save/cancel
        btn_save_tablet.setText(getActivity().getResources().getString(R.string.Orders));

        // The pay button shows zero with a fixed comma.
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Phones show the zero without currency symbol.
            gotopayTablet.setText("0,00");
        } else {
            gotopayTablet.setText("0,00" + " " + base.getCurrencyMode().getCurrency_symbol());
        }

        // The return header hides, since no order is open.
        returnHeaderList.setVisibility(View.GONE);
        tableadd_tablet.setSelected(false);

        // Resets customer, table and discount labels.
        refreshOrder();

        // phone cart reset
        if (getResources().getBoolean(R.bool.is_phone)) {
            resetPhoneUI();
        }

        // The list is cleared and the total recounted; getTotal returns 0 without an order.
        dataItemsInInvoice.clear();
        recountTotalPrice();

        // A NullPointerException here is only logged.
        try {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);

            // The same refresh steps as in initViewIII, run over the empty list.
            touchListener.closeVisibleBG(null);
            invoiceListAdapter.setData(dataItemsInInvoice);
            invoiceListAdapter.notifyDataSetChanged();
            touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
            touchListener.setUnClickableRows(dataItemsInInvoice.size());

        } catch (NullPointerException e) {
            Log.i("", e.toString());
        }

        //delete selected customer on tablet
        resetCustomerLayout();

        //delete selected customer cashdesk
        editor.putLong("customer_id", 0);
        // The editor from above is reused to store customer_id 0.
        editor.apply();

        // tickets
        if (base.isPref_use_checks() && base.isShowFirstATickets()) {
            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected())
                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();
            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
        }

        // With this preference the employee is logged out after every closed order.
        if (base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }
    }

    /**
     * Puts the Add customer text and icon back.
     */
    public void resetCustomerLayout() {
        customer_tablet.setText(getActivity().getResources().getString(R.string.AddCustomer));
        ((ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_person_add_black_24dp));
    }

    /**
     * Saves the order under a table, offering to merge it into an order already saved there, or
     * under a typed name when table is null.
     */
    public void setNameOfOrder(final Tables table) {
        if (table != null) {
            // Lists orders with STATUS_ORDER at this table.
            List<Orders> moreOrder = new Select().from(Orders.class).where("status=" + base.STATUS_ORDER + " AND tables=?", table.getId()).execute();
            ArrayList<Orders> ordersDb = new ArrayList<>();
            ArrayList<String> orders = new ArrayList<>();
            // The first entry is always "save as new order", so the picked index minus 1 indexes
            // ordersDb.
            orders.add(getActivity().getResources().getString(R.string.SaveAsNewOrder));
            if (moreOrder.size() > 0) {
                // Inside this loop order is the listed order; in the callback below order is the
                // fragment's field again.
                for (Orders order : moreOrder) {

                    Date date = new Date();
                    // Age of each saved order in minutes, e.g. 125000 ms gives 2.
                    long diff = date.getTime() - order.getDate_of_created();

                    // The format has one %d, so only the minutes argument is used.
                    String time = getActivity().getResources().getString(R.string.Before) + " " + String.format("%d ", TimeUnit.MILLISECONDS.toMinutes(diff), TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))) + " " + getActivity().getResources().getString(R.string.min);
                    ordersDb.add(order);
                    // Each entry shows the order total and its age.
                    orders.add(base.getTotalPriceOfOrder(order) + " | *" + time);
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(orders)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {

                                // Index 0 saves the current order as new at this table.
                                if (i == 0) {
                                    // Table, status and name are set, then closeOrder saves it.
                                    order.setTable(table);
                                    order.setStatus(base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    CashdeskFragment.this.closeOrder(order);

                                    // clear customer account
                                    resetData();
                                } else {
                                    // merge the current order's items into the selected open order
                                    Orders ord = ordersDb.get(i - 1);

                                    // Merge: every line of the current order moves to the chosen
                                    // order.
                                    new Update(ItemsInOrder.class)
                                            .set("orders = " + ord.getId())
                                            .where("orders = ?", order.getId())
                                            .execute();

                                    // The emptied current order is deleted.
                                    order.delete();
                                    // The chosen order becomes the fragment's order so closeOrder
                                    // saves it under the table name.
                                    order = ord;
                                    order.setStatus(base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    CashdeskFragment.this.closeOrder(order);

                                    // clear customer account
                                    resetData();
                                }

                            }
                        })
                        .show();
            } else {
                // No order saved at this table yet: the current one is saved under it.
                order.setTable(table);
                order.setStatus(base.STATUS_ORDER);
                order.setName(table.getName());
                closeOrder(order);

                // clear customer account
                resetData();
            }
        } else {

            // rightNow and strDate are computed and not used further.
            Calendar rightNow = Calendar.getInstance();
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String strDate = sdf.format(date).toString();

            // Without a table the user types a name; the current name prefills the input.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.NameOfOrder)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(order.getName(), "", new MaterialDialog.InputCallback() {

                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // An empty input keeps the current name.
                            if (String.valueOf(input.toString()).isEmpty()) {
                                order.setTable(null);
                            } else {
                                order.setName(input.toString());
                                order.setTable(null);
                            }
                            // Either way the order is saved as STATUS_ORDER without a table.
                            order.setStatus(base.STATUS_ORDER);
                            CashdeskFragment.this.closeOrder(order);

                            // clear customer account
                            resetData();
                        }
                    }).show();
        }
    }


    /**
     * Redraws the homepage after the product order changed and forgets the dragged button.
     */
    @Override
    public void ReorderItem() {
        fillItemsBox(null);
        setNewData();
        this.dropButton = null;
    }

    /**
     * Called by base when an order is finished; the current order is cleared if it is the one
     * finished.
     */
    @Override
    public void FinishOrder(Object model) {
        // Non-order models only reach the EET update below.
        if (Orders.class.equals(model.getClass())) {
            Orders o = (Orders) model;

            // Removes the status notification keyed by the order id.
            try {
                ((MyApplication) getActivity().getApplication()).cancelStatus(o.getId().intValue());
            } catch (ClassCastException | NullPointerException e) {
            }
            // Compares object identity, so a reloaded copy of the same order does not reset the
            // screen.
            if (o == this.order) {
                this.order = null;
                ((MainBackofficeActivity) getActivity()).setOrder(null);
                resetData();
            }
            // Dismisses the progress dialog.
            pDialog.dismiss();
        }

        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
    }


    /**
     * Called by base after a transaction was sent; orders with status 99 are deleted afterwards.
     */
    @Override
    public void FinishTransaction(Object model) {
        if (Orders.class.equals(model.getClass())) {
            Orders order = (Orders) model;
            ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
            // Status 99 orders are removed locally once sent.
            if (order.getStatus() == 99) {
                order.delete();
            }
        } else if (Deposit.class.equals(model.getClass())) {
        }
    }

    /**
     * Called after EET sending; the order is closed either way.
     */
    @Override
    public void FinishEET(Orders order) {
        pDialog.dismiss();
        closeOrder((order == this.order) ? this.order : order);
    }

    /**
     * Shows a message from base in a dialog; when the dialog cannot be built the activity shows a
     * snackbar instead.
     */
    @Override
    public void SendMessage(String message) {
        try {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_image_text, false)
                    .positiveText(getResources().getString(R.string.Agree))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .build();

            // Set dialog features
            View customDialog = dialog.getCustomView();
            TextView txt = (TextView) customDialog.findViewById(R.id.image_text_txt);
            txt.setText(message);
            ImageView img = (ImageView) customDialog.findViewById(R.id.image_text_img);
            img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_cloud_off_white_128dp));

            dialog.show();
        } catch (RuntimeException e) {
            ((MainBackofficeActivity) getActivity()).showSnackBar(message);
        }
    }

    /**
     * Orders updated by base are closed like finished ones.
     */
    @Override
    public void UpdateOrder(Orders order) {
        closeOrder(order);
    }

    /**
     * Called after printing. Kitchen and bar prints warn when no printer of that kind is active,
     * printer queue counts are reset, and the order is closed.
     */
    @Override
    public void OrderPrinted(final Orders order, int printerClip, String printerName) {

        // Clips 1 and 4 confirm the print with a toast; 2 and 6 check for kitchen and bar
        // printers.
        switch (printerClip) {
            case 1:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            // Kitchen printers are active printers with clip_to 2.
            case 2: // kitchen printer

                // The warning shows only when no active kitchen printer exists.
                if (new Select()
                        .from(Printers.class)
                        .where("active AND clip_to=?", 2)
                        .executeSingle() == null) {
                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInKitchenNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    // Setting a printer replaces this screen with
                                    // HardwareFragment.
                                    hardwareFragment = new HardwareFragment();
                                    if (hardwareFragment != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.frame_container, hardwareFragment).commit();
                                    } else {
                                        // error in creating fragment
                                        Log.i("MainActivity", "Error in creating fragment");
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            case 3:
                break;
            case 4:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                break;
            // Bar printers are active printers with clip_to 3.
            case 6: // bar printer

                // The warning shows only when no active bar printer exists.
                if (new Select()
                        .from(Printers.class)
                        .where("active AND clip_to=?", 3)
                        .executeSingle() == null) {
                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.PrinterInBarNotSet))
                            .canceledOnTouchOutside(false)
                            .positiveText(getActivity().getResources().getString(R.string.SetAPrinter))
                            .negativeText(getActivity().getResources().getString(R.string.ContinueWithoutPrint))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    hardwareFragment = new HardwareFragment();
                                    if (hardwareFragment != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.frame_container, hardwareFragment).commit();
                                    } else {
                                        // error in creating fragment
                                        Log.i("MainActivity", "Error in creating fragment");
                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
        }
        // Clips 1 to 3 clear the queue of lines for printer 1, and clips 4 to 6 those for printer
        // 2.
        switch (printerClip) {
            case 1:
            case 2:
            case 3:
                // Queued counts drop to 0 so the same lines are not printed twice.
                new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0)
                        .where("printer = 1 AND orders = ?", order.getId())
                        .execute();
                break;
            case 4:
            case 5:
            case 6:
                // Same reset for printer 2 lines.
                new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0)
                        .where("printer = 2 AND orders = ?", order.getId())
                        .execute();
                break;
        }
        // The order is closed after every print callback.
        closeOrder(order);
    }

    /**
     * Opens the currency picker over every exchange rate; the TextView parameter is not read.
     */
    private void setCurrency(TextView Till) {
        List<ExchangeRates> rates = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
        // The current and base currencies are passed so the picker can show them.
        new CurrencyPickerDialog(getActivity(), rates, base.getCurrencyMode(), base.getBasedCurrency(), new CurrencyPickerDialog.OnCurrencySelected() {
            @Override
            public void onCurrencySelected(ExchangeRates exchangeRate) {
                base.setCurrencyMode(exchangeRate);
                // Rebuilding the menu updates the currency entry title.
                getActivity().invalidateOptionsMenu();
            }
        }).show();
    }

    public void responseFromCardReader(Uri uri) {
        uri.getScheme();
    }

    /**
     * Amount dialog result: the model is the item and is added with the chosen amount.
     */
    @Override
    public void itemAmountDialogAddItem(Model model, double amount) {
        // The model is cast to Items, so the dialog must return an item.
        Items item = (Items) model;
        addVariantToOrder(item, amount, null, null, true);
    }


    /**
     * Sends a loyalty coupon code to the server and attaches the accepted coupon to the open
     * order. Results: -2 no order, -1 connection or JSON error, 0 rejected, 1 accepted.
     */
    class setLoyaltyOffNextPurchase extends AsyncTask<String, String, Integer> {

        /**
         * A status notification with id 13 shows while the request runs and is cancelled in
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            ((MyApplication) getActivity().getApplicationContext()).showNotificationIcon(13,
                    R.drawable.ic_cloud_queue_white_24dp, "Kontrola věrnostního programu", "");
            super.onPreExecute();
        }

        /**
         * Runs off the main thread, but reads the order field directly.
         */
        protected Integer doInBackground(String... s) {

            double amount = 0;

            // Without an open order nothing is sent.
            if (order == null) {
                return -2;
            }

            // The code is sent as the barcode parameter of a POST to the coupon endpoint under
            // ServiceGenerator.getBaseUrl().
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("barcode", String.valueOf(s[0])));
            // A null reply counts as a connection error.
            JSONObject rJObj = jParser.makeHttpRequest(ServiceGenerator.getBaseUrl() + "android/json/33/getCouponLoyaltyOffNextPurchase/", "POST", params);
            if (rJObj != null) {
                try {
                    // success 1 accepts the coupon; any other value means it was already used.
                    if (rJObj.getInt("success") == 1) {
                        try {
                            amount = rJObj.getDouble("amount");
                        } catch (NumberFormatException e) {
                            amount = 0;
                            Log.i("coupon", e.toString());
                        }
                        // The coupon is saved with amount, name and cloud id and linked to the
                        // order, so getCouponsAmount includes it.
                        Coupons coupon = new Coupons();
                        coupon.setOrder(order);
                        coupon.setAmount(amount);
                        coupon.setName(rJObj.getString("name"));
                        coupon.setCloudId(rJObj.getLong("id"));
                        coupon.save();
                        Log.i("coupon", "return 1");
                        return 1;
                    } else {
                        Log.i("coupon", "return 0");
                        return 0;
                    }
                } catch (JSONException e) {
                    // A malformed reply counts as a connection error.
                    Log.i("coupon", "return -1");
                    return -1;
                }
            } else {
                // No reply at all gives the same -1.
                Log.i("coupon", "return ultra -1");
                return -1;
            }
        }

        /**
         * Runs on the main thread: shows the outcome and redraws the invoice when a coupon was
         * added.
         */
        protected void onPostExecute(Integer result) {
            pDialog.dismiss();

            // Each code maps to one toast.
            switch (result.intValue()) {
                case -2:
                    Toast.makeText(getActivity(), "Vložte položky do objednávky a zkuste znovu.", Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(getActivity(), "Chyba spojení se serverem, zkontrolujte internetové připojení", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(getActivity(), "Kupon již byl použit", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Kupon přijat", Toast.LENGTH_SHORT).show();
                    // The redraw recounts the total with the new coupon.
                    initViewIII();
                    break;
            }
            ((MyApplication) getActivity().getApplicationContext()).cancelNotificationIcon(13);

        }
    }

    /**
     * Returning false leaves every key event unhandled by this fragment.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void CancalInvoice(boolean finish) {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void TransactionNotSend(Object model, String messages) {

    }

    @Override
    public void UpdateCustomer(Customers c) {

    }
}
