/*
 * Fills a warehouse Element from its JSON: cloud id, category, name and a lowercase ASCII search
 * string, then the stock, cost, unit and supplier fields. Only id and name are read without a
 * fallback; the rest use helpers that return a default when a key is missing or unreadable.
 * Categories are looked up once per id and held in a map that lives as long as this converter, so
 * reusing one instance across many elements saves repeated queries.
 */
package cz.welrario.pos.synchronize.converter;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts JSON data to Element (warehouse element/ingredient) models.
 */
public class ElementsConverter {

    /**
     * Can hold null values: an id with no matching category is cached as null and not queried
     * again.
     */
    private final Map<Integer, ElementCategory> categoryCache = new HashMap<>();

    /**
     * Populate element with data from JSON.
     *
     * @param element Element to populate
     * @param json JSON source data
     */
    public void populateElement(Element element, JsonObject json) {
        element.setCloudId(json.get("id").getAsInt());
        element.setElementCategory(findCategory(json));

        String name = json.get("name").getAsString();
        element.setName(name);

        // Build ASCII search: name + barcode + item code (normalized for diacritic-insensitive search)
        String searchString = name + " " + getSafeString(json, "ean", "") + " " + getSafeString(json, "item_code", "") + " ";
        String normalized = Normalizer.normalize(searchString, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .toLowerCase();
        element.setAscii(normalized);

        // Warehouse data
        element.setBarcode(getSafeString(json, "ean", ""));
        element.setQuantity(getSafeDouble(json, "quantity", 0.0));
        element.setCost(getSafeDouble(json, "cost", 0.0));
        // Size defaults to 1.0 rather than 0 when absent.
        element.setSize(getSafeDouble(json, "size", 1.0));
        // Only the integer 1 allows selling from an empty warehouse; a missing value counts as 0.
        element.setSellInEmptyWarehouse(getSafeInt(json, "sell_in_empty_warehouse", 0) == 1);

        // Unit information
        element.setUnit(getSafeString(json, "unit_name", ""));
        element.setUnitId(getSafeInt(json, "unit_id", 0));
        element.setUnitShortcut(getSafeString(json, "unit_shortcut", ""));

        // Additional metadata
        element.setWarehouse(getSafeString(json, "warehouse_name", ""));
        element.setSupplier(getSafeString(json, "supplier_name", ""));
        element.setAlertUnder(getSafeDouble(json, "alert_under", 0.0));
        element.setItemCode(getSafeString(json, "item_code", ""));
    }

    /**
     * Find or cache element category.
     */
    private ElementCategory findCategory(JsonObject json) {
        try {
            if (json.has("element_category_id") && !json.get("element_category_id").isJsonNull()) {
                int categoryId = json.get("element_category_id").getAsInt();

                // Checking containsKey rather than the value is what lets a cached null count as a
                // hit.
                if (!categoryCache.containsKey(categoryId)) {
                    ElementCategory category = new Select()
                            .from(ElementCategory.class)
                            .where("cloud_id = ?", categoryId)
                            .executeSingle();
                    categoryCache.put(categoryId, category);
                }

                return categoryCache.get(categoryId);
            }
        } catch (Exception e) {
            // Lookup failed, element stays without category
        }

        // Reached when the key is missing or null, or when the lookup threw.
        return null;
    }

    private String getSafeString(JsonObject json, String key, String defaultValue) {
        try {
            return json.get(key).getAsString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private double getSafeDouble(JsonObject json, String key, double defaultValue) {
        try {
            return json.get(key).getAsDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private int getSafeInt(JsonObject json, String key, int defaultValue) {
        try {
            return json.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
