/*
 * Shows one product record in a form and lets the user edit and save it, or delete it once the
 * server confirms. The id of the selected record comes from the default shared preferences
 * ("item_id"). If no stored row matches, a blank item prefilled with the stored "barcode" opens
 * straight in edit mode. initDetail binds the views and fills the tax and unit spinners, and
 * initUI enables or locks them from the shared editable flag, which editItem and saveItem flip
 * before calling initUI again. The fragment registers itself as the Base listener, used when
 * saving and deleting.
 */
package cz.welrario.pos;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;

import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.LockScrener;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Detail and edit screen for a single Items row, used either full-screen on phones or in a second
 * pane.
 */
public class ItemDetailFragment extends Fragment implements Base.BaseInterface {

    /**
     * Record being shown. After onCreateView it is either the stored row or a new, unsaved
     * instance, so later methods read it without a null check.
     */
    protected Items item;

    /**
     * Id read from preferences with a default of 0; when no row has this id a new item is built
     * instead.
     */
    protected long item_id = 0;

    protected TextView itemId;
    protected TextView barcode;
    protected TextView name;
    protected TextView price;
    protected TextView size;
    protected TextView cancelReason;
    protected CheckBox weigh;
    protected MaterialSpinner unit;
    protected MaterialSpinner taxrate;
    /**
     * Tax names in spinner order. The code treats spinner position 0 as "nothing chosen", so
     * position p maps to taxesString[p - 1]; unitsString uses the same offset.
     */
    protected String[] taxesString;
    protected String[] unitsString;
    protected Menu menu;
    protected View rootView = null;
    protected Toolbar toolbar;
    /**
     * When true, the form fields are enabled and only the save button shows; when false, fields
     * are locked and the action menu shows.
     */
    protected boolean editable = false;

    protected ItemDialog.ItemDialogInterface onEventListner;

    FloatingActionMenu item_detail_menu;
    FloatingActionButton item_detail_save, item_detail_print, item_detail_delete, item_detail_edit;

    protected LockScrener lockScrener;
    protected LoadingDialog pDialog;
    protected Base base;

    public ItemDetailFragment() {
    }

