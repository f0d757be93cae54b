/*
 * Lists the active modifier groups of the product behind one order line, each shown with the
 * modifiers already attached to that line, and decides whether the user may continue. Tapping a
 * group opens a ModifierItemsDialog for it, with this dialog as its listener, so each change made
 * there calls loadData again. loadData refreshes the groups and then the Continue button's state.
 * Continue is refused while any group's model reports itself invalid, and Back deletes the order
 * line itself. Both buttons then ask the listener to redraw through initViewIII.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.modifiers.groups.adapter.ModifierGroupAdapter;
import cz.welrario.pos.modifiers.groups.model.ModifierGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * for choosing modifier groups of an item in order, each group shows
 * the modifiers already used for that item
 */
public class ModifierDialog extends CustomDialog
        implements ModifierGroupAdapter.AdapterInterface, ModifierItemsDialog.ModifierItemDialogInterface {

    /**
     * Static and shared by all instances; loadData clears it each time before adding the groups
     * again.
     */
    static ArrayList<ModifierGroupModel> items = new ArrayList<>();

    protected ModifierDialogInterface onEventListner;
    /**
     * Holds the built dialog so the positive button can be found later when its enabled state is
     * updated.
     */
    protected MaterialDialog dialog;
    protected ItemsInOrder item;

    protected ListView listView;

    /**
     * for choosing modifier groups of an item in order
     *
     * @param ctx           context
     * @param itemInOrder   item in order
     */
    public ModifierDialog(Context ctx, ItemsInOrder itemInOrder) {
        super(ctx);

        item = itemInOrder;

        init();
        loadData();
    }

    public void setOnEventListner(ModifierDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Load modifier groups
     */
    public void loadData() {
        items.clear();
        // Only active groups of this line's product are loaded, in ordinal order, and that order
        // is the order of the rows.
        List<ModifierGroup> list = new Select()
                .from(ModifierGroup.class)
                .where("item = ?", item.getItem().getId())
                .where("active = ?", 1)
                .orderBy("ordinal_number ASC")
                .execute();
        for (cz.welrario.pos.models.ModifierGroup modifierGroup : list) {
            // Joins modifiers to their link rows, keeping only active modifiers of this group that
            // are linked to this order line; an empty result means nothing chosen yet.
            List<Modifier> modifiers = new Select()
                    .from(Modifier.class)
                    .as("m")
                    .join(ModifierItemOrder.class)
                    .as("mio")
                    .on("mio.modifier=m.id")
                    .where("mio.item_order = ?", item.getId())
                    .where("m.active = ?", 1)
                    .where("m.modifier_group = ?", modifierGroup.getId())
                    .execute();

            items.add(new ModifierGroupModel(modifierGroup, modifiers));
        }
        //add data to listview
        ModifierGroupAdapter adapter = new ModifierGroupAdapter(context, R.layout.listview_modifiers_groups, items);
        adapter.setOnItemClickListner(this);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        // Runs after every reload, including reloads triggered from the modifier dialog, so the
        // button follows the current selections.
        updatePositiveButtonState();
    }

    /**
     * Check if all modifier groups have valid selections
     *
     * @return true if all groups are valid, false otherwise
     */
    private boolean areAllGroupsValid() {
        // With no groups loaded the loop never runs and the result is true, so Continue is
        // enabled.
        for (ModifierGroupModel model : items) {
            if (!model.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the first validation error message
     *
     * @return the error message or null if all valid
     */
    private String getFirstValidationError() {
        // An invalid group whose model gives no message is skipped, so this can return null even
        // while some group is invalid, and then no toast is shown.
        for (ModifierGroupModel model : items) {
            if (!model.isValid()) {
                String msg = model.getValidationMessage();
                if (msg != null) {
                    return model.getGroup().getName() + ": " + msg;
                }
            }
        }
        return null;
    }

    /**
     * Update the positive (Continue) button enabled state based on validation
     */
    private void updatePositiveButtonState() {
        if (dialog != null) {
            android.view.View positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
            if (positiveButton != null) {
                boolean allValid = areAllGroupsValid();
                positiveButton.setEnabled(allValid);
                // Besides disabling, the button is drawn at half opacity so the blocked state is
                // visible.
                positiveButton.setAlpha(allValid ? 1.0f : 0.5f);
            }
        }
    }

    @Override
    public void addModifierToOrder(Items subItem, double price, ItemsInOrder subItemInOrder) {
        // Forwards to this dialog's listener with no dependent line and the last flag set to
        // false.
        onEventListner.addVariantToOrder(subItem, price, subItemInOrder, null, false);
    }

    @Override
    public void OnItemClicked(Long id) {
        //get modifier
        ModifierGroup modifierGroup = new Select()
                .from(ModifierGroup.class)
                .where("id = ?", id)
                .executeSingle();

        // The sub-dialog receives this dialog as its listener, so its selections call back into
        // loadData here.
        ModifierItemsDialog dialog = new ModifierItemsDialog(context, modifierGroup, item);
        dialog.setTitle(modifierGroup.getName());
        dialog.setOnEventListner(this);
        dialog.show();
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_listview, false);
        materialDialog.backgroundColor(context.getResources().getColor(R.color.gray));
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        materialDialog.positiveText(context.getResources().getString(R.string.Continue));
        materialDialog.autoDismiss(false);
        dialog = materialDialog.build();

        listView = (ListView) dialog.findViewById(R.id.dialog_listview);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //BUTTONS
        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Back discards the whole order line, not just the choices, before the listener
                // redraws.
                ModifierDialog.this.item.delete();
                ModifierDialog.this.onEventListner.initViewIII();
                dialog.dismiss();
            }
        });
        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Check if all modifier groups have valid selections
                if (!areAllGroupsValid()) {
                    String errorMsg = getFirstValidationError();
                    if (errorMsg != null) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    // Keep dialog open - don't dismiss
                    return;
                }

                ModifierDialog.this.onEventListner.initViewIII();
                dialog.dismiss();
            }
        });

    }
    public interface ModifierDialogInterface {
        void initViewIII();
        void addVariantToOrder(Items subItem, double price, ItemsInOrder itemInOrder, ItemsInOrder dependentItemInOrder, boolean empty);
    }
}
