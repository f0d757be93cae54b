/*
 * Shows the variants of one master product in a list and hands the tapped variant to a listener.
 * The constructor runs init, which builds the dialog and finds its ListView, and then loadData,
 * which queries every item whose master_item is the master's id and binds the rows to an adapter.
 * A row tap comes back through OnItemClicked, which reloads that item by id, passes it on with
 * quantity 1 and closes the dialog. setOnEventListner must be called before the user can tap a
 * row.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.ListViewAdapterItem;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ListViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * For showing dialog with master variants
 */
public class MasterVariantDialog extends CustomDialog
    implements ListViewAdapterItem.AdapterInterface {

    /**
     * Static, so every instance of this dialog shares one list; loadData clears it before
     * refilling, so only the latest load's rows are held.
     */
    static ArrayList<ListViewItem> items = new ArrayList<ListViewItem>();

    protected ListView listView;
    protected MasterVariantDialogInterface onEventListner;
    protected Items masterVariant;


    /**
     * For showing dialog with master variants
     *
     * @param ctx     context
     * @param item    master item
     */
    public MasterVariantDialog(Context ctx, Items item) {
        super(ctx);

        masterVariant = item;

        // init must run first because loadData sets the adapter on the listView that init looks
        // up.
        init();
        loadData();

    }

    /**
     * Load master variants
     */
    protected void loadData() {
        items.clear();
        List<Items> list = new Select()
                .from(Items.class)
                .where("master_item = ?", masterVariant.getId())
                .orderBy("name ASC")
                .execute();
        // Rows arrive sorted by name, and each label appends the item id and SKU only when they
        // are non-empty, e.g. name "Tea", item id "T1", empty SKU gives "Tea | T1".
        for (cz.welrario.pos.models.Items item : list) {
            String name = item.getName();
            if (item.getItemId() != null && !item.getItemId().isEmpty()) {
                name += " | " + item.getItemId();
            }

            if (item.getSku() != null && !item.getSku().isEmpty()) {
                name += " | " + item.getSku();
            }
            // The row keeps the database id so a click can find the full item again.
            items.add(new ListViewItem(name, item.getPrice(), item.getId()));
        }

        //set data to listview
        ListViewAdapterItem adapter = new ListViewAdapterItem(context, R.layout.listview_item_line, items);
        adapter.setOnItemClickListner(this);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    @Override
    public void OnItemClicked(Long id) {
        // Only the id comes back from the adapter, so the full item is read again from the
        // database.
        Items item = new Select()
                .from(Items.class)
                .where("id = ?", id)
                .executeSingle();

        // A variant picked here is always added with a quantity of 1.
        onEventListner.initProductToOrder(item, 1D);
        dialog.dismiss();
    }

    public void setOnEventListner(MasterVariantDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_listview, false);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        // With auto dismiss off, the buttons do not close the dialog by themselves, so the Back
        // callback below dismisses it explicitly.
        materialDialog.autoDismiss(false);
        MaterialDialog mDialog =  materialDialog.build();

        listView = (ListView) mDialog.findViewById(R.id.dialog_listview);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //BUTTONS
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

    }

    public interface MasterVariantDialogInterface {
        void initProductToOrder(Items item, double quantity);
    }
}
