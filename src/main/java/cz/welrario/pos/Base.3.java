package cz.welrario.pos;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;
import java.text.Normalizer;

/**
 * Activity base that syncs server JSON into local ActiveAndroid rows, matching records by cloud_id
 * so a repeated sync updates rows instead of duplicating them.
 */
public class Base extends AppCompatActivity{

    /**
     * Prefix for tab and button image paths. The server's path is appended to it unchanged.
     */
    String pref_url_cdn = "https://cdn.cashdesk.example/images/content-size/";

    /**
     * Creates or updates the local Items row whose cloud_id equals the JSON id. Throughout this
     * method, catching UnsupportedOperationException only covers a key that holds JSON null. A key
     * absent from the object makes get() return null, which throws a NullPointerException that
     * leaves the method. The exceptions are the blocks that also catch NullPointerException or
     * Exception.
     */
    public Items saveItemByJson(JsonElement element){
        Items itemDb = new Select().from(Items.class).
                where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).
                executeSingle();

        // The else branch sets the same fields on the existing row. A field added or changed here
        // has to be mirrored there.
        if (itemDb == null){
            Items newItem = new Items();
            newItem.setCloud_id(element.getAsJsonObject().get("id").getAsLong());
            // Both JSON null and a non-numeric string (NumberFormatException) fall back to 0.
            try {
                newItem.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (UnsupportedOperationException | NumberFormatException exception){
                newItem.setDiscount(0.00);
            }
            try {
                newItem.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
            }catch (UnsupportedOperationException | NumberFormatException exception){
                newItem.setDiscount_in_amount(0.00);
            }
            // Builds the lowercase search key. NFD splits each accented letter into a base letter
            // plus a combining mark, and the regex then drops every non-ASCII character. For
            // example, "Čaj Zelený" becomes "caj zeleny". The fields are joined with single spaces
            // in this order: ean_code, name, item_id, category_name, supplier_name.
            newItem.setAscii(Normalizer.normalize(
                    Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("name"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("item_id"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("category_name"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"),""),
                    Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try {
                // The barcode is stored lowercased. A JSON null stores no barcode.
                newItem.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            }catch (UnsupportedOperationException exception){
                newItem.setBarcode(null);
            }
            try {
                newItem.setSku(element.getAsJsonObject().get("item_id").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setSku(null);
            }
            try {
                newItem.setDescription(element.getAsJsonObject().get("description").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setDescription(null);
            }
            try {
                // Only exactly 1 counts as discountable. A JSON null keeps the item discountable.
                newItem.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                newItem.setDiscountable(true);
            }
            try {
                // True only when element_id is greater than 1. A JSON null gives false.
                newItem.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
            }catch (UnsupportedOperationException exception){
                newItem.setInventory(false);
            }
            // name has no fallback. A null or absent name throws before save(), so no row is
            // stored for this entry.
            newItem.setName(element.getAsJsonObject().get("name").getAsString());
            try {
                newItem.setPrice(element.getAsJsonObject().get("price").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setPrice(null);
            }
            try {
                newItem.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setQuantity(null);
            }
            try {
                // Only exactly 1 allows selling over stock. A JSON null allows it.
                newItem.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                newItem.setSell_over_stock(true);
            }
            try {
                // A JSON null printer_id stores 0.
                newItem.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
            }catch (UnsupportedOperationException exception){
                newItem.setShippingToPrinter(0);
            }

            // NullPointerException is caught as well, so an absent liability_tender_id key also
            // gives 0. A missing key does not abort here.
            try{
                newItem.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                newItem.setLiability_tender(0);
            }

            try{
                newItem.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                newItem.setLiability_tender(0);
            }

            // If no Taxes row has this cloudId, executeSingle returns null and the item has no
            // tax. A JSON null tax_id gives the same result.
            try {
                newItem.setTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                newItem.setTax(null);
            }

            // This must run after setTax. A JSON null tax_takeaway_id copies the dine-in tax from
            // getTax(), so reordering these blocks would give a null takeaway tax.
            try {
                newItem.setTakeawayTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                newItem.setTakeawayTax(newItem.getTax());
            }

            try {
                newItem.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setUnit("");
            }
            try {
                newItem.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setSize(null);
            }
            try {
                newItem.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setMeasureText("");
            }
            try {
                newItem.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setCategoryName("");
            }
            try {
                newItem.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setSupplierName("");
            }

            // Catching every exception means a null or absent element_id, or a failed query,
            // leaves the item with no element. executeSingle returns null when no Element has that
            // cloud_id.
            try {
                newItem.setElement(new Select().
                        from(Element.class).
                        where("cloud_id = ?",
                                element.getAsJsonObject().get("element_id").getAsInt()).

                        executeSingle());
            }catch (Exception exception){
                newItem.setElement(null);
            }
            // weigh is required and becomes true only for exactly 1. It is read last, so a bad
            // value here discards everything set above.
            newItem.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
            newItem.save();
        }else{
            try {
                itemDb.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscount(0.00);
            }
            try {
                itemDb.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscount_in_amount(0.00);
            }
            itemDb.setAscii(Normalizer.normalize(
                    Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("name"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("item_id"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("category_name"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"),""),
                    Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try {
                itemDb.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            }catch (UnsupportedOperationException exception){
                itemDb.setBarcode(null);
            }
            try {
                itemDb.setSku(element.getAsJsonObject().get("item_id").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setSku(null);
            }
            try {
                itemDb.setDescription(element.getAsJsonObject().get("description").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setDescription(null);
            }
            try {
                itemDb.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscountable(true);
            }
            try {
                itemDb.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setInventory(false);
            }

            try{
                itemDb.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                itemDb.setLiability_tender(0);
            }


            itemDb.setName(element.getAsJsonObject().get("name").getAsString());
            try {
                itemDb.setPrice(element.getAsJsonObject().get("price").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setPrice(null);
            }
            try {
                itemDb.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setQuantity(null);
            }
            try {
                itemDb.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setSell_over_stock(true);
            }
            try {
                itemDb.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
            }catch (UnsupportedOperationException exception){
                itemDb.setShippingToPrinter(0);
            }
            try {
                itemDb.setTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                itemDb.setTax(null);
            }

            try {
                itemDb.setTakeawayTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                itemDb.setTakeawayTax(itemDb.getTax());
            }

            try {
                itemDb.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setUnit("");
            }
            try {
                itemDb.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setSize(null);
            }
            try {
                itemDb.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setMeasureText("");
            }
            try {
                itemDb.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setCategoryName("");
            }
            try {
                itemDb.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setSupplierName("");
            }
            try {
                itemDb.setElement(new Select().from(Element.class).
                        where("cloud_id = ?", element.getAsJsonObject().get("element_id").getAsInt()).
                        executeSingle());
            }catch (Exception exception){
                itemDb.setElement(null);
            }
            itemDb.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
            itemDb.save();

        }
        return itemDb;
    }

    /**
     * Creates or updates the local Element row whose cloud_id equals the JSON id. Unlike the item
     * sync, most optional fields here catch every exception, so absent keys fall back just like
     * JSON nulls.
     */
    public Element saveElementByItem(JsonElement element){
        Element mElement = new Select().from(Element.class).
                where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).
                executeSingle();

        if (mElement == null){
            Element newElement = new Element();
            newElement.setCloudId(element.getAsJsonObject().get("id").getAsInt());
            // A null or absent element_category_id, or no matching category, leaves the element
            // without a category.
            try {
                newElement.setElementCategory(
                        new Select().
                                from(ElementCategory.class).
                                where("cloud_id = ?",element.getAsJsonObject().get("element_category_id").getAsInt())
                                .executeSingle()
                );
            }catch (Exception e){
                newElement.setElementCategory(null);
            }

            // name is required. It is read twice: once for the display name and once for the
            // NFD-stripped lowercase search key, e.g. "Mléko" becomes "mleko".
            newElement.setName(element.getAsJsonObject().get("name").getAsString());
            newElement.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(),Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try{
                newElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            }catch (Exception e){
                newElement.setBarcode("");
            }

            try{
                newElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (Exception e){
                newElement.setQuantity(0.0);
            }

            try{
                newElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            }catch (Exception e){
                newElement.setCost(0.0);
            }

            // Size defaults to 1.0, not 0, when absent or null.
            try{
                newElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (Exception e){
                newElement.setSize(1.0);
            }


            // This is read without a guard. sell_in_empty_warehouse must be present and non-null,
            // otherwise the method throws before save(). True only for exactly 1.
            newElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);

            //null possibilities
            try{
                newElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                newElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                newElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (Exception e){
            }
            // On failure, warehouse, supplier and item code keep their previous values on an
            // existing row and stay unset on a new one.
            try{
                newElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            }catch (Exception e){
            }
            try{
                newElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (Exception e){
            }

            // alert_under defaults to 0.0 when absent or null.
            try{
                newElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            }catch (Exception e){
                newElement.setAlertUnder(0.0);
            }

            try{
                newElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            }catch (Exception e){
            }

            newElement.save();
        }else{
            try {
                mElement.setElementCategory(
                        new Select().
                                from(ElementCategory.class).
                                where("cloud_id = ?",element.getAsJsonObject().get("element_category_id").getAsInt())
                                .executeSingle()
                );
            }catch (Exception e){
                mElement.setElementCategory(null);
            }

            mElement.setName(element.getAsJsonObject().get("name").getAsString());
            mElement.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(),Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try{
                mElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            }catch (Exception e){
                mElement.setBarcode("");
            }

            try{
                mElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (Exception e){
                mElement.setQuantity(0.0);
            }

            try{
                mElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            }catch (Exception e){
                mElement.setCost(0.0);
            }

            try{
                mElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (Exception e){
                mElement.setSize(1.0);
            }


            mElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);

            //null possibilities
            try{
                mElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                mElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                mElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (Exception e){
            }
            try{
                mElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            }catch (Exception e){
            }
            try{
                mElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (Exception e){
            }

            try{
                mElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            }catch (Exception e){
                mElement.setAlertUnder(0.0);
            }

            try{
                mElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            }catch (Exception e){
            }

            mElement.save();
        }
        return mElement;
    }

    /**
     * Upserts one tab and one button for each array entry, in array order. Any exception that is
     * not caught ends the loop. Entries processed before it stay saved; later ones are not
     * touched.
     */
    public void saveButtonsByJson(JsonArray data){
        for ( int i = 0; i < data.size(); i++){
            JsonElement buttons = data.get(i);

            // Only UnsupportedOperationException is caught here. A JSON null in tab_id, tab_name
            // or tab_ordinal_number skips the tab upsert, but the button below is still saved. A
            // missing key throws instead.
            try {

                //tab
                Tabs tabs = new Select().from(Tabs.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsInt())
                        .executeSingle();

                // Several buttons can share a tab_id. The first one creates the tab, and later
                // ones overwrite its name, order, image and color with their own values.
                if (tabs == null){
                    tabs = new Tabs();
                    tabs.setCloud_id(buttons.getAsJsonObject().get("tab_id").getAsLong());
                    tabs.setName(buttons.getAsJsonObject().get("tab_name").getAsString());
                    tabs.setOrdinal_number(buttons.getAsJsonObject().get("tab_ordinal_number").getAsInt());
                    // The image is used only when tab_image is not JSON null. The URL is the
                    // prefix plus tab_image_src with nothing in between, e.g. "a.png" gives
                    // pref_url_cdn + "a.png". A null tab_image_src clears the flag but does not
                    // clear an image string already stored.
                    if (!buttons.getAsJsonObject().get("tab_image").isJsonNull()){
                        try {
                            tabs.setImage(pref_url_cdn + buttons.getAsJsonObject().get("tab_image_src").getAsString());
                            tabs.setIsimage(true);
                        }catch (UnsupportedOperationException exception){
                            tabs.setIsimage(false);
                        }
                    }else{
                        tabs.setIsimage(false);
                    }

                    // Tabs take their color from the button's button_color. A JSON null gives the
                    // fixed default.
                    try{
                        tabs.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                    }catch (UnsupportedOperationException exception){
                        tabs.setColor("#009688");
                    }
                    tabs.save();
                }else{
                    tabs.setName(buttons.getAsJsonObject().get("tab_name").getAsString());
                    tabs.setOrdinal_number(buttons.getAsJsonObject().get("tab_ordinal_number").getAsInt());
                    if (!buttons.getAsJsonObject().get("tab_image").isJsonNull()){
                        try {
                            tabs.setImage(pref_url_cdn + buttons.getAsJsonObject().get("tab_image_src").getAsString());
                            tabs.setIsimage(true);
                        }catch (UnsupportedOperationException exception){
                            tabs.setIsimage(false);
                        }
                    }else{
                        tabs.setIsimage(false);
                    }

                    try{
                        tabs.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                    }catch (UnsupportedOperationException exception){
                        tabs.setColor("#009688");
                    }
                    tabs.save();
                }


            }catch (UnsupportedOperationException exception){

            }

            // id must be present and non-null. Nothing in this part of the loop catches a failure,
            // so a bad id ends the sync of the remaining buttons.
            Buttons button = new Select().from(Buttons.class).
                    where("cloud_id = ?",buttons.getAsJsonObject().get("id").getAsInt())
                    .executeSingle();

            if (button == null){
                button = new Buttons();
                button.setCloud_id(buttons.getAsJsonObject().get("id").getAsLong());
                button.setItem(new Select().from(Items.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("item_id").getAsLong()).
                        executeSingle());

                try{
                    // A JSON null tab_id lands in the catch and leaves the button with no tab. The
                    // tab upsert above runs first, so this lookup finds a tab created for the same
                    // entry.
                    button.setTab(new Select().from(Tabs.class).
                            where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsLong()).
                            executeSingle());
                }catch (UnsupportedOperationException exception){
                    button.setTab(null);
                }
                button.setName(buttons.getAsJsonObject().get("final_name").getAsString());
                // getItem() is dereferenced here, so the button's item must already exist locally.
                // A button whose item_id has no Items row throws a NullPointerException, and that
                // stops the whole loop. Items therefore have to be synced before buttons.
                button.setAscii(Normalizer.normalize(
                        buttons.getAsJsonObject().get("final_name").getAsString() + " " + button.getItem().getSku() + " " + button.getItem().getName(),
                        Normalizer.Form.NFD).
                        replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                button.setOrdinal_number(buttons.getAsJsonObject().get("ordinal_number").getAsInt());
                // Same rule as for tabs: image_id decides whether to look at image_src, and the
                // URL is the prefix plus image_src.
                if (!buttons.getAsJsonObject().get("image_id").isJsonNull()){
                    try {
                        button.setImage(pref_url_cdn + buttons.getAsJsonObject().get("image_src").getAsString());
                        button.setIsimage(true);
                    }catch (UnsupportedOperationException exception){
                        button.setIsimage(false);
                    }
                }else{
                    button.setIsimage(false);
                }

                try{
                    button.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                }catch (UnsupportedOperationException exception){
                    button.setColor("#009688");
                }

                button.save();
            }else{
                button.setItem(new Select().from(Items.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("item_id").getAsLong()).
                        executeSingle());

                try{
                    button.setTab(new Select().from(Tabs.class).
                            where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsLong()).
                            executeSingle());
                }catch (UnsupportedOperationException exception){
                    button.setTab(null);
                }
                button.setName(buttons.getAsJsonObject().get("final_name").getAsString());
                button.setAscii(Normalizer.normalize(
                        buttons.getAsJsonObject().get("final_name").getAsString() + " " + button.getItem().getSku() + " " + button.getItem().getName(),
                        Normalizer.Form.NFD).
                        replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                button.setOrdinal_number(buttons.getAsJsonObject().get("ordinal_number").getAsInt());
                if (!buttons.getAsJsonObject().get("image_id").isJsonNull()){
                    try {
                        button.setImage(pref_url_cdn + buttons.getAsJsonObject().get("image_src").getAsString());
                        button.setIsimage(true);
                    }catch (UnsupportedOperationException exception){
                        button.setIsimage(false);
                    }
                }else{
                    button.setIsimage(false);
                }

                try{
                    button.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                }catch (UnsupportedOperationException exception){
                    button.setColor("#009688");
                }

                button.save();
            }

        }

    }
}