    /**
     * Every options item is reported as handled by returning true, without any action taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return true;
    }

    /**
     * Clears any inherited entries and keeps the menu reference on the fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView because initDetail finds all form views through
        // it, so initDetail must run after this line.
        rootView = inflater.inflate(R.layout.item_detail_fragment, container, false);

        pDialog = new LoadingDialog(getActivity());

        // Base gets this fragment as its callback target; saveItem uses it to send the item and
        // itemDelete to reach the server.
        base = new Base(getActivity(), "ItemsFragment");
        base.setOnExecuteListner(this);

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        item_id = appPrefs.getLong("item_id", 0);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // ActiveAndroid lookup by primary key; executeSingle yields null when nothing matches,
        // which leads to the new-item branch below.
        item = new Select().from(Items.class).where("id = ?", item_id).executeSingle();

        if (item != null) {
            toolbar.setTitle(item.getName());
        } else {
            item = new Items();
            item.setBarcode(appPrefs.getString("barcode", ""));
            editable = true;
        }


        item_detail_print = (FloatingActionButton) rootView.findViewById(R.id.item_detail_print);
        item_detail_delete = (FloatingActionButton) rootView.findViewById(R.id.item_detail_delete);
        item_detail_edit = (FloatingActionButton) rootView.findViewById(R.id.item_detail_edit);
        item_detail_save = (FloatingActionButton) rootView.findViewById(R.id.item_detail_save);
        item_detail_menu = (FloatingActionMenu) rootView.findViewById(R.id.item_detail_menu);

        // The print button stays hidden unless both the manufacturer and the model strings match
        // exactly (the comparison is case-sensitive).
        item_detail_print.setVisibility(View.GONE);

        if(Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("V2PRO")) {
            item_detail_print.setVisibility(View.VISIBLE);
        }


        item_detail_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveItem();
            }
        });
        item_detail_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printLabel();
            }
        });
        item_detail_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemDelete();
            }
        });
        item_detail_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editItem();
            }
        });

        // Runs after item, toolbar and rootView are set, since initDetail reads all three.
        initDetail();

        // On phone layouts the drawer indicator is replaced by an up arrow; onDestroyView reverses
        // both changes.
        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            MainBackofficeActivity ma = (MainBackofficeActivity) getActivity();
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return rootView;
    }

    private void printLabel() {

    }

    /**
     * Allowed when no employee is logged in, when the group is 1, or when the employee has the
     * admin, warehouse or manager flag; anyone else gets a toast. Checks run in order: name, tax,
     * price, size. The first failure marks its field and returns without saving. Name, barcode and
     * SKU are already copied onto item before the price and size are parsed, so a parse error
     * leaves those in-memory changes unsaved.
     */
    private void saveItem(){
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1 ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isAdmin() ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_warehouse() ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_manager()) {
            if (name.getText().length() == 0) {
                name.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
                return;
            }

            if (taxrate.getSelectedItemPosition() == 0) {
                taxrate.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
                return;
            }

            item.setName(name.getText().toString());
            item.setBarcode(barcode.getText().toString());
            item.setSku(itemId.getText().toString());
            try {
                // An empty field stores null. A comma is turned into a dot, so "12,50" becomes
                // 12.5, while text such as "abc" throws and flags the price field.
                item.setPrice((price.getText() == null || price.getText().length() == 0) ? null : Double.parseDouble(price.getText().toString().replace(',', '.')));
            } catch (NumberFormatException e) {
                price.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
                return;
            }
            // The tax is looked up again by the chosen name; spinner position 2 reads
            // taxesString[1].
            item.setTax(new Select().from(Taxes.class).where("name =?", taxesString[taxrate.getSelectedItemPosition() - 1]).executeSingle());
            try {
                item.setSize((size.getText() == null || size.getText().length() == 0) ? null : Double.parseDouble(size.getText().toString().replace(',', '.')));
            } catch (NumberFormatException e) {
                size.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
                return;
            }
            // The unit is stored as its displayed string: position 0 gives null, position 5 gives
            // unitsString[4].
            item.setUnit((unit.getSelectedItemPosition() == 0) ? null : unitsString[unit.getSelectedItemPosition() - 1]);
            item.setWeigh(weigh.isChecked());
            // The row is flagged for sync and saved locally first, then handed to Base to send to
            // the back office; in the code shown, the local save does not depend on the send.
            item.setNeedSync();
            item.save();
            base.itemSendToBo(item);

            // After a successful save the title shows the new name and the form returns to
            // read-only mode.
            toolbar.setTitle(item.getName());
            editable = false;
            initUI();
        } else
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OnlyBackofficeWorkerMayThisAction), Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same permission rule as saveItem. After the user confirms, the server is asked to
     * delete the item by its cloud id, and the local row is removed only if the reply has err
     * equal to 0.
     */
    private void itemDelete(){
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1 ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isAdmin() ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_warehouse() ||((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_manager()) {
            new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .positiveText(getResources().getString(R.string.Yes))
                    .content(getResources().getString(R.string.ConfirmAction))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The request carries the auth token and device id from Base and runs
                            // asynchronously; the callbacks below handle the reply.
                            base.getInterfaceService().deleteItem(base.getAuthToken(), base.getDeviceId_2(), item.getCloud_id()).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    JsonObject json = response.body();

                                    // A null body is reported as the cash desk being offline; a
                                    // non-zero err shows the server's "msg" text instead.
                                    if (json != null && json.get("err").getAsInt() == 0) {

                                        try {
                                            // After the local delete, "item_id" is reset to 0 and
                                            // this fragment is replaced by a new one. Because no
                                            // row has id 0, the new one opens as a blank new-item
                                            // form. Phones replace frame_container under the
                                            // back-stack name "ItemFragment"; other layouts
                                            // replace second_pane with an unnamed entry.
                                            item.delete();
                                            if (getResources().getBoolean(R.bool.is_phone)) {
                                                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                SharedPreferences.Editor editor = appPrefs.edit();
                                                editor.putLong("item_id", 0);
                                                editor.commit();

                                                ItemDetailFragment fragment = new ItemDetailFragment();
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.replace(R.id.frame_container, fragment);
                                                ft.addToBackStack("ItemFragment");
                                                ft.commit();
                                            } else {
                                                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                SharedPreferences.Editor editor = appPrefs.edit();
                                                editor.putLong("item_id", 0);
                                                editor.commit();

                                                ItemDetailFragment fragment = new ItemDetailFragment();

                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.replace(R.id.second_pane, fragment);
                                                ft.addToBackStack(null);
                                                ft.commit();
                                            }
                                        } catch (Exception ignore) {
                                        }

                                    } else
                                        Toast.makeText(getActivity(), json == null ? getResources().getString(R.string.CashdeskIsOffline) : json.get("msg").getAsString(), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    // Network or conversion failure is shown with the same offline
                                    // message as an empty body.
                                    Toast.makeText(getActivity(), getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                                    call.cancel();
                                }
                            });
                        }
                    })
                    .build().show();
        } else
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OnlyBackofficeWorkerMayThisAction), Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the floating menu without animation, then unlocks the form.
     */
    private void editItem(){
        item_detail_menu.close(false);
        editable = true;
        initUI();
    }

    /**
     * Applies the editable flag to every input. Exactly one of the action menu and the save button
     * is visible afterwards.
     */
    protected void initUI(){
        name.setEnabled(editable);
        itemId.setEnabled(editable);
        barcode.setEnabled(editable);
        price.setEnabled(editable);
        size.setEnabled(editable);
        weigh.setEnabled(editable);
        unit.setEnabled(editable);
        taxrate.setEnabled(editable);

        if(editable){
            item_detail_menu.setVisibility(View.GONE);
            item_detail_save.setVisibility(View.VISIBLE);
        }else{
            item_detail_menu.setVisibility(View.VISIBLE);
            item_detail_save.setVisibility(View.GONE);
        }

    }

    /**
     * Repeats the phone toolbar setup from onCreateView once the hosting activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            MainBackofficeActivity ma = (MainBackofficeActivity) getActivity();
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the spinner contents, binds the form views, preselects the item's tax and unit, and
     * copies the item's values into the fields.
     */
    public void initDetail() {
        // Only taxes marked as used are offered, sorted by rate in ascending order.
        List<Taxes> taxesObj = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        taxesString = new String[taxesObj.size()];
        int i = 0;
        for (Taxes tax : taxesObj) {
            taxesString[i] = tax.getName();
            i++;
        }

        // Unit names come from string resources. A stored unit is matched by plain string equality
        // against these, so a unit saved as a different string leaves the spinner at position 0.
        unitsString = new String[]{
                getActivity().getResources().getString(R.string.Kilogram),
                getActivity().getResources().getString(R.string.Litr),
                getActivity().getResources().getString(R.string.Mililitr),
                getActivity().getResources().getString(R.string.Gram),
                getActivity().getResources().getString(R.string.Kus),
        };

        name = (EditText) rootView.findViewById(R.id.item_dialog___name);
        itemId = (TextView) rootView.findViewById(R.id.item_dialog___item_id);
        barcode = (TextView) rootView.findViewById(R.id.item_dialog___barcode);
        price = (TextView) rootView.findViewById(R.id.item_dialog___price);
        taxrate = (MaterialSpinner) rootView.findViewById(R.id.item_dialog___taxrate);
        size = (TextView) rootView.findViewById(R.id.item_dialog___size);
        unit = (MaterialSpinner) rootView.findViewById(R.id.item_dialog___unit);
        weigh = (CheckBox) rootView.findViewById(R.id.item_dialog___weigh);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, taxesString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxrate.setAdapter(adapter);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, unitsString);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adapter1);

        // A null name marks a new item: only the title changes and the spinners keep their default
        // selection.
        if (item.getName() == null) {
            toolbar.setTitle(R.string.CreateNewItem);
        } else {
            taxrate.setSelection(0);
            unit.setSelection(0);
            // Counting starts at 1 to skip the "nothing chosen" position; a match with
            // taxesString[0] selects position 1, and with no match the selection stays at 0.
            i = 1;
            for (String rate : taxesString) {
                if (rate.equals(item.getTax().getName()))
                    taxrate.setSelection(i);
                i++;
            }

            i = 1;
            for (String unitDetail : unitsString) {
                Log.e("tset", unitDetail + "-" + item.getUnit());
                if (unitDetail.equals(item.getUnit()))
                    unit.setSelection(i);

                i++;
            }
        }

        // Null price or size is shown as an empty field rather than "null".
        name.setText(item.getName());
        itemId.setText(item.getSku());
        barcode.setText(item.getBarcode());
        price.setText((item.getPrice() != null) ? String.valueOf(item.getPrice()) : "");
        size.setText((item.getSize() != null) ? String.valueOf(item.getSize()) : "");
        weigh.setChecked(item.isWeigh());


        // Locks or unlocks the freshly filled form according to editable.
        initUI();
    }

    /**
     * Base.BaseInterface callbacks that this screen does not need are left empty; SendMessage is
     * the only one that reacts.
     */
    @Override
    public void FinishOrder(Object tabeNumber) {
    }

    @Override
    public void OrderPrinted(Orders order, int user_id, String date_created_str) {

    }

    @Override
    public void FinishTransaction(Object message) {

    }

    @Override
    public void FinishEET(Orders order) {
    }

    /**
     * Shows the text passed by Base as a short toast.
     */
    @Override
    public void SendMessage(String jsonObject) {
        Toast.makeText(getActivity(), jsonObject, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void TransactionNotSend(Object order, String err_msg) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void CancalInvoice(boolean receipt) {

    }

    /**
     * On phones, hides the up arrow, brings the drawer indicator back and resets the toolbar
     * background to the primary color.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getResources().getBoolean(R.bool.is_phone)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            MainBackofficeActivity ma = (MainBackofficeActivity) getActivity();
            MainBackofficeActivity.getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            toolbar.setBackground(getResources().getDrawable(R.color.primary));
        }
    }
}
