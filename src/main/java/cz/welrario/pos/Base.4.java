package cz.welrario.pos;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.utils.JsonUtils;

import io.sentry.core.Sentry;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity base holding the import of one server order into the local ActiveAndroid tables.
 */
public class Base extends AppCompatActivity {

    private Context context;

    /**
     * Inserts or updates the local order matching the JSON's id, then rebuilds its item lines and
     * payments. The order is returned in every case.
     */
    public Orders saveOrderByJson(JsonElement orderJson, boolean fromLoadAllData, boolean fromUpdateCreate) {
        // Orders are matched to local rows by the server id kept in cloudId. No match means the
        // order is new.
        Orders order = new Select().from(Orders.class).where("cloudId = ?", orderJson.getAsJsonObject().get("id").getAsLong()).executeSingle();
        if (order == null) {
            order = new Orders();
            order.setStatus(orderJson.getAsJsonObject().get("status_id").getAsInt());

            // Source is needed before the alert check below. A JSON null makes getAsString throw
            // UnsupportedOperationException, which gives an empty source.
            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }

            // Status 7, and status 2 coming from the "woocomerce" source, mark the order for an
            // alert. Only the second case plays a sound in this branch; status 7 gets its sound
            // after the save below.
            if (order.getStatus() == 7 || (order.getStatus() == 2 && order.getSource().equals("woocomerce"))) {
                order.setShow_alert(true);
                if (order.getStatus() == 2 && order.getSource().equals("woocomerce")) {
                    // This branch runs only for orders not yet stored, so the sound plays once, on
                    // first arrival.
                    MediaPlayer alert = MediaPlayer.create(context, R.raw.positive);
                    alert.start();
                }
            }

            // The server's note fills the order name. delivery_note fills the note field below.
            try {
                order.setName(orderJson.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }
            try {
                order.setFullname(orderJson.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }
            try {
                order.setStreet(orderJson.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(orderJson.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(orderJson.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(orderJson.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(orderJson.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                order.setNote(orderJson.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try {
                order.setDiscount(orderJson.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                order.setDiscount(0.0);
            }
            try {
                order.setDiscount_reason(orderJson.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setDiscount_reason("");
            }

            // These two dates have no catch, so an absent or null value aborts the import before
            // the order is saved. The server sends seconds, and multiplying by 1000 gives
            // milliseconds, e.g. 1500000000 becomes 1500000000000.
            order.setDate_of_created(orderJson.getAsJsonObject().get("date_of_created").getAsLong() * 1000);
            order.setDate_of_last_changed(orderJson.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000);
            try {
                // An absent date_of_paid is stored as 0.
                order.setDate_of_paid(orderJson.getAsJsonObject().get("date_of_paid").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_paid(0L);
            }
            try {
                order.setDate_of_pickup(orderJson.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_pickup(0L);
            }
            // Storing the server id lets the lookup at the top find this order on the next sync
            // instead of inserting a duplicate.
            order.setCloudId(orderJson.getAsJsonObject().get("id").getAsLong());
            try {
                // executeSingle returns null when no local payment option has this id, so an
                // unknown id also leaves the option null.
                order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setPayment_option(null);
            }

            try {
                order.setTransport_option(new Select().from(TransportOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("transport_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTransport_option(null);
            }
            try {
                order.setInvoiceId(orderJson.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setInvoiceId("");
            }
            try {
                order.setBkp(orderJson.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setBkp("");
            }
            try {
                order.setFik(orderJson.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFik("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }
            try {
                order.setRezim(orderJson.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setRezim(0);
            }
            try {
                order.setId_pokl(orderJson.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_pokl("");
            }
            try {
                order.setId_provoz(orderJson.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_provoz(0);
            }
            try {
                order.setDic_popl(orderJson.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setDic_popl("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }

            try {
                order.setUuid(orderJson.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setUuid("");
            }


            try {
                // The lookup column differs per model: customerId for customers, cloud_id for
                // tables and items, cloudId for the others.
                order.setCustomer(new Select().from(Customers.class).where("customerId = ?", orderJson.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            }
            try {
                order.setEmployee(new Select().from(Employees.class).where("cloudId = ?", orderJson.getAsJsonObject().get("employee_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setEmployee(null);
            }
            try {
                order.setTable(new Select().from(Tables.class).where("cloud_id = ?", orderJson.getAsJsonObject().get("table_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTable(null);
            }
            // The order now mirrors the server copy, so it is not queued for upload.
            order.setNeed_send_to_bo(false);
            try {
                order.setNeed_send_to_eet(orderJson.getAsJsonObject().get("eet").getAsBoolean());
            } catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            // The shift starts as null and is set only when the whole block succeeds. A
            // NullPointerException from any missing shift field leaves the order without a shift,
            // and an unsaved new shift is discarded.
            order.setShift(null);
            try {

                // Both an absent key and an explicit JSON null mean the order has no shift.
                if (orderJson.getAsJsonObject().get("shift") != null && !orderJson.getAsJsonObject().get("shift").isJsonNull()) {
                    JsonObject shift = orderJson.getAsJsonObject().get("shift").getAsJsonObject();
                    // An existing local shift is reused as it is. Fields are copied only when the
                    // shift is not yet stored, so later server changes to a known shift are not
                    // applied.
                    Shifts shiftNew = new Select().from(Shifts.class).where("cloudId = ?", shift.get("id").getAsInt()).executeSingle();
                    if (shiftNew == null) {
                        shiftNew = new Shifts();
                        shiftNew.setCloudId(shift.get("id").getAsLong());
                        shiftNew.setAmountOnOpen(shift.get("start").getAsDouble());
                        try {
                            shiftNew.setRegister_id(shift.get("register_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setRegister_id(null);
                        }
                        try {
                            shiftNew.setAmountOnClose(shift.get("end").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setAmountOnClose(0D);
                        }
                        try {
                            shiftNew.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", shift.get("start_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_open(null);
                        }
                        try {
                            shiftNew.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", shift.get("end_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_close(null);
                        }
                        // Seconds become milliseconds, as for the order dates.
                        shiftNew.setStartTime(shift.get("start_time").getAsLong() * 1000);
                        shiftNew.setEndTime(shift.get("end_time").getAsLong() * 1000);
                        shiftNew.save();
                    }
                    order.setShift(shiftNew);
                }
            } catch (NullPointerException e) {
            }
            order.save();
        } else {
            // An order still waiting to be sent to the back office keeps its local state:
            // returning here skips every field below and also the rebuild of its items and
            // payments.
            if (order.getNeed_send_to_bo()) {
                return order;
            }
            // The alert flag is cleared on every update, so it stays set only after the first
            // import of an order.
            order.setShow_alert(false);
            order.setStatus(orderJson.getAsJsonObject().get("status_id").getAsInt());
            try {
                order.setName(orderJson.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }

            try {
                // NumberFormatException covers a discount sent as a non-numeric string.
                order.setDiscount(orderJson.getAsJsonObject().get("discount").getAsDouble());
            } catch (NumberFormatException | UnsupportedOperationException e) {
                order.setDiscount(0.0);
            }

            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }

            try {
                order.setDiscount_reason(orderJson.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setDiscount_reason("");
            }

            order.setDate_of_created(orderJson.getAsJsonObject().get("date_of_created").getAsLong() * 1000);
            order.setDate_of_last_changed(orderJson.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000);
            try {
                order.setDate_of_paid(orderJson.getAsJsonObject().get("date_of_paid").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_paid(0L);
            }
            try {
                order.setDate_of_pickup(orderJson.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_pickup(0L);
            }
            try {
                order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setPayment_option(null);
            }

            try {
                order.setTransport_option(new Select().from(TransportOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("transport_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTransport_option(null);
            }
            try {
                order.setInvoiceId(orderJson.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setInvoiceId("");
            }
            try {
                order.setUuid(orderJson.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setUuid("");
            }

            try {
                order.setFullname(orderJson.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setStreet(orderJson.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(orderJson.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(orderJson.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(orderJson.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(orderJson.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                order.setNote(orderJson.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try {
                order.setBkp(orderJson.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setBkp("");
            }
            try {
                order.setFik(orderJson.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFik("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }
            try {
                order.setRezim(orderJson.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setRezim(0);
            }
            try {
                order.setId_pokl(orderJson.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_pokl("");
            }
            try {
                order.setId_provoz(orderJson.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_provoz(0);
            }
            try {
                order.setDic_popl(orderJson.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setDic_popl("");
            }

            try {
                order.setCustomer(new Select().from(Customers.class).where("customerId = ?", orderJson.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            } catch (NumberFormatException e) {
                order.setCustomer(null);
            }
            try {
                order.setEmployee(new Select().from(Employees.class).where("cloudId = ?", orderJson.getAsJsonObject().get("employee_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setEmployee(null);
            }
            try {
                order.setTable(new Select().from(Tables.class).where("cloud_id = ?", orderJson.getAsJsonObject().get("table_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTable(null);
            }
            order.setNeed_send_to_bo(false);
            try {
                order.setNeed_send_to_eet(orderJson.getAsJsonObject().get("eet").getAsBoolean());
            } catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            order.setShift(null);
            try {
                // An absent shift key throws NullPointerException here. It is caught below, so the
                // result matches a JSON null: no shift.
                if (!orderJson.getAsJsonObject().get("shift").isJsonNull()) {
                    JsonObject shift = orderJson.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shiftNew = new Select().from(Shifts.class).where("cloudId = ?", shift.get("id").getAsInt()).executeSingle();
                    if (shiftNew == null) {
                        shiftNew = new Shifts();
                        shiftNew.setCloudId(shift.get("id").getAsLong());
                        shiftNew.setAmountOnOpen(shift.get("start").getAsDouble());
                        try {
                            shiftNew.setRegister_id(shift.get("register_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setRegister_id(null);
                        }
                        try {
                            shiftNew.setAmountOnClose(shift.get("end").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setAmountOnClose(0D);
                        }
                        try {
                            shiftNew.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", shift.get("start_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_open(null);
                        }
                        try {
                            shiftNew.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", shift.get("end_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_close(null);
                        }
                        shiftNew.setStartTime(shift.get("start_time").getAsLong() * 1000);
                        shiftNew.setEndTime(shift.get("end_time").getAsLong() * 1000);

                        shiftNew.save();
                    }
                    order.setShift(shiftNew);
                }

            } catch (NullPointerException e) {
            }

            order.save();

        }
        // This runs for both new and updated orders, so the sound repeats on every sync while the
        // order keeps status 7.
        if (order.getStatus() == 7) {
            MediaPlayer alert = MediaPlayer.create(context, R.raw.positive);
            alert.start();
        }
        // Items are replaced wholesale: every local line of this order is deleted before the JSON
        // is read, so an absent or null items_in_order leaves the order with no items. getId() is
        // set here because the order was either loaded from the database or saved just above.
        new Delete().from(ItemsInOrder.class).where("orders = ?", order.getId()).execute();
        try {
            // A JSON null is never an array, so this test skips the rebuild only for null. Lines
            // deleted above stay deleted.
            if (orderJson.getAsJsonObject().get("items_in_order").isJsonNull() && !orderJson.getAsJsonObject().get("items_in_order").isJsonArray()) {
            } else {
                JsonArray itemsJson = orderJson.getAsJsonObject().get("items_in_order").getAsJsonArray();
                for (int j = 0; j < itemsJson.size(); j++) {
                    JsonElement itemOrder = itemsJson.get(j);
                    ItemsInOrder itemInOrderNew = new ItemsInOrder();
                    itemInOrderNew.setCloudId(itemOrder.getAsJsonObject().get("id").getAsLong());
                    try {
                        itemInOrderNew.setItem(new Select().from(Items.class).where("cloud_id = ?", itemOrder.getAsJsonObject().get("item_id").getAsLong()).executeSingle());
                    } catch (UnsupportedOperationException | NumberFormatException e) {
                        itemInOrderNew.setItem(null);
                    }
                    // The line id and amount have no own catch. An absent key throws to the outer
                    // catch, which stops the loop with earlier lines already saved.
                    itemInOrderNew.setAmount(itemOrder.getAsJsonObject().get("amount").getAsDouble());
                    try {
                        itemInOrderNew.setShippingToPrinter(itemOrder.getAsJsonObject().get("shipping_to_printer").getAsDouble());
                    } catch (NullPointerException | UnsupportedOperationException e) {
                        itemInOrderNew.setShippingToPrinter(0D);
                    }
                    try {
                        itemInOrderNew.setPrinter(itemOrder.getAsJsonObject().get("printer_id").getAsInt());
                    } catch (NullPointerException | UnsupportedOperationException e) {
                        itemInOrderNew.setPrinter(0);
                    }
                    try {
                        itemInOrderNew.setNote(itemOrder.getAsJsonObject().get("note").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setNote("");
                    }
                    try {
                        // The parent line is looked up by cloud_id among stored lines. This
                        // order's old lines were deleted above, so a parent is found only if it
                        // appears earlier in this same array. Any failure leaves the dependent
                        // item unset.
                        itemInOrderNew.setDependent_item(new Select().from(ItemsInOrder.class).where("cloud_id = ?", itemOrder.getAsJsonObject().get("dependent_item_id").getAsInt()).executeSingle());
                    } catch (RuntimeException e) {
                    }
                    try {
                        itemInOrderNew.setNameOfDiscount(itemOrder.getAsJsonObject().get("discount_reason").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setNameOfDiscount("");
                    }
                    try {
                        itemInOrderNew.setDiscount(itemOrder.getAsJsonObject().get("discount").getAsDouble());
                    } catch (NumberFormatException e) {
                        itemInOrderNew.setDiscount(0D);
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setDiscount(0D);
                    }
                    try {
                        itemInOrderNew.setDiscount_in_amount(itemOrder.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    } catch (NumberFormatException | UnsupportedOperationException e) {
                        itemInOrderNew.setDiscount_in_amount(0D);
                    }
                    try {
                        itemInOrderNew.setName(itemOrder.getAsJsonObject().get("name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setName("");
                    }
                    try {
                        itemInOrderNew.setPrice(Double.parseDouble(String.valueOf(itemOrder.getAsJsonObject().get("price_before_discount").getAsDouble())));
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        itemInOrderNew.setPrice(0D);
                    }
                    try {
                        itemInOrderNew.setTax(new Select().from(Taxes.class).where("cloudId = ?", itemOrder.getAsJsonObject().get("tax_id").getAsLong()).executeSingle());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setTax(null);
                    }
                    // Each line points at the order saved above. This is the key used by the
                    // delete at the start of the next import.
                    itemInOrderNew.setOrders(order);
                    itemInOrderNew.save();
                }
            }
        } catch (NullPointerException e) {

        }
        try {

            // The array is fetched before the delete, so an absent payments key throws and the
            // existing local payments stay. Only a present array replaces them.
            JsonArray paymentsJson = orderJson.getAsJsonObject().get("payments").getAsJsonArray();
            new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
            String date;
            for (int j = 0; j < paymentsJson.size(); j++) {
                JsonElement paymentOrder = paymentsJson.get(j);
                date = paymentOrder.getAsJsonObject().get("date").getAsString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The date is parsed in the device's default time zone into epoch milliseconds. A
                // ParseException ends the loop at the outer catch, so payments before the bad one
                // stay saved and the rest are skipped.
                Date d = sdf.parse(date);

                PaymentsInOrders paymentsInOrdersNew = new PaymentsInOrders();
                paymentsInOrdersNew.setCloud_id(paymentOrder.getAsJsonObject().get("id").getAsLong());
                paymentsInOrdersNew.setDate(d.getTime());

                // A payment option or currency not found locally is stored as null.
                paymentsInOrdersNew.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", paymentOrder.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
                paymentsInOrdersNew.setOrder(order);
                paymentsInOrdersNew.setAmount(paymentOrder.getAsJsonObject().get("amount").getAsDouble());
                paymentsInOrdersNew.setReceivedAmount(paymentOrder.getAsJsonObject().get("amount_received").getAsDouble());
                paymentsInOrdersNew.setTipAmount(paymentOrder.getAsJsonObject().get("amount_tip").getAsDouble());

                paymentsInOrdersNew.setCurrency(new Select().from(ExchangeRates.class).where("cloudId = ?", paymentOrder.getAsJsonObject().get("currency_id").getAsLong()).executeSingle());
                paymentsInOrdersNew.setBatch_number(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("batch_number"), ""));
                paymentsInOrdersNew.setTransaction_id(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("transaction_id"), ""));
                paymentsInOrdersNew.setTerminal_id(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("terminal_id"), ""));
                paymentsInOrdersNew.setCard_type(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("card_type"), ""));
                paymentsInOrdersNew.setCard_number(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("card_number"), ""));
                paymentsInOrdersNew.setAid_identifier(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("aid_identifier"), ""));
                paymentsInOrdersNew.setAuthorization_code(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("authorization_code"), ""));
                paymentsInOrdersNew.setPresentationMode(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("presentation_mode"), ""));
                paymentsInOrdersNew.setSequenceNumber(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("sequence_number"), ""));
                paymentsInOrdersNew.setMerchantId(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("merchant_id"), ""));
                paymentsInOrdersNew.setTransactionType(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("transaction_type"), ""));
                paymentsInOrdersNew.setRequest(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("request"), ""));
                paymentsInOrdersNew.setResponse(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("response"), ""));
                // Only a value of exactly 1 marks the payment as a reversal.
                paymentsInOrdersNew.setReversal(paymentOrder.getAsJsonObject().get("reversal").getAsInt() == 1);
                paymentsInOrdersNew.setStatusCode(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("status_code"), ""));
                paymentsInOrdersNew.setPrintText(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("print_text"), ""));
                paymentsInOrdersNew.save();
            }
        } catch (NullPointerException e) {
        } catch (ParseException e) {
            // Parse failures are reported to Sentry; other payments after the failing one are not
            // imported.
            Sentry.captureMessage(e.getMessage());
        }
        // After an early return the caller gets the stored order unchanged. Otherwise it gets the
        // order with its fields, items and payments refreshed from the JSON.
        return order;
    }
}
