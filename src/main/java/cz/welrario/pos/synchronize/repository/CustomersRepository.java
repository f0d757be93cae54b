/*
 * Database access for customers during sync. It loads customers in bulk into a map keyed by
 * customerId, fetches one customer or a new unsaved one, and clears the synced flag on every row.
 */
package cz.welrario.pos.synchronize.repository;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import cz.welrario.pos.models.Customers;

/**
 * Repository for Customers domain queries.
 * Centralizes ActiveAndroid database access for customers sync and matching logic.
 */
public class CustomersRepository {

    /**
     * Null or empty input returns an empty map with no query; ids with no matching row are absent
     * from the result.
     */
    public java.util.Map<Long, Customers> getCustomersByIds(java.util.List<Long> customerIds) {
        java.util.Map<Long, Customers> map = new java.util.HashMap<>();
        if (customerIds == null || customerIds.isEmpty()) return map;
        java.util.List<Customers> customers = new Select().from(Customers.class)
                .where("customerId IN (" + makePlaceholders(customerIds.size()) + ")", customerIds.toArray())
                .execute();
        for (Customers cust : customers) {
            map.put(cust.getCustomerId(), cust);
        }
        return map;
    }

    private String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("?");
            if (i < count - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * The new Customers returned on a miss is neither saved nor given the id, so the caller must
     * set its fields and save it.
     */
    public Customers findOrCreateCustomer(int customerId) {
        Customers customer = new Select()
                .from(Customers.class)
                .where("customerId = ?", customerId)
                .executeSingle();
        return customer == null ? new Customers() : customer;
    }

    /**
     * Updates every customer row at once, with no where clause.
     */
    public void resetSyncedFlag() {
        new Update(Customers.class)
                .set("synced = ?", 0)
                .execute();
    }
}
