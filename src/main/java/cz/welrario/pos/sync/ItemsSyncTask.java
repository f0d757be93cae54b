/*
 * Writes a downloaded item payload into the local ActiveAndroid database on a background thread
 * and reports the outcome on the main thread. doInBackground upserts each entry of the items array
 * into Items, matched by cloud_id. It then wipes and rebuilds the ItemDependent rows from
 * items_dependents, which refer to items by the same cloud ids and so must come after the upsert.
 * Most item fields fall back to a default when their JSON value is null, but other runtime errors
 * in the item loop stop it and make the task return false. onPostExecute turns that boolean into a
 * success or failure call on the listener.
 */
package cz.welrario.pos.sync;

import android.os.AsyncTask;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;

import java.text.Normalizer;

class ItemsSyncTask extends AsyncTask<JsonObject, String, Boolean> {

    /**
     * Payload given to the constructor; doInBackground reads it here because the task is started
     * with execute() and no arguments.
     */
    public JsonObject data;
    /**
     * Receives success or failure from onPostExecute; ItemsSync passes itself here.
     */
    public ItemsSyncTaskInterface onEventListener = null;

    public ItemsSyncTask(
            JsonObject data,
            ItemsSyncTaskInterface listener) {
        this.onEventListener = listener;
        this.data = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(JsonObject... args) {
        try {
            // A missing items key makes get return null, so this throws a NullPointerException
            // that the outer catch turns into a false result before anything is saved.
            JsonArray items = this.data.get("items").getAsJsonArray();
            for (int i = 0; i < items.size(); i++) {
                Items item;

                JsonElement item_json = items.get(i);
                // Looks for an already stored row with the same cloud id, so a repeated sync
                // updates that row in place instead of inserting a duplicate; both branches below
                // set the same fields, and only the insert branch also sets cloud_id.
                item = new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", item_json.getAsJsonObject().get("id").getAsInt())
                        .executeSingle();

                if (item != null) {
                    // Gson's getAs methods throw UnsupportedOperationException for a JSON null, so
                    // each such catch supplies the field's default. A key that is absent
                    // altogether yields a null element and a NullPointerException instead, which
                    // most of these catches do not handle and which ends the whole loop.
                    try {
                        item.setDiscount(item_json.getAsJsonObject().get("discount").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setDiscount(0d);
                    }
                    try {
                        item.setDiscount_in_amount(item_json.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setDiscount_in_amount(0d);
                    }

                    // Builds the lowercase ASCII search text from EAN, name, item_id, category and
                    // supplier, each read with an empty-string default and joined by single
                    // spaces. NFD splits accented letters into a base letter plus combining marks,
                    // and the regex removes everything non-ASCII, so a name like Káva becomes
                    // kava.
                    item.setAscii(
                            Normalizer.normalize(
                                    Utils.getStringFromJson(item_json.getAsJsonObject().get("ean_code"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("name"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("item_id"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("category_name"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("supplier_name"), ""),
                                    Normalizer.Form.NFD
                            )
                                    .replaceAll("[^\\p{ASCII}]", "")
                                    .toLowerCase());
                    try {
                        // The barcode is stored lowercased, like the search text above.
                        item.setBarcode(item_json.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                    } catch (UnsupportedOperationException e) {
                        item.setBarcode(null);
                    }
                    try {
                        item.setSku(item_json.getAsJsonObject().get("item_id").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setSku(null);
                    }
                    try {
                        item.setDescription(item_json.getAsJsonObject().get("description").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setDescription(null);
                    }
                    try {
                        // Only the value 1 means true, so 0 or 2 both give false; a null value
                        // defaults to discountable.
                        item.setDiscountable(item_json.getAsJsonObject().get("discountable").getAsInt() == 1);
                    } catch (UnsupportedOperationException e) {
                        item.setDiscountable(true);
                    }
                    try {
                        // Inventory is set when element_id is greater than 1, e.g. 2 gives true
                        // while 0 or 1 give false; here an absent key is also caught and gives
                        // false.
                        item.setInventory(item_json.getAsJsonObject().get("element_id").getAsInt() > 1);
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        item.setInventory(false);
                    }
                    try {
                        // Also tolerates an absent key, falling back to 0.
                        item.setLiability_tender(item_json.getAsJsonObject().get("liability_tender_id").getAsInt());
                    } catch (UnsupportedOperationException | NullPointerException e2) {
                        item.setLiability_tender(0);
                    }
                    // The name has no fallback, so a null or absent name aborts the sync through
                    // the outer catch.
                    item.setName(item_json.getAsJsonObject().get("name").getAsString());
                    // Price and quantity become null rather than 0 when the JSON value is null.
                    try {
                        item.setPrice(item_json.getAsJsonObject().get("price").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setPrice(null);
                    }
                    try {
                        item.setQuantity(item_json.getAsJsonObject().get("quantity").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setQuantity(null);
                    }
                    // Defaults to true when the value is null; any non-null value other than 1
                    // gives false.
                    try {
                        item.setSell_over_stock(item_json.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                    } catch (UnsupportedOperationException e) {
                        item.setSell_over_stock(true);
                    }
                    try {
                        item.setShippingToPrinter(item_json.getAsJsonObject().get("printer_id").getAsInt());
                    } catch (UnsupportedOperationException e) {
                        item.setShippingToPrinter(0);
                    }
                    try {
                        // The tax is found among stored Taxes rows by cloudId, so the link
                        // resolves only if a row with that cloudId is already stored.
                        item.setTax(
                                new Select()
                                        .from(Taxes.class)
                                        .where("cloudId = ?", item_json.getAsJsonObject().get("tax_id").getAsInt())
                                        .executeSingle()
                        );
                    } catch (UnsupportedOperationException e) {
                        item.setTax(null);
                    }
                    try {
                        item.setTakeawayTax(new Select()
                                .from(Taxes.class)
                                .where("cloudId = ?", item_json.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                                .executeSingle());
                    } catch (UnsupportedOperationException e) {
                        // Falls back to the regular tax chosen just above, which is why the tax
                        // must be set before the takeaway tax.
                        item.setTakeawayTax(item.getTax());
                    }
                    // Unit, measure text, category and supplier default to an empty string, while
                    // barcode, SKU, description, price, quantity and size default to null.
                    try {
                        item.setUnit(item_json.getAsJsonObject().get("unit_shortcut").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setUnit("");
                    }
                    try {
                        item.setSize(item_json.getAsJsonObject().get("size").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setSize(null);
                    }
                    try {
                        item.setMeasureText(item_json.getAsJsonObject().get("measure_text").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setMeasureText("");
                    }
                    try {
                        item.setCategoryName(item_json.getAsJsonObject().get("category_name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setCategoryName("");
                    }

                    try {
                        item.setSupplierName(item_json.getAsJsonObject().get("supplier_name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setSupplierName("");
                    }

                    try {
                        // Unlike the other fields, every exception here, including a missing
                        // element_id, leaves the item without an element.
                        item.setElement(
                                new Select()
                                        .from(Element.class)
                                        .where("cloud_id = ?", item_json.getAsJsonObject().get("element_id").getAsInt())
                                        .executeSingle()
                        );
                    } catch (Exception e) {
                        item.setElement(null);
                    }

                    // Weigh has no fallback: a null or absent value aborts the remaining items
                    // through the outer catch.
                    item.setWeigh(item_json.getAsJsonObject().get("weigh").getAsInt() == 1);
                    // Each item is saved on its own, so rows saved before a later failure are not
                    // undone by the catch.
                    item.save();
                } else {
                    // No stored row has this cloud id, so a new one is created and given it.
                    item = new Items();

                    // cloud_id is stored as a long, while the lookups use the int value of the
                    // same id.
                    item.setCloud_id(item_json.getAsJsonObject().get("id").getAsLong());
                    try {
                        item.setDiscount(item_json.getAsJsonObject().get("discount").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setDiscount(0d);
                    }
                    try {
                        item.setDiscount_in_amount(item_json.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setDiscount_in_amount(0d);
                    }
                    // Same search-text rule as in the update branch.
                    item.setAscii(
                            Normalizer.normalize(
                                    Utils.getStringFromJson(item_json.getAsJsonObject().get("ean_code"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("name"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("item_id"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("category_name"), "") + " " +
                                            Utils.getStringFromJson(item_json.getAsJsonObject().get("supplier_name"), ""),
                                    Normalizer.Form.NFD
                            )
                                    .replaceAll("[^\\p{ASCII}]", "")
                                    .toLowerCase());
                    try {
                        item.setBarcode(item_json.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                    } catch (UnsupportedOperationException e) {
                        item.setBarcode(null);
                    }
                    try {
                        item.setSku(item_json.getAsJsonObject().get("item_id").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setSku(null);
                    }
                    try {
                        item.setDescription(item_json.getAsJsonObject().get("description").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setDescription(null);
                    }
                    try {
                        item.setDiscountable(item_json.getAsJsonObject().get("discountable").getAsInt() == 1);
                    } catch (UnsupportedOperationException e) {
                        item.setDiscountable(true);
                    }
                    try {
                        // Same rule as the update branch: element_id above 1 sets inventory, and
                        // an absent key gives false.
                        item.setInventory(item_json.getAsJsonObject().get("element_id").getAsInt() > 1);
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        item.setInventory(false);
                    }
                    try {
                        item.setLiability_tender(item_json.getAsJsonObject().get("liability_tender_id").getAsInt());
                    } catch (UnsupportedOperationException | NullPointerException e2) {
                        item.setLiability_tender(0);
                    }
                    // As in the update branch, name has no fallback.
                    item.setName(item_json.getAsJsonObject().get("name").getAsString());
                    try {
                        item.setPrice(item_json.getAsJsonObject().get("price").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setPrice(null);
                    }
                    try {
                        item.setQuantity(item_json.getAsJsonObject().get("quantity").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setQuantity(null);
                    }
                    try {
                        item.setSell_over_stock(item_json.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                    } catch (UnsupportedOperationException e) {
                        item.setSell_over_stock(true);
                    }
                    try {
                        item.setShippingToPrinter(item_json.getAsJsonObject().get("printer_id").getAsInt());
                    } catch (UnsupportedOperationException e) {
                        item.setShippingToPrinter(0);
                    }
                    try {
                        // Tax and takeaway tax resolve to stored Taxes rows by cloudId, exactly as
                        // for existing items.
                        item.setTax(
                                new Select()
                                        .from(Taxes.class)
                                        .where("cloudId = ?", item_json.getAsJsonObject().get("tax_id").getAsInt())
                                        .executeSingle());
                    } catch (UnsupportedOperationException e) {
                        item.setTax(null);
                    }
                    try {
                        item.setTakeawayTax(new Select()
                                .from(Taxes.class)
                                .where("cloudId = ?", item_json.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                                .executeSingle());
                    } catch (UnsupportedOperationException e) {
                        // Same fallback as above: the regular tax set just before.
                        item.setTakeawayTax(item.getTax());
                    }
                    try {
                        item.setUnit(item_json.getAsJsonObject().get("unit_shortcut").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setUnit("");
                    }
                    try {
                        item.setSize(item_json.getAsJsonObject().get("size").getAsDouble());
                    } catch (UnsupportedOperationException e) {
                        item.setSize(null);
                    }
                    try {
                        item.setMeasureText(item_json.getAsJsonObject().get("measure_text").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setMeasureText("");
                    }
                    try {
                        item.setCategoryName(item_json.getAsJsonObject().get("category_name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setCategoryName("");
                    }

                    try {
                        item.setSupplierName(item_json.getAsJsonObject().get("supplier_name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        item.setSupplierName("");
                    }

                    try {
                        // Any exception, not only a JSON null, leaves a new item without an
                        // element.
                        item.setElement(
                                new Select()
                                        .from(Element.class)
                                        .where("cloud_id = ?", item_json.getAsJsonObject().get("element_id").getAsInt())
                                        .executeSingle()
                        );
                    } catch (Exception e) {
                        item.setElement(null);
                    }

                    // As in the update branch, a null or absent weigh value ends the loop with a
                    // false result.
                    item.setWeigh(item_json.getAsJsonObject().get("weigh").getAsInt() == 1);
                    item.save();
                }
            }

            // This block runs only after every item is saved, because dependents are resolved to
            // stored items by cloud id.
            try {
            /* Replace stored item dependents with the received ones */
                JsonArray items_dependents = this.data.get("items_dependents").getAsJsonArray();

                // Every stored dependent is removed and the list is rebuilt only from this
                // payload, so dependents absent from it disappear.
                new Delete().from(ItemDependent.class).execute();

                for (int i = 0; i < items_dependents.size(); i++) {
                    // Each entry has its own catch, so one bad entry is logged and skipped while
                    // the rest are still stored.
                    try {
                        JsonElement item_dep_json = items_dependents.get(i);

                        ItemDependent itemDependent = new ItemDependent();
                        // Both ends are found by cloud id among the items just synced.
                        itemDependent.setDependent_item(
                                new Select()
                                        .from(Items.class)
                                        .where("cloud_id = ?", item_dep_json.getAsJsonObject().get("dependent_item_id").getAsInt())
                                        .executeSingle());

                        itemDependent.setItem(
                                new Select()
                                        .from(Items.class)
                                        .where("cloud_id = ?", item_dep_json.getAsJsonObject().get("item_id").getAsInt())
                                        .executeSingle());

                        // A missing quantity throws inside this entry's try, so the entry is
                        // skipped without being saved.
                        itemDependent.setQuantity(item_dep_json.getAsJsonObject().get("quantity").getAsDouble());

                        itemDependent.save();
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            } catch (NullPointerException npe) {
                Sentry.captureException(npe);
            }

            return true;

        } catch (RuntimeException e) {
            // Catches runtime errors from the item loop and from the dependents block outside its
            // own catches; false makes onPostExecute report failure.
            Sentry.captureException(e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
    }

    /**
     * Called by AsyncTask on the main thread with doInBackground's result; true maps to success,
     * false to failure.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        /* If task was performed successfully, trigger event */
        if (result) {
            onEventListener.success();
        } else {
            onEventListener.failure();
        }
    }

    /**
     * Callback contract the task uses to report its outcome; onPostExecute calls one of the two.
     */
    public interface ItemsSyncTaskInterface {
        void success();
        void failure();
    }
}
