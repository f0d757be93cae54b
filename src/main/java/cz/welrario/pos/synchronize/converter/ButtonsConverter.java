/*
 * Fills a Buttons model from one button's JSON in four steps: link the item, link the tab, set the
 * name and a lowercase ASCII search string, then set the ordinal, image and color. Two entry
 * points share the last two steps. One looks up the item and tab through the repository for each
 * button; the other reads them from caches keyed by cloud id. The item must be linked before the
 * name step, because the search string is built from button.getItem().
 */
package cz.welrario.pos.synchronize.converter;

import com.google.gson.JsonObject;

import cz.welrario.pos.Constant;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.synchronize.repository.ButtonsRepository;

import java.text.Normalizer;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON button data to Buttons model
 */
public class ButtonsConverter {

    private final ButtonsRepository repository = new ButtonsRepository();

    public void populateButton(Buttons button, JsonObject jsonButton) {
        setButtonItem(button, jsonButton);
        setButtonTab(button, jsonButton);
        setButtonNameAndAscii(button, jsonButton);
        setButtonProperties(button, jsonButton);
    }

    private void setButtonItem(Buttons button, JsonObject json) {
        // There is no catch here: a missing or non-numeric item_id throws to the caller, while an
        // item missing from the database just leaves the link null.
        long itemId = json.get("item_id").getAsLong();
        Items item = repository.findItemByCloudId(itemId);
        button.setItem(item);
    }

    private void setButtonTab(Buttons button, JsonObject json) {
        // Any failure, from a missing tab_id to a failed lookup, leaves the button without a tab.
        try {
            long tabId = json.get("tab_id").getAsLong();
            Tabs tab = repository.findTabByCloudId(tabId);
            button.setTab(tab);
        } catch (Exception e) {
            button.setTab(null);
        }
    }

    private void setButtonNameAndAscii(Buttons button, JsonObject json) {
        String finalName = json.get("final_name").getAsString();
        button.setName(finalName);

        // Build ASCII search string from button name and item data
        Items item = button.getItem();
        // With no linked item the ascii field is not touched, so it keeps whatever value the
        // button already had.
        if (item != null) {
            StringBuilder searchString = new StringBuilder();
            // Example: name Káva, item id 12, barcode 859, sku K1 and item name Káva build "Káva
            // 12 859 K1 Káva", which normalizes to "kava 12 859 k1 kava".
            searchString.append(finalName).append(" ")
                    .append(item.getItemId()).append(" ")
                    .append(item.getBarcode()).append(" ")
                    .append(item.getSku());

            // Add variants to search string if master variant
            if (item.isMasterVariant()) {
                // Only a master variant adds each variant's sku, item id and barcode, so a search
                // for any variant code finds this button; null variants are skipped.
                List<Items> variants = item.getVariants();
                if (variants != null) {
                    for (Items variant : variants) {
                        if (variant != null) {
                            searchString.append(" ")
                                    .append(variant.getSku()).append(" ")
                                    .append(variant.getItemId()).append(" ")
                                    .append(variant.getBarcode());
                        }
                    }
                }
            }

            searchString.append(" ").append(item.getName());

            // Normalize: remove diacritics and convert to lowercase
            String normalized = Normalizer.normalize(searchString.toString(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
            button.setAscii(normalized);
        }
    }

    private void setButtonProperties(Buttons button, JsonObject json) {
        button.setOrdinal_number(json.get("ordinal_number").getAsInt());

        // Handle image
        if (!json.get("image").isJsonNull()) {
            try {
                String imageSrc = json.get("image_src").getAsString();
                // The stored image is the CDN prefix from Constant joined with the relative
                // image_src.
                button.setImage(Constant.pref_url_cdn + imageSrc);
                button.setIsimage(true);
            } catch (Exception e) {
                button.setIsimage(false);
            }
        } else {
            button.setIsimage(false);
        }

        // Handle color
        try {
            // A missing or null button_color makes getAsString fail, which falls back to the fixed
            // default.
            button.setColor(json.get("button_color").getAsString());
        } catch (Exception e) {
            button.setColor("#009688"); // Default color
        }
    }

    /**
     * Populate button with cached items and tabs
     */
    public void populateButton(Buttons button, JsonObject jsonButton,
                               Map<Long, Items> itemsCache,
                               Map<Long, Tabs> tabsCache) {
        setButtonItem(button, jsonButton, itemsCache);
        setButtonTab(button, jsonButton, tabsCache);
        setButtonNameAndAscii(button, jsonButton);  // Same as regular version
        setButtonProperties(button, jsonButton);
    }

    private void setButtonItem(Buttons button, JsonObject json, Map<Long, Items> itemsCache) {
        long itemId = json.get("item_id").getAsLong();
        // A cloud id absent from the cache gives a null item, the same result as a failed
        // repository lookup; the long is boxed to Long to match the map key.
        Items item = itemsCache.get(itemId);
        button.setItem(item);
    }

    private void setButtonTab(Buttons button, JsonObject json, Map<Long, Tabs> tabsCache) {
        try {
            long tabId = json.get("tab_id").getAsLong();
            Tabs tab = tabsCache.get(tabId);
            button.setTab(tab);
        } catch (Exception e) {
            button.setTab(null);
        }
    }
}
