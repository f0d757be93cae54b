package cz.welrario.pos.synchronize.converter;

import com.google.gson.JsonObject;

import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.synchronize.repository.ItemDependentsRepository;

/**
 * Converts JSON item dependent data to ItemDependent model
 */
public class ItemDependentsConverter {

    private final ItemDependentsRepository repository = new ItemDependentsRepository();

    /**
     * Always builds a new row and never updates an existing one. In SyncItemDependents the table
     * is emptied first, so rows are not duplicated.
     */
    public ItemDependent convert(JsonObject json) {
        ItemDependent itemDependent = new ItemDependent();

        // Find dependent item by cloud ID
        int dependentItemId = json.get("dependent_item_id").getAsInt();
        Items dependentItem = repository.findItemByCloudId(dependentItemId);
        itemDependent.setDependent_item(dependentItem);

        // Find parent item by cloud ID
        int itemId = json.get("item_id").getAsInt();
        Items item = repository.findItemByCloudId(itemId);
        itemDependent.setItem(item);

        // Set quantity
        itemDependent.setQuantity(json.get("quantity").getAsDouble());

        return itemDependent;
    }
}
