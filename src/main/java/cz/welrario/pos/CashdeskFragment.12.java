package cz.welrario.pos;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    static JSONParser jParser = new JSONParser();
    private Orders order;
    private Buttons dropButton;

    private HardwareFragment hardwareFragment;

    private LoadingDialog pDialog;


    @Override
    public void ReorderItem() {
        fillItemsBox(null);
        setNewData();
        // Cleared after both refreshes, so the previous dropButton is no longer held once the item
        // list is rebuilt.
        this.dropButton = null;
    }

    @Override
    public void FinishOrder(Object model) {
        // Exact class match, so a subclass of Orders is not handled here.
        if (Orders.class.equals(model.getClass())) {
            Orders o = (Orders) model;

            // If there is no activity, the application is not MyApplication, or the order has no
            // id, the cancel is skipped and the rest of the method still runs.
            try {
                ((MyApplication) getActivity().getApplication()).cancelStatus(o.getId().intValue());
            } catch (ClassCastException | NullPointerException e) {
            }
            // Reference comparison: only the order currently held here clears the fragment and
            // activity state. Finishing any other order leaves the current one in place.
            if (o == this.order) {
                this.order = null;
                ((MainBackofficeActivity) getActivity()).setOrder(null);
                resetData();
            }
            // Runs only for Orders models; other models leave pDialog as it is.
            pDialog.dismiss();
        }

        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
    }


    @Override
    public void FinishTransaction(Object model) {
        if (Orders.class.equals(model.getClass())) {
            Orders order = (Orders) model;
            ((MyApplication) getActivity().getApplicationContext()).cancelStatus(order.getId().intValue());
            // Only orders with status 99 are deleted once their transaction finishes; all others
            // stay in the database.
            if (order.getStatus() == 99) {
                order.delete();
            }
        } else if (Deposit.class.equals(model.getClass())) {
        }
    }

    @Override
    public void FinishEET(Orders order) {
        pDialog.dismiss();
        closeOrder((order == this.order) ? this.order : order);
    }

    @Override
    public void SendMessage(String message) {
        // A RuntimeException from building or showing the dialog, such as from a missing view or a
        // detached fragment, falls back to a snackbar with the same message.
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

    @Override
    public void UpdateOrder(Orders order) {
        closeOrder(order);
    }

    @Override
    public void OrderPrinted(final Orders order, int printerClip, String printerName) {

        // First pass gives feedback only. 1 and 4 show a toast, 2 and 6 may show a dialog, and 3
        // and 5 show nothing.
        switch (printerClip) {
            case 1:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OrderPrinted), Toast.LENGTH_SHORT).show();
                break;
            case 2: // kitchen printer

                // The dialog appears only when no active printer has clip_to 2. When one exists,
                // nothing is shown and only the flag reset below runs.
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
            case 6: // bar printer

                // Same check as the kitchen case, but for clip_to 3.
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
        // Second pass over the same code. 1 to 3 reset shippingToPrinter on this order's rows with
        // printer = 1, and 4 to 6 on rows with printer = 2. Any other code resets no rows, but the
        // order is still closed below.
        switch (printerClip) {
            case 1:
            case 2:
            case 3:
                new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0)
                        .where("printer = 1 AND orders = ?", order.getId())
                        .execute();
                break;
            case 4:
            case 5:
            case 6:
                new Update(ItemsInOrder.class)
                        .set("shippingToPrinter =?", 0)
                        .where("printer = 2 AND orders = ?", order.getId())
                        .execute();
                break;
        }
        closeOrder(order);
    }

    private void setCurrency(TextView Till) {
    }

    public void responseFromCardReader(Uri uri) {
        uri.getScheme();
    }

    @Override
    public void itemAmountDialogAddItem(Model model, double amount) {
        // Assumes the model is Items; any other Model type throws ClassCastException.
        Items item = (Items) model;
        addVariantToOrder(item, amount, null, null, true);
    }


    /**
     * Sends the barcode and, on success, stores a Coupons row tied to the current order. Results:
     * -2 means no open order, -1 means no response or missing JSON fields, 0 means success was not
     * 1, and 1 means the coupon was saved.
     */
    class setLoyaltyOffNextPurchase extends AsyncTask<String, String, Integer> {

        /**
         * Notification id 13 is shown here and cancelled with the same id in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            ((MyApplication) getActivity().getApplicationContext()).showNotificationIcon(13,
                    R.drawable.ic_cloud_queue_white_24dp, "Kontrola věrnostního programu", "");
            super.onPreExecute();
        }

        protected Integer doInBackground(String... s) {

            double amount = 0;

            // order is read here on the background thread and again when the coupon is attached
            // below.
            if (order == null) {
                return -2;
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Needs at least one argument; running the task with none throws before any request is
            // made.
            params.add(new BasicNameValuePair("barcode", String.valueOf(s[0])));
            JSONObject rJObj = jParser.makeHttpRequest("https://backoffice.example/android/json/33/getCouponLoyaltyOffNextPurchase/", "POST", params);
            if (rJObj != null) {
                try {
                    if (rJObj.getInt("success") == 1) {
                        try {
                            // getDouble throws JSONException when "amount" is absent, so a missing
                            // amount gives -1 rather than 0.
                            amount = rJObj.getDouble("amount");
                        } catch (NumberFormatException e) {
                            amount = 0;
                            Log.i("coupon", e.toString());
                        }
                        Coupons coupon = new Coupons();
                        coupon.setOrder(order);
                        coupon.setAmount(amount);
                        // A missing name or id throws before save(), so the coupon object is
                        // dropped and nothing is stored.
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
                    Log.i("coupon", "return -1");
                    return -1;
                }
            } else {
                Log.i("coupon", "return ultra -1");
                return -1;
            }
        }

        protected void onPostExecute(Integer result) {
            // Dismissed for every result code, including failures.
            pDialog.dismiss();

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
                    // The view is refreshed only after a coupon was saved.
                    initViewIII();
                    break;
            }
            ((MyApplication) getActivity().getApplicationContext()).cancelNotificationIcon(13);

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false for every key, so no key event is ever consumed by this fragment.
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
