/*
 * Lets the user choose modifiers within one modifier group for one order line, storing each choice
 * as a ModifierItemOrder link row. loadData pairs every active modifier of the group with its
 * existing link row and picks a single-choice or multi-choice adapter by the group's type. A
 * single-choice tap replaces the group's earlier choice and closes the dialog, while a
 * multi-choice toggle adds or deletes one link and leaves the dialog open. After every change the
 * listener's loadData is called so the parent list can refresh. init and loadData both read group,
 * so the constructor assigns it first.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.modifiers.items.adapter.ModifierMultiplyAdapter;
import cz.welrario.pos.modifiers.items.adapter.ModifierSingleAdapter;
import cz.welrario.pos.modifiers.items.model.ModifierModel;

import java.util.ArrayList;
import java.util.List;

/**
 * For showing modifiers items to modifiers groups
 */
public class ModifierItemsDialog extends CustomDialog
    implements ModifierSingleAdapter.AdapterInterface, ModifierMultiplyAdapter.AdapterInterface{

    /**
     * Static and shared across instances; loadData clears it first so only this group's modifiers
     * remain.
     */
    static ArrayList<ModifierModel> items = new ArrayList<>();

    protected ListView listView;
    protected ModifierItemDialogInterface onEventListner;
    protected ModifierGroup group;
    protected ItemsInOrder itemInOrder;


    /**
     * For showing modifiers items to modifiers groups
     *
     * @param ctx           context
     * @param modifierGroup modifier group
     * @param itemsInOrder  item in order
     */
    public ModifierItemsDialog(Context ctx, ModifierGroup modifierGroup, ItemsInOrder itemsInOrder) {
        super(ctx);

        group = modifierGroup;
        itemInOrder = itemsInOrder;

        init();
        loadData();
    }

    public void setOnEventListner(ModifierItemDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Load modifiers item
     */
    protected void loadData() {

        items.clear();
        List<Modifier> list = new Select()
                .from(Modifier.class)
                .where("modifier_group = ?", group.getId())
                .where("active = ?", 1)
                .orderBy("ordinal_number ASC")
                .execute();
        for (cz.welrario.pos.models.Modifier modifier : list) {
            // Looks for this modifier's link to the order line; the model gets null when the
            // modifier is not chosen.
            ModifierItemOrder itemOrder = new Select()
                    .from(ModifierItemOrder.class)
                    .where("item_order = ?", itemInOrder.getId())
                    .where("modifier = ?", modifier.getId())
                    .executeSingle();
            items.add(new ModifierModel(modifier, itemOrder));
        }

        // Only the exact type "single" uses the single-choice adapter; any other value falls to
        // the multi-choice one.
        if (group.getType().equals("single")){
            //set data to listview
            ModifierSingleAdapter adapter = new ModifierSingleAdapter(context, R.layout.listview_modifiers_item, items);
            adapter.setOnItemClickListner(this);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }else{
            //set data to listview
            ModifierMultiplyAdapter adapter = new ModifierMultiplyAdapter(context, R.layout.listview_modifiers_multiply_item, items);
            adapter.setOnItemClickListner(this);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }

    }

    /**
     * When is clicked on single modifier
     *
     * @param modifier  clicked modifier
     */
    @Override
    public void OnItemClicked(Modifier modifier) {
        //remove older item
        new Delete()
                .from(ModifierItemOrder.class)
                .where("modifier IN (SELECT id FROM modifier WHERE modifier_group="+modifier.getModifierGroup().getId()+")")
                .where("item_order = ?", itemInOrder.getId())
                .execute();
        // Also removes order lines that depend on this line and carry the item of any modifier in
        // the same group, so lines tied to the previous choice do not remain.
        new Delete()
                .from(ItemsInOrder.class)
                .where("item IN (SELECT item FROM modifier WHERE modifier_group=" + modifier.getModifierGroup().getId() + ")")
                .where("dependent_item = ?", itemInOrder.getId())
                .execute();

        //save
        ModifierItemOrder item = new ModifierItemOrder();
        // With the group's old links gone, this new link becomes the group's only choice for this
        // line; the dialog then closes and the parent reloads.
        item.setItemOrder(itemInOrder);
        item.setModifier(modifier);
        item.save();
        dialog.dismiss();
        onEventListner.loadData();
    }

    /**
     * When is multiply modifier clicked
     *
     * @param modifier  clicked modifier
     * @param enabled   is selected or not
     */
    @Override
    public void OnItemSelected(Modifier modifier, Boolean enabled) {
        // Checking saves a new link and unchecking deletes the link for this modifier and line;
        // the dialog stays open for more changes.
        if (enabled) {
            ModifierItemOrder item = new ModifierItemOrder();
            item.setItemOrder(itemInOrder);
            item.setModifier(modifier);
            item.save();
        } else {
            new Delete()
                    .from(ModifierItemOrder.class)
                    .where("modifier = ?", modifier.getId())
                    .where("item_order = ?", itemInOrder.getId())
                    .execute();
        }

        //load data again
        onEventListner.loadData();
    }

    protected void init() {
        materialDialog.customView(R.layout.dialog_listview, false);
        materialDialog.backgroundColor(context.getResources().getColor(R.color.gray));
        // Single groups close on a tap, so only multi-choice groups get a Continue button.
        if (!group.getType().equals("single")) {
            materialDialog.positiveText(context.getResources().getString(R.string.Continue));
        }
        materialDialog.autoDismiss(false);
        MaterialDialog mDialog =  materialDialog.build();

        listView = (ListView) mDialog.findViewById(R.id.dialog_listview);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    public interface ModifierItemDialogInterface {
        void loadData();
        void addModifierToOrder(Items masterVariant, double price, ItemsInOrder selectedItemInOrder);
    }
}
