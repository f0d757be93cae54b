/*
 * Shows a form for creating or editing a catalogue item: name, SKU, barcode, price, tax rate,
 * size, unit and a weighed flag. Tax names come from the enabled `Taxes` rows and unit names from
 * string resources. Both spinners map position 0 to "no selection" and position n to array entry
 * n-1. Saving checks the input, writes the fields back to the same `Items` object, marks it for
 * sync, saves it and sends it on through `Base`.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Taxes;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.List;

public class ItemDialog extends CustomDialog {
    protected ItemDialogInterface onEventListner;
    protected Items item;
    protected Base base;
    protected TextView name, itemId, barcode, price, size;
    protected MaterialSpinner taxrate, unit;
    protected CheckBox weigh;

    /**
     * Back the two spinners; spinner positions are offset by one from these indexes.
     */
    protected String[] taxesString, unitsString;

    protected LoadingDialog pDialog;
    public ItemDialog(Context context, Items item) {
        super(context);
        this.item = item;
        pDialog = new LoadingDialog(context);

        // Only taxes marked used are offered, sorted by rate ascending; the array holds their
        // names, and the names are later used to look the tax up again.
        List<Taxes> taxesList = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        taxesString  = new String[taxesList.size()];
        int i = 0;
        for (Taxes s : taxesList){
            taxesString[i] = s.getName();
            i++;
        }

        // Unit labels are stored on the item as these localised strings, so an edit finds the unit
        // again only when the stored text equals one of them.
        unitsString = new String[]{
                context.getResources().getString(R.string.Kilogram),
                context.getResources().getString(R.string.Litr),
                context.getResources().getString(R.string.Mililitr),
                context.getResources().getString(R.string.Gram),
                context.getResources().getString(R.string.Kus)
        };

        init();
    }

    public void setOnEventListner(ItemDialogInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Shows the dialog and gives its window a white background.
     */
    public MaterialDialog show(){
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    protected void init(){
        // The custom view is scrollable, and auto-dismiss is off so that a failed check in the
        // Save handler can keep the form open.
        materialDialog.customView(R.layout.dialog_add_item, true)
                .neutralText(context.getResources().getString(R.string.Back))
                .positiveText(context.getResources().getString(R.string.Save)).positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Name and tax rate are required; each failed check marks its field and
                        // returns without saving.
                        if(name.getText().length() == 0){
                            name.setError(context.getResources().getString(R.string.thisFieldIsRequired));
                            return;
                        }

                        if(taxrate.getSelectedItemPosition() == 0){
                            taxrate.setError(context.getResources().getString(R.string.thisFieldIsRequired));
                            return;
                        }

                        Double priceValue, sizeValue;
                        try {
                            // Price and size are optional: empty gives null, a comma is accepted
                            // as the decimal separator ("12,5" parses to 12.5), and other
                            // unparseable text marks the field and stops the save.
                            priceValue = (price.getText()!=null && price.getText().length() != 0?Double.parseDouble(price.getText().toString().replace(',', '.')):null);
                        } catch (NumberFormatException e) {
                            price.setError(context.getResources().getString(R.string.thisFieldIsRequired));
                            return;
                        }
                        try {
                            sizeValue = (size.getText()!=null && size.getText().length() != 0?Double.parseDouble(size.getText().toString().replace(',', '.')):null);
                        } catch (NumberFormatException e) {
                            size.setError(context.getResources().getString(R.string.thisFieldIsRequired));
                            return;
                        }

                        item.setName(name.getText().toString());
                        item.setBarcode(barcode.getText().toString());
                        item.setSku(itemId.getText().toString());
                        item.setPrice(priceValue);
                        // Spinner position 2 maps to `taxesString[1]`; the tax is then re-read by
                        // that name, which returns the first row with a matching name.
                        item.setTax(new Select().from(Taxes.class).where("name =?", taxesString[taxrate.getSelectedItemPosition() - 1]).executeSingle());
                        item.setSize(sizeValue);
                        // Unit position 0 saves null; position 1 saves the kilogram label.
                        item.setUnit((unit.getSelectedItemPosition() != 0 ?unitsString[unit.getSelectedItemPosition() - 1]: null));
                        item.setWeigh(weigh.isChecked());

                        // The item is flagged for sync before being stored locally and sent on
                        // through `Base`.
                        item.setNeedSync();
                        item.save();
                        new Base(context, "ItemDialog").itemSendToBo(item);

                        dialog.dismiss();
                    }
                });

        MaterialDialog d = materialDialog.build();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = d.getCustomView();
        name    = (EditText) view.findViewById(R.id.item_dialog___name);
        itemId   = (TextView) view.findViewById(R.id.item_dialog___item_id);
        barcode   = (TextView) view.findViewById(R.id.item_dialog___barcode);
        price   = (TextView) view.findViewById(R.id.item_dialog___price);
        taxrate = (MaterialSpinner) view.findViewById(R.id.item_dialog___taxrate);
        size    = (TextView) view.findViewById(R.id.item_dialog___size);
        unit = (MaterialSpinner) view.findViewById(R.id.item_dialog___unit);
        weigh    = (CheckBox) view.findViewById(R.id.item_dialog___weigh);

        ArrayAdapter<String> taxesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, taxesString);
        taxesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxrate.setAdapter(taxesAdapter);

        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, unitsString);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(unitsAdapter);

        // A null name marks a new item, which gets the create title; otherwise the spinners are
        // set to the item's stored tax and unit.
        if(item.getName() == null) {
            materialDialog.title(R.string.CreateNewItem);
        } else {
            taxrate.setSelection(0);
            unit.setSelection(0);
            Integer ii = 0;
            for(String s: taxesString){
                // An existing item must have a tax, because its name is read here without a null
                // check.
                if(s.equals(item.getTax().getName())){
                    taxrate.setSelection(ii+1);
                }
                ii++;
            }
            ii = 0;
            for(String s: unitsString){
                Log.e("tset", s+"-"+item.getUnit());
                // If no label matches the stored unit, the spinner stays at 0, and saving without
                // a change then clears the unit to null.
                if(s.equals(item.getUnit())){
                    unit.setSelection(ii+1);
                }
                ii++;
            }
        }
        // Price and size are written as `String.valueOf` of the Double, so 12.5 appears as "12.5".
        name.setText(item.getName());
        itemId.setText(item.getSku());
        barcode.setText(item.getBarcode());
        price.setText((item.getPrice()!=null?String.valueOf(item.getPrice()):""));
        size.setText((item.getSize()!=null?String.valueOf(item.getSize()):""));
        weigh.setChecked(item.isWeigh());
    }


    public interface ItemDialogInterface {
    }
}
