/*
 * Copies one synced item's JSON fields onto an Items model, reading optional fields through
 * lenient getters that fall back to a default when a key is missing, JSON null or unreadable.
 * Taxes, elements and parent items are found by single-row database lookups. Each result, a null
 * miss included, is stored in a per-instance map, so an id repeated across calls on the same
 * converter queries the database once. Nothing in the class clears these maps, so rows changed
 * after they were cached are not seen again. The last step builds a lowercase ASCII search string
 * from several text fields.
 */
package cz.welrario.pos.synchronize.converter;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Taxes;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles mapping of raw JSON objects to Items entities.
 * Caches looked-up references (Taxes, Elements, Items).
 */
public class ItemsConverter {
    /**
     * Tax rows by their cloud id; a key mapped to null records a lookup that found nothing, so it
     * is not queried again.
     */
    private final Map<Integer, Taxes> taxCache = new HashMap<>();
    private final Map<Integer, Element> elementCache = new HashMap<>();
    /**
     * Keyed by the parent id as a string, because findMasterItem reads it with getAsString.
     */
    private final Map<String, Items> masterItemCache = new HashMap<>();

    /**
     * Every field is overwritten, so the same call works for a new Items and for one loaded from
     * the database; only "id" is required, and a missing one throws out of the method.
     */
    public void populateItem(Items item, JsonObject responseItem) {
        item.setCloud_id(responseItem.get("id").getAsInt());
        item.setActive(getBooleanValue(responseItem, "activated", false));
        item.setLocked(false);
        item.setDiscount(getDoubleValue(responseItem, "discount", 0.0));
        item.setDiscount_in_amount(getDoubleValue(responseItem, "discount_in_amount", 0.0));
        item.setBarcode(getStringValue(responseItem, "ean_code", ""));
        item.setSku(getStringValue(responseItem, "sku", ""));
        item.setItemId(getStringValue(responseItem, "item_id", ""));
        item.setPlu(getStringValue(responseItem, "plu", ""));
        item.setDescription(getStringValue(responseItem, "description", ""));
        item.setDiscountable(getBooleanValue(responseItem, "discountable", true));
        // Inventory is true only when element_id is present and not JSON null; a missing key makes
        // get return null, the call throws, and the default false is used.
        item.setInventory(isNotNull(responseItem, "element_id", false));
        item.setLiability_tender(getIntValue(responseItem, "liability_tender_id", 0));
        item.setName(getStringValue(responseItem, "name", ""));
        item.setNameForPrinter(getStringValue(responseItem, "name_for_printer", ""));
        // Price, quantity and size default to null rather than 0, so an absent value stays
        // distinguishable from a real zero.
        item.setPrice(getDoubleValue(responseItem, "price", null));
        item.setQuantity(getDoubleValue(responseItem, "quantity", null));
        item.setSell_over_stock(getBooleanValue(responseItem, "sell_in_empty_warehouse", true));
        item.setShippingToPrinter(getIntValue(responseItem, "printer_id", 0));
        item.setModifier(getBooleanValue(responseItem, "modifier", true));
        item.setSize(getDoubleValue(responseItem, "size", null));
        item.setUnit(getStringValue(responseItem, "unit_shortcut", ""));
        item.setMeasureText(getStringValue(responseItem, "measure_text", ""));
        item.setProductType(getStringValue(responseItem, "product_type", "Product"));
        // This later call overrides the modifier flag set a few lines above, so a missing or
        // non-numeric value ends up false, not true.
        item.setModifier(getBooleanValue(responseItem, "modifier", false));
        item.setCategoryName(getStringValue(responseItem, "category_name", ""));
        item.setSupplierName(getStringValue(responseItem, "supplier_name", ""));
        item.setWeigh(getBooleanValue(responseItem, "weigh", false));
        item.setCustomCompose(getBooleanValue(responseItem, "is_custom_compose", false));

        // An absent, null or non-numeric id leaves the reference null instead of throwing.
        item.setTax(findTax(responseItem.get("tax_id")));
        item.setTakeawayTax(findTax(responseItem.get("tax_takeaway_id")));
        item.setElement(findElement(responseItem.get("element_id")));
        item.setMasterItem(findMasterItem(responseItem.get("parent_id")));

        // NFD splits accented letters into a base letter and a combining mark, for example "Káva"
        // becomes "Ka", a combining acute, then "va"; missing fields join as empty strings,
        // leaving extra spaces.
        String ascii = Normalizer.normalize(
                getStringValue(responseItem, "ean_code", "") + " " +
                getStringValue(responseItem, "name", "") + " " +
                getStringValue(responseItem, "item_id", "") + " " +
                getStringValue(responseItem, "category_name", "") + " " +
                getStringValue(responseItem, "supplier_name", ""),
                Normalizer.Form.NFD
        );

        // Dropping every non-ASCII character removes the combining marks, so "Káva" ends as "kava"
        // and a search can match without accents.
        item.setAscii(ascii.replaceAll("[^\\p{ASCII}]", "").toLowerCase());
    }

    /**
     * JsonObject.get returns null for a missing key and JsonNull cannot be read as a number, so
     * both cases land in the catch and return the default.
     */
    private Double getDoubleValue(JsonObject obj, String key, Double defaultValue) {
        try { return obj.get(key).getAsDouble(); } catch (Exception e) { return defaultValue; }
    }

    private String getStringValue(JsonObject obj, String key, String defaultValue) {
        try { return obj.get(key).getAsString(); } catch (Exception e) { return defaultValue; }
    }

    /**
     * Booleans are sent as 1 or 0: only the integer 1 is true, any other number is false, and a
     * value that can't be read as an int gives the default.
     */
    private boolean getBooleanValue(JsonObject obj, String key, boolean defaultValue) {
        try { return obj.get(key).getAsInt() == 1; } catch (Exception e) { return defaultValue; }
    }

    /**
     * A present non-null value of any type counts as true.
     */
    private boolean isNotNull(JsonObject obj, String key, boolean defaultValue) {
        try { return !obj.get(key).isJsonNull(); } catch (Exception e) { return defaultValue; }
    }

    private int getIntValue(JsonObject obj, String key, int defaultValue) {
        try { return obj.get(key).getAsInt(); } catch (Exception e) { return defaultValue; }
    }

    private Taxes findTax(com.google.gson.JsonElement element) {
        try {
            if (element != null && !element.isJsonNull()) {
                int taxId = element.getAsInt();
                // containsKey, not a null check on get, decides the lookup, which is what keeps a
                // cached miss from being queried again.
                if (!taxCache.containsKey(taxId)) {
                    Taxes tax = new Select().from(Taxes.class).where("cloudId = ?", taxId).executeSingle();
                    taxCache.put(taxId, tax);
                }
                return taxCache.get(taxId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private Element findElement(com.google.gson.JsonElement element) {
        try {
            if (element != null && !element.isJsonNull()) {
                int elementId = element.getAsInt();
                if (!elementCache.containsKey(elementId)) {
                    Element el = new Select().from(Element.class).where("cloud_id = ?", elementId).executeSingle();
                    elementCache.put(elementId, el);
                }
                return elementCache.get(elementId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private Items findMasterItem(com.google.gson.JsonElement element) {
        try {
            if (element != null && !element.isJsonNull()) {
                // Reading the id as a string means a numeric and a string form of the same id
                // share one cache entry.
                String masterId = element.getAsString();
                if (!masterItemCache.containsKey(masterId)) {
                    Items master = new Select().from(Items.class).where("cloud_id = ?", masterId).executeSingle();
                    masterItemCache.put(masterId, master);
                }
                return masterItemCache.get(masterId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
