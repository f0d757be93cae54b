/*
 * Copies one customer's JSON into a Customers model and marks it synced. Only id and invoice_name
 * are required and throw when missing. Every other field goes through a helper that returns a
 * fixed default on any read failure.
 */
package cz.welrario.pos.synchronize.converter;

import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.models.Customers;

/**
 * Converts JSON customer data to Customers model.
 */
public class CustomersConverter {

    /**
     * Populates Customers object with data from JSON.
     *
     * @param customer Customers object to populate
     * @param customerJson Source JSON data
     */
    public void populateCustomer(Customers customer, JsonObject customerJson) {
        // These two reads have no fallback, so a customer without them aborts before any optional
        // field is set.
        customer.setCustomerId(customerJson.get("id").getAsInt());
        customer.setFullName(customerJson.get("invoice_name").getAsString());

        // Optional fields with safe parsing
        customer.setNote(getStringValue(customerJson, "note", ""));
        // With no image_src the avatar is only the fixed prefix.
        customer.setAvatar("https://cdn.pos-vendor.example/images/content-size/" + getStringValue(customerJson, "image_src", ""));
        customer.setDefault_discout(getIntValue(customerJson, "customer_discount", 0));
        double creditValue = getDoubleValue(customerJson, "credit", 0.0);
        Log.i("CustomerSync", "customer=" + customerJson.get("invoice_name").getAsString()
                + " credit=" + creditValue + " raw=" + customerJson.get("credit"));
        customer.setCredit(creditValue);
        // A missing or unreadable preference defaults to true.
        customer.setEmailReceiptPreference(getBooleanValue(customerJson, "email_receipt_preference", true));
        customer.setContact(getStringValue(customerJson, "contact", ""));
        customer.setDelivery_address(getStringValue(customerJson, "delivery_address", ""));
        customer.setBilling_address(getStringValue(customerJson, "billing_address", ""));

        // Barcode stored in lowercase for case-insensitive search
        customer.setBarcode(getStringValue(customerJson, "barcode", "").toLowerCase());
        customer.setEmail(getStringValue(customerJson, "invoice_email", ""));
        customer.setSynced(true);
    }

    private boolean isNotNull(JsonObject json, String key, boolean defaultValue) {
        try {
            return !json.get(key).isJsonNull();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private double getDoubleValue(JsonObject json, String key, double defaultValue) {
        try {
            return json.get(key).getAsDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A missing key, where get returns null, and a JSON null, whose getAsString throws in Gson,
     * both reach the catch and give the default.
     */
    private String getStringValue(JsonObject json, String key, String defaultValue) {
        try {
            return json.get(key).getAsString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private int getIntValue(JsonObject json, String key, int defaultValue) {
        try {
            return json.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private boolean getBooleanValue(JsonObject json, String key, boolean defaultValue) {
        try {
            // Only the number 1 gives true; 0 or 2 give false, and a missing or non-numeric value
            // gives the caller's default.
            return json.get(key).getAsInt() == 1;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
