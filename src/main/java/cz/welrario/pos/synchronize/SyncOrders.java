package cz.welrario.pos.synchronize;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Orders;

import java.util.List;

import retrofit2.Call;

/**
 * Synchronizes orders from remote server
 */
public class SyncOrders extends SyncData {

    /**
     * Made with the part, on the thread that creates it, which must have a Looper (an Activity's
     * constructor needs one).
     */
    protected Base base = new Base(context, "");

    public SyncOrders(Context context) {
        super(context);
    }

    @Override
    public void init() {
        Call<JsonObject> call = taskService.syncOrders(authToken, deviceId);
        syncBase.callApi(call);
    }

    /**
     * Every local order is unlocked before any data arrives, even if the request later fails.
     */
    @Override
    public void start() {
        // Unlock all orders before sync
        new Update(Orders.class).set("locked = ?", 0).execute();
        super.start();
    }

    @Override
    public void processData(JsonElement data) {
        // The status-2 delete and the import commit or roll back together.
        ActiveAndroid.beginTransaction();
        try {
            JsonObject jsonData = data.getAsJsonObject();

            // Without an "orders" key nothing changes, not even employee links.
            if (jsonData.has("orders")) {
                // Get orders that need to be sent to backoffice
                List<Orders> pendingOrders = new Select()
                        .from(Orders.class)
                        .where("need_send_to_bo")
                        .execute();

                // Update employee status for pending orders
                updateOrderEmployeeStatus(pendingOrders);

                // If no pending sync orders, process new orders from server
                if (pendingOrders.size() == 0) {
                    // Delete orders with status 2
                    new Delete().from(Orders.class).where("status = ?", 2).execute();

                    // Process and import new orders
                    processNewOrders(jsonData.get("orders").getAsJsonArray());
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Clears the employee on a pending order when that employee is no longer an active local row.
     * A NullPointerException while resolving the employee is treated the same way.
     */
    private void updateOrderEmployeeStatus(List<Orders> pendingOrders) {
        for (Orders order : pendingOrders) {
            if (order.getEmployee() != null) {
                try {
                    // Check if employee is still active
                    Employees employee = new Select().from(Employees.class)
                            .where("active = ?", true)
                            .where("id = ?", order.getEmployee().getId())
                            .executeSingle();

                    if (employee == null) {
                        // Employee is inactive, remove from order
                        order.setEmployee(null);
                        order.save();
                    }
                } catch (NullPointerException e) {
                    // Employee deleted, remove from order
                    order.setEmployee(null);
                    order.save();
                }
            }
        }
    }

    /**
     * Both flags are passed as false for every order imported here.
     */
    private void processNewOrders(JsonArray ordersArray) {
        for (JsonElement orderElement : ordersArray) {
            // Save order to local storage
            base.saveOrderByJson(orderElement, false, false);
        }
    }
}
