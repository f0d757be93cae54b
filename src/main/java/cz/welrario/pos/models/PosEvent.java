/*
 * Keeps a local log of POS events and queues them for upload. Each event is saved unsynced,
 * getUnsynced hands out the oldest batch, and toJson serializes each event. markSynced flags a
 * batch as synced, and cleanOldSynced later deletes synced events past an age limit. Event times
 * are stored as fixed-format text, and both the ordering and the age cutoff rely on comparing
 * those strings.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "PosEvents")
public class PosEvent extends Model {

    /**
     * A unique, indexed uuid identifies each event independently of the local row id.
     */
    @Column(name = "uuid", unique = true, index = true)
    private String uuid;

    @Column(name = "event_type", index = true)
    private String eventType;

    @Column(name = "employee_id")
    private Long employeeId;

    @Column(name = "manager_id")
    private Long managerId;

    @Column(name = "order_id", index = true)
    private Long orderId;

    @Column(name = "item_id")
    private Long itemId;

    @Column(name = "shift_id")
    private Long shiftId;

    @Column(name = "amount")
    private Double amount;

    @Column(name = "reason")
    private String reason;

    @Column(name = "detail")
    private String detail;  // JSON

    /**
     * The fixed-width, zero-padded format sorts as text in time order, which getUnsynced and
     * cleanOldSynced depend on.
     */
    @Column(name = "event_time", index = true)
    private String eventTime; // ISO format: yyyy-MM-dd'T'HH:mm:ss

    @Column(name = "synced", index = true)
    private boolean synced = false;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }

    public Long getEmployeeId() { return employeeId; }
    public void setEmployeeId(Long employeeId) { this.employeeId = employeeId; }

    public Long getManagerId() { return managerId; }
    public void setManagerId(Long managerId) { this.managerId = managerId; }

    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }

    public Long getItemId() { return itemId; }
    public void setItemId(Long itemId) { this.itemId = itemId; }

    public Long getShiftId() { return shiftId; }
    public void setShiftId(Long shiftId) { this.shiftId = shiftId; }

    public Double getAmount() { return amount; }
    public void setAmount(Double amount) { this.amount = amount; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }

    public String getEventTime() { return eventTime; }
    public void setEventTime(String eventTime) { this.eventTime = eventTime; }

    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", uuid);
        json.addProperty("event_type", eventType);
        // Optional fields are left out of the JSON when they are null; uuid, event_type and
        // event_time are always written, as JSON null if unset.
        if (managerId != null) json.addProperty("manager_id", managerId);
        if (orderId != null) json.addProperty("order_id", orderId);
        if (itemId != null) json.addProperty("item_id", itemId);
        if (shiftId != null) json.addProperty("shift_id", shiftId);
        if (amount != null) json.addProperty("amount", amount);
        if (reason != null) json.addProperty("reason", reason);
        if (detail != null) {
            // The detail text is parsed so that valid JSON is embedded as a nested value; text
            // that fails to parse is sent as a plain string instead.
            try {
                JsonParser parser = new JsonParser();
                json.add("detail", parser.parse(detail));
            } catch (Exception e) {
                json.addProperty("detail", detail);
            }
        }
        json.addProperty("event_time", eventTime);
        return json;
    }

    public static List<PosEvent> getUnsynced() {
        // Returns at most 100 unsynced events, oldest first, so a larger backlog drains over
        // several calls.
        return new Select()
                .from(PosEvent.class)
                .where("synced = 0")
                .orderBy("event_time ASC")
                .limit("100")
                .execute();
    }

    public static int getUnsyncedCount() {
        return new Select()
                .from(PosEvent.class)
                .where("synced = 0")
                .count();
    }

    public static void markSynced(List<PosEvent> events) {
        // Sets and saves each event one at a time, with no shared transaction in this method.
        for (PosEvent event : events) {
            event.setSynced(true);
            event.save();
        }
    }

    /**
     * Clean old synced events: delete synced events older than the specified number of days.
     */
    public static void cleanOldSynced(int daysOld) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms, which
        // is above the int limit of 2,147,483,647. The cutoff is formatted in the default time
        // zone, in the same pattern as event_time.
        String cutoff = sdf.format(new Date(System.currentTimeMillis() - ((long) daysOld * 24 * 60 * 60 * 1000)));
        // Only synced rows older than the cutoff are deleted; unsynced events are kept whatever
        // their age.
        new Delete()
                .from(PosEvent.class)
                .where("synced = 1 AND event_time < ?", cutoff)
                .execute();
    }
}
