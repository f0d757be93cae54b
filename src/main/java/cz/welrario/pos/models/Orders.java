/*
 * Persists one sales order as a row of the Orders table through ActiveAndroid and computes its
 * money figures on demand. Stored fields hold the header: links to table, shift, employee,
 * customer, payment and transport options, amounts, timestamps, fiscal receipt fields and delivery
 * contact data. Totals are not stored; each call queries the ItemsInOrder, PaymentsInOrders and
 * Coupons rows whose orders column equals this row's id, so they reflect the order only after it
 * has been saved. Per-tax methods split item sums by tax and liability_tender and derive net base
 * and tax from gross prices. Printing, e-mailing and backoffice sync are delegated to a Base
 * instance, and the delivery helpers format the pickup time relative to the current clock.
 */
package cz.welrario.pos.models;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.Base;
import cz.welrario.pos.Constant;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.translate.Localization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@Table(name = "Orders")
public class Orders extends Model {

    @Column(name = "invoiceId")
    private String invoiceId = "";

    @Column(name = "cloudId")
    private long cloudId = 0;

    /**
     * When this link is set, setStatus stores a requested status of 1 as 3.
     */
    @Column(name = "dependent_order")
    private Orders dependent_order = null;

    /**
     * Epoch milliseconds; hasPickupTime treats any value above 0 as a set pickup, and the delivery
     * helpers compare it with System.currentTimeMillis().
     */
    @Column(name = "date_of_pickup")
    private long date_of_pickup;

    @Column(name = "tables")
    private Tables table = null;

    @Column(name = "shift")
    private Shifts shift = null;

    @Column(name = "employee")
    private Employees employee = null;

    /**
     * SET_NULL means deleting the referenced customer row clears this column instead of deleting
     * the order.
     */
    @Column(name = "customer", onDelete = Column.ForeignKeyAction.SET_NULL)
    private Customers customer = null;

    @Column(name = "shopid")
    private int shopid;

    @Column(name = "need_send_to_bo")
    private Boolean need_send_to_bo = false;

    @Column(name = "name")
    private String name;

    /**
     * The field name differs from its column, amount_received, so raw SQL must use the column
     * name.
     */
    @Column(name = "amount_received")
    private double received;

    /**
     * Stored unrounded under the column refunded; only getReturnfund(ExchangeRates) rounds it.
     */
    @Column(name = "refunded")
    private double returnfund = 0;

    /**
     * A percentage applied by processDiscount to discountable items only; setDiscount keeps two
     * decimals.
     */
    @Column(name = "discount")
    private double discount;

    @Column(name = "discount_reason")
    private String discount_reason = "";

    @Column(name = "cancel_reason")
    private String cancel_reason = "";

    /**
     * syncWithBackoffice routes statuses 10 to 15 to a different Base call than all other values.
     */
    @Column(name = "status")
    private int status;

    @Column(name = "date_of_created")
    private long date_of_created;

    /**
     * getDate_of_paid and setDate_of_paid both fold any non-positive value to 0.
     */
    @Column(name = "date_of_paid")
    private long date_of_paid;

    @Column(name = "date_of_last_changed")
    private long date_of_last_changed;

    @Column(name = "payment_option")
    private PaymentOptions payment_option;

    @Column(name = "need_invoice_id")
    private Boolean need_invoice_id = true;

    @Column(name = "need_send_to_eet")
    private Boolean need_send_to_eet = false;

    @Column(name = "selected")
    private Boolean selected = false;

    @Column(name = "fik")
    private String fik = "";

    @Column(name = "bkp")
    private String bkp = "";

    @Column(name = "pkp")
    private String pkp = "";

    /**
     * getUuid fills this with a random UUID on first read when it is empty.
     */
    @Column(name = "uuid")
    private String uuid = "";

    @Column(name = "eet_simplified")
    private boolean eet_simplified = false;


    @Column(name = "eet_date")
    private long eet_date;

    @Column(name = "rezim")
    private int rezim = 0;

    @Column(name = "dic_popl")
    private String dic_popl = null;

    @Column(name = "id_provoz")
    private int id_provoz = 0;

    @Column(name = "id_pokl")
    private String id_pokl = null;

    @Column(name = "need_print")
    private boolean need_print = false;

    @Column(name = "need_send_email")
    private boolean need_send_email = false;

    @Column(name = "locked")
    private boolean locked = false;


    @Column(name = "email")
    private String email = "";

    @Column(name = "fullname")
    private String fullname = "";

    @Column(name = "phone")
    private String phone = "";


    @Column(name = "street")
    private String street = "";

    @Column(name = "city")
    private String city = "";

    @Column(name = "postcode")
    private String postcode = "";


    @Column(name = "note")
    private String note = "";


    @Column(name = "source")
    private String source = "";

    @Column(name = "show_alert")
    private boolean show_alert = false;

    @Column(name = "transport_option")
    private TransportOptions transport_option;

    /**
     * The id a pay-at-table service gave this order; its callbacks find the order by it.
     */
    @Column(name = "external_id")
    private String external_id;


    /**
     * Not persisted, so an order loaded from the database through the no-argument constructor has
     * both null until setContext, setBase or one of the print and e-mail methods assigns them;
     * renderTotalPrice and renderTotalDiscount need base.
     */
    private Context context;
    private Base base;

    public TransportOptions getTransport_option() {
        return transport_option;
    }

    public void setTransport_option(TransportOptions transport_option) {
        this.transport_option = transport_option;
    }

    /**
     * Multiplies by 10^places, rounds half up with Math.round and divides back, e.g. round(12.456,
     * 2) gives 1245.6, then 1246, then 12.46. A negative places throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Rounds to whole units, half up: 12.5 gives 13.0 and 12.4 gives 12.0; a null price fails on
     * unboxing.
     */
    public static Double roundingPrices(Double price) {
        return Double.valueOf(Math.round(price));
    }


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isNeed_send_email() {
        return need_send_email;
    }

    public void setNeed_send_email(boolean need_send_email) {
        this.need_send_email = need_send_email;
    }

    public boolean isNeed_print() {
        return need_print;
    }

    public void setNeed_print(boolean need_print) {
        this.need_print = need_print;
    }

    public String getPkp() {
        return pkp;
    }

    public void setPkp(String pkp) {
        this.pkp = pkp;
    }

    /**
     * An SQLiteException thrown by the write is caught and dropped, so callers receive getId()
     * whether or not the row was written.
     */
    @Override
    public Long save() {
        try {
            super.save();
        } catch (SQLiteException e) {

        }
        return getId();
    }

    /**
     * Requires Base to report online with auto-send enabled and the backoffice to be reachable; if
     * either check fails it throws BackofficeException without sending anything. The context must
     * be the MyApplication instance because it is cast to reach isBackoffice_online.
     */
    public void syncWithBackoffice(Context context, Base base) throws OrderException, BackofficeException {
        if (base.isOnline() && base.iscPref_auto_send_to_bo()) {
            if (((MyApplication) context).isBackoffice_online(null, "")) {
                // Statuses 10 to 15 go through deprecationSendToBo; every other status goes
                // through sendToBo.
                switch (status) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        base.deprecationSendToBo(this);
                        break;
                    default:
                        base.sendToBo(this);
                        break;
                }
            } else {
                throw new BackofficeException();
            }
        } else {
            throw new BackofficeException();
        }
    }

    public long getDate_of_paid() {
        // A non-positive stored value, e.g. -1, reads as 0, so callers can test for an unpaid
        // order with a single comparison against 0.
        if (date_of_paid <= 0) return 0;

        return date_of_paid;
    }

    public void setDate_of_paid(long date_of_paid) {
        if (date_of_paid <= 0)
            this.date_of_paid = 0;
        else
            this.date_of_paid = date_of_paid;
    }

    public boolean isEet_simplified() {
        return eet_simplified;
    }

    public void setEet_simplified(boolean eet_simplified) {
        this.eet_simplified = eet_simplified;
    }


    public String getBkp() {
        return bkp;
    }

    public void setBkp(String bkp) {
        this.bkp = bkp;
    }


    public String getFik() {
        return fik;
    }

    public void setFik(String fik) {
        this.fik = fik;
    }


    public String getUuid() {
        // Lazily generates the id and keeps it in the field, so repeated reads return the same
        // value; it reaches the database only when save() runs.
        if (uuid.isEmpty()) {
            this.uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public int getShopid() {
        return shopid;
    }

    public void setShopid(int shopid) {
        this.shopid = shopid;
    }

    public Orders() {
        super();
    }


    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }


    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getName() {
        // Precedence: a stored name wins only when a table is attached and the name differs from
        // the table's name; next comes the customer's full name, then the table name, then the raw
        // name. Example: table T5, name "Walk-in 12:30", no customer returns "Walk-in 12:30"; the
        // same order with no table but a customer returns the customer's name.
        if (!name.isEmpty() && getTable() != null && !getTable().getName().equals(name)) {
            return name;
        } else if (getCustomer() != null) {
            return getCustomer().getFullName();
        } else if (getTable() != null) {
            return getTable().getName();
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored name without the table and customer substitutions applied by getName.
     */
    public String getRealName() {
        return this.name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }


    public Employees getEmployee() {
        return employee;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public Customers getCustomer() {
        return customer;
    }

    public void setCustomer(Customers customer) {
        this.customer = customer;
    }

    public Boolean getNeed_send_to_bo() {
        return need_send_to_bo;
    }

    public void setNeed_send_to_bo(Boolean need_send_to_bo) {
        this.need_send_to_bo = need_send_to_bo;
    }

    public double getReceived() {
        return received;
    }

    public void setReceived(double received) {
        this.received = received;
    }

    public double getReturnfund() {
        return returnfund;
    }

    public void setReturnfund(double returnfund) {
        this.returnfund = returnfund;
    }

    /**
     * Whole units only when the currency code is Constant.ISO_CZK and the payment option is a cash
     * tender, so 12.46 becomes 12.0; otherwise two decimals, 12.46. A payment option must be set
     * whenever the code is Constant.ISO_CZK.
     */
    public double getReturnfund(ExchangeRates rate) {
        // Compares the currency code with == against Constant.ISO_CZK before reading the payment
        // option, so the option is dereferenced only for that code.
        if (rate.getCurrency_code() == Constant.ISO_CZK && getPayment_option().getCash_tender()) {
            return round(returnfund, 0);
        } else {
            return round(returnfund, 2);
        }
    }


    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        // Keeps two decimals, half up: 10.456 becomes 1045.6, then 1046, then 10.46.
        this.discount = (double) Math.round(discount * 100) / 100;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // The remap depends on dependent_order already being set, so setDependentOrder must run
        // before setStatus for it to apply; the constructor sets status while the link is still
        // null, so no remap happens there.
        if (getDependentOrder() != null && status == 1) status = 3;
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getDate_of_created() {
        return date_of_created;
    }

    public void setDate_of_created(long date_of_created) {
        this.date_of_created = date_of_created;
    }

    public long getDate_of_last_changed() {
        return date_of_last_changed;
    }

    public void setDate_of_last_changed(long date_of_last_changed) {
        this.date_of_last_changed = date_of_last_changed;
    }


    public PaymentOptions getPayment_option() {
        return payment_option;
    }

    public void setPayment_option(PaymentOptions payment_option) {
        this.payment_option = payment_option;
    }


    public String getCancel_reason() {
        return cancel_reason;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }


    public String getDiscount_reason() {
        return discount_reason;
    }

    public void setDiscount_reason(String discount_reason) {
        this.discount_reason = discount_reason;
    }


    public Tables getTable() {
        return table;
    }

    public void setTable(Tables table) {
        this.table = table;
    }

    /**
     * Builds a fresh, unsaved order for the logged-in employee. The name is the localized walk-in
     * label plus the current time, e.g. label followed by " 14:05", and every other field is reset
     * to a neutral default. Both arguments must be non-null because the body reads from them
     * immediately.
     */
    public Orders(Context c, Base base) {
        this.context = c;
        this.base = base;

        Localization translator = new Localization(c.getApplicationContext(), base.getLanguageCode());

        Date currentTime = Calendar.getInstance().getTime();


        String name, mTime;

        // SimpleDateFormat uses the device's default time zone, so the time in the name is local
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        mTime = sdf.format(currentTime).toString();


        name = translator.getModel().getWalkIn();


        this.setName(name + " " + mTime);

        this.setReturnfund(0);
        this.setStatus(Base.STATUS_CREATE);
        this.setDate_of_created(System.currentTimeMillis());
        this.setDate_of_last_changed(System.currentTimeMillis());
        this.setEmployee(base.getLoggedEmployee());
        this.setNeed_send_to_eet(base.isEETDefault());
        this.setCancel_reason("");
        // getNewUuid already stores a new UUID in the field; passing its result to setUuid writes
        // the same value again.
        this.setUuid(getNewUuid());
        this.setBkp("");
        this.setCloudId(0);
        this.setCustomer(null);
        this.setDiscount(0);
        this.setEet_simplified(false);
        this.setEet_date(0);
        this.setInvoiceId("");
        this.setNeed_send_to_bo(false);
        this.setPayment_option(null);
        this.setReceived(0);
        this.setShopid(0);
        this.setNeed_Invoice_Id(true);
        this.setTable(null);
    }

    /**
     * Returns the order's lines newest first by last_update, copied into a fresh ArrayList that
     * callers may modify.
     */
    public ArrayList<ItemsInOrder> getItems() {
        ArrayList<ItemsInOrder> returnItems = new ArrayList<ItemsInOrder>();

        List<ItemsInOrder> items = new Select().from(ItemsInOrder.class).where("orders=?", getId()).orderBy("last_update DESC").execute();
        for (ItemsInOrder item : items) {
            returnItems.add(item);
        }

        return returnItems;
    }

    /**
     * Divides the base-currency total by the current currency mode's rate before formatting, e.g.
     * total 250 at rate 25 shows 10.
     */
    public String renderTotalPrice() {
        return this.base.showMoneyNice(getCostTotal() / this.base.getCurrencyMode().getRate());
    }

    public String renderTotalDiscount() {
        return this.base.showMoneyNice(getDiscountTotal() / this.base.getCurrencyMode().getRate());
    }

    public double getCostTotal() {
        double total = 0;
        double discountable = 0;

        // The id is concatenated into the clause; before the first save the id is null and the
        // clause matches no rows, so the total is 0.
        List<ItemsInOrder> items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).execute();
        for (ItemsInOrder item : items) {
            if (item.isDiscountable() && getDiscount() > 0) {
                discountable += (item.getPrice() * item.getAmount());
            } else {
                total += (item.getPrice() * item.getAmount());
            }
        }
        total += this.processDiscount(discountable);

        return round(total, 2);
    }

    public double getDiscountTotal() {
        // Subtracts the discounted total from the undiscounted one, e.g. 250 - 230 = 20; both
        // calls query the items again.
        return round(getBeforeDiscount() - getCostTotal(), 2);
    }

    public double getBeforeDiscount() {
        double total = 0;
        List<ItemsInOrder> items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).execute();
        for (ItemsInOrder item : items) {
            total += (item.getPrice() * item.getAmount());
        }
        return round(total, 2);
    }

    /**
     * Counts only payments that are not reversals; the order's coupons are subtracted as at the
     * cash desk. The result is not rounded, and it goes negative when the order is overpaid.
     */
    public double getNeedAmountToPaid() {
        // Payments flagged as reversals are left out, so a reversed payment no longer reduces the
        // amount due.
        List<PaymentsInOrders> items = new Select().from(PaymentsInOrders.class).where("orders = " + this.getId() + " AND reversal = 0").execute();
        double payed = 0;
        for (PaymentsInOrders item : items) {
            payed += item.getAmount();
        }
        // Example: cost 230, coupons 30 and non-reversed payments 150 leave 50 to pay.
        return getCostTotal() - getCouponsAmount() - payed;
    }

    /** The summed amounts of the order's coupons. */
    public double getCouponsAmount() {
        double amount = 0;
        for (Coupons coupon : getCoupons()) {
            amount += coupon.getAmount();
        }
        return amount;
    }

    public double getTotalPayed() {
        List<PaymentsInOrders> items = new Select().from(PaymentsInOrders.class).where("orders = " + this.getId() + " AND reversal = 0").execute();
        double payed = 0;
        for (PaymentsInOrders item : items) {
            payed += item.getAmount();
        }
        return payed;
    }

    /**
     * Computes cost / 100 * discount and subtracts it, e.g. 200 with 10 gives 20 off and returns
     * 180. Any discount above 0 is applied without an upper limit; 0 or less returns the cost
     * unchanged.
     */
    public double processDiscount(double cost) {
        if (getDiscount() > 0) {
            double percentage = cost / 100 * getDiscount();
            cost -= percentage;
        }
        return cost;
    }

    /**
     * Same split and discount logic as getCostTotalByTax, but only for items whose
     * liability_tender is 3. Items match the given tax by reference (==), so the Taxes object must
     * be the same instance the items return.
     */
    public double getEetPouzitZboziTotalByTax(Taxes tax) {
        double total = 0;
        double discountable = 0;

        if (tax == null) return 0;

        List<ItemsInOrder> items = null;
        try {
            // A NullPointerException while building or running the query ends the method with 0.
            items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).where("liability_tender=?", 3).execute();
        } catch (NullPointerException e) {
            return total;
        }
        for (ItemsInOrder item : items) {
            if (item.getTax() == tax) {
                if (item.isDiscountable() && getDiscount() > 0) {
                    discountable += (item.getPrice() * item.getAmount());
                } else {
                    total += (item.getPrice() * item.getAmount());
                }
            }
        }

        total += this.processDiscount(discountable);

        if (total == 0) return total;
        return round(total, 2);
    }


    /**
     * Gross sales for one tax over items with liability_tender 0, with the order discount applied
     * to discountable lines, rounded to two decimals; a null tax returns 0.
     */
    public double getCostTotalByTax(Taxes tax) {
        double total = 0;
        double discountable = 0;

        if (tax == null) return 0;

        List<ItemsInOrder> items = null;
        try {
            items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).where("liability_tender=?", 0).execute();
        } catch (NullPointerException e) {
            return total;
        }
        for (ItemsInOrder item : items) {
            if (item.getTax() == tax) {
                if (item.isDiscountable() && getDiscount() > 0) {
                    discountable += (item.getPrice() * item.getAmount());
                } else {
                    total += (item.getPrice() * item.getAmount());
                }
            }
        }

        total += this.processDiscount(discountable);

        if (total == 0) return total;
        return round(total, 2);
    }


    /**
     * Adds the per-tax amounts of every Taxes row with used true; the sum itself is not rounded
     * again.
     */
    public double getTaxTotal() {
        double total = 0;

        List<Taxes> taxes = new Select().from(Taxes.class).where("used =?", true).execute();
        for (Taxes tax : taxes) {
            total += getTaxTotalByTax(tax);
        }

        return total;
    }

    /**
     * The cost total rounded to whole units, e.g. 230.49 gives 230.0 and 230.5 gives 231.0.
     */
    public Double getRoundedCost() {
        return roundingPrices(getCostTotal());
    }

    /**
     * Tax is gross minus net base for this tax, e.g. gross 121 at 21 % gives base 100 and tax
     * 21.00. Zero or negative gross sales leave the result at 0, and a NullPointerException inside
     * is caught and also yields 0.
     */
    public double getTaxTotalByTax(Taxes tax) {
        double total = 0;

        if (tax == null) return total;

        try {
            Double sales = this.getCostTotalByTax(tax);
            if (sales > 0) {
                total = sales - getZakladTotalByTax(tax);
                total = nicePrice(total);
            }
        } catch (NullPointerException e) {

        }

        return total;
    }

    /**
     * Rounds the liability_tender 3 total for this tax to two decimals; a null tax returns 0.
     */
    public double getPouzitZbozTotalByTax(Taxes tax) {
        double total = 0;
        if (tax == null) return total;
        Double subTotal = this.getEetPouzitZboziTotalByTax(tax);
        try {
            total = nicePrice(subTotal);
        } catch (NullPointerException e) {
        }
        return total;
    }

    /**
     * Net base from gross: sales / (1 + rate / 100), e.g. 121 / 1.21 = 100.00. Unlike the other
     * per-tax methods it has no null check, so tax must be non-null.
     */
    public double getZakladTotalByTax(Taxes tax) {
        double total = 0;
        Double sales = this.getCostTotalByTax(tax);
        double tax_tax = tax.getTax();

        total = sales / (1.0 + tax_tax / 100.0);

        return nicePrice(total);
    }

    /**
     * Two decimals via round; a null price fails on unboxing.
     */
    public double nicePrice(Double price) {
        return round(price, 2);
    }

    public long getEet_date() {
        return eet_date;
    }

    public void setEet_date(long eet_date) {
        this.eet_date = eet_date;
    }

    public Boolean getNeed_send_to_eet() {
        return need_send_to_eet;
    }

    public void setNeed_send_to_eet(Boolean need_send_to_eet) {
        this.need_send_to_eet = need_send_to_eet;
    }

    /**
     * Each output method stores the given Base on the order before delegating, so later calls such
     * as renderTotalPrice reuse it.
     */
    public void sendBonyToKitchen(Base base) {
        this.base = base;
        this.base.PrintToKitchen(this);
    }

    public void sendBonyToBar(Base base) {
        this.base = base;
        this.base.PrintToBar(this);
    }

    public void printInvoice(Base base) {
        this.base = base;
        this.base.PrintInvoice(this, false);
    }

    public void emailReceipt(Base base, String email) {
        this.base = base;
        this.base.EmailInvoice(this, email);
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setBase(Base base) {
        this.base = base;
    }

    public void setNeed_Invoice_Id(boolean status) {
        need_invoice_id = status;
    }

    public int getId_provoz() {
        return id_provoz;
    }

    public void setId_provoz(int id_provoz) {
        this.id_provoz = id_provoz;
    }


    public int getRezim() {
        return rezim;
    }

    public void setRezim(int rezim) {
        this.rezim = rezim;
    }


    public String getDic_popl() {
        return dic_popl;
    }

    public void setDic_popl(String dic_popl) {
        this.dic_popl = dic_popl;
    }


    public String getId_pokl() {
        return id_pokl;
    }

    public void setId_pokl(String id_pokl) {
        this.id_pokl = id_pokl;
    }

    /**
     * Unlike getUuid, this always replaces the stored id with a new random one.
     */
    public String getNewUuid() {
        this.uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public Orders getDependentOrder() {
        return dependent_order;
    }

    public void setDependentOrder(Orders dependent_order) {
        this.dependent_order = dependent_order;
    }

    public long getDate_of_pickup() {
        return date_of_pickup;
    }

    public void setDate_of_pickup(long date_of_pickup) {
        this.date_of_pickup = date_of_pickup;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }


    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Transport types 1, 2 and 3 all give full name and phone joined with no separator; any other
     * type, or no transport option, gives "".
     */
    public String getDeliveryShortInfo() {
        String info = "";

        if(getTransport_option() != null) {
            int transportOption = getTransport_option().getTransport_type_id();

            if (transportOption == 1) {
                info = getFullname() + getPhone();
            } else if (transportOption == 2) {
                info = getFullname() + getPhone();
            } else if (transportOption == 3) {
                info = getFullname() + getPhone();
            }
        }

        return info;
    }

    /**
     * The transport option must be set because its type is read first. Type 1 gives ""; other
     * types build "street, city, postcode", and empty parts still leave their separator, e.g. an
     * empty city gives "Main 1, , 11000".
     */
    public String getDeliveryAddress() {
        int transportOption = getTransport_option().getTransport_type_id();
        String info = "";

        // transport type 1 has no delivery address
        if (transportOption != 1) {
            if(getStreet() != null) {
                info += getStreet() + ", ";
            }

            if(getCity() != null) {
                info += getCity() + ", ";
            }

            if(getPostcode() != null) {
                info += getPostcode();
            }
        } else {
            info = "";
        }


        return info;
    }

    /**
     * Chooses the unit by distance from now: under one hour in minutes, under 48 hours in hours,
     * otherwise in days, then appends a line with the pickup as dd.MM HH:mm. Without a transport
     * option only the space, newline and date are returned.
     */
    public String getDeliveryTimeRemain() {
        String remain = "";
        if(getTransport_option() != null){
            if(getDate_of_pickup() < (System.currentTimeMillis() + 3600000)) {
                // The long division truncates toward zero before rounding, e.g. 90 minutes ahead
                // falls in the hour branch and 5,400,000 / 3,600,000 gives "1 h.".
                long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 60000);
                remain = pickup + " min.";
            } else if (getDate_of_pickup() < (System.currentTimeMillis() + (48 * 3600000))) {
                long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 3600000);
                remain = pickup + " h.";
            } else {
                long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 86400000);
                remain = pickup + " d.";
            }
        }

        long now = System.currentTimeMillis();
        long pickup = getDate_of_pickup();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        String dateText = sdf.format(new Date(pickup));

        remain += " \n"+ dateText;

        return remain;
    }

    /**
     * Same relative text as getDeliveryTimeRemain without the date line, or "" when no transport
     * option is set.
     */
    public String getDeliveryRemainTime() {
        if (getTransport_option() != null) {
            return remainTime();

        }
        return "";
    }

    /**
     * Only DAY_OF_MONTH is compared, so a pickup on the same day number in another month counts as
     * today and gets no relative part; the date line is appended in every case, transport option
     * or not.
     */
    public String getDeliveryTimeInfo() {

        String remain = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDate_of_pickup());

        Calendar calNow = Calendar.getInstance();

        if(getTransport_option() != null) {

            if (calNow.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date resultdate = new Date(getDate_of_pickup());
            } else {
                if (getDate_of_pickup() < (System.currentTimeMillis() + (48 * 3600000))) {
                    long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 3600000);
                    remain += pickup + " h.";
                } else {
                    long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 86400000);
                    remain += pickup + " d.";
                }
            }
        }



        long now = System.currentTimeMillis();
        long pickup = getDate_of_pickup();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        String dateText = sdf.format(new Date(pickup));

        remain += " \n"+ dateText;

        return remain;
    }

    /**
     * Pickups already past give zero or negative values, e.g. 30 seconds overdue is -30,000 /
     * 60,000, which truncates to 0 and returns "0 min.".
     */
    private String remainTime() {

        if (getDate_of_pickup() < (System.currentTimeMillis() + 3600000)) {
            long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 60000);
            return pickup + " min.";
        } else if (getDate_of_pickup() < (System.currentTimeMillis() + (48 * 3600000))) {
            long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 3600000);
            return pickup + " h.";
        } else {
            long pickup = Math.round((getDate_of_pickup() - (System.currentTimeMillis())) / 86400000);
            return pickup + " d.";
        }
    }

    /**
     * True once non-reversed payments reach the cost total less the coupons. An order with no items
     * and no payments also counts as paid.
     */
    public boolean isPayed() {
        // Example: non-reversed payments 200, cost 230 and coupons 30 give 0, which counts as
        // paid.
        return (getTotalPayed() - getCostTotal() + getCouponsAmount()) >= 0;
    }

    public boolean hasPickupTime() {
        return (getDate_of_pickup() > 0);
    }

    /**
     * Today requires the same year and day of year. The tomorrow test only subtracts day-of-month
     * numbers, so the 31st to the 1st gives -30 and falls through to the full "dd. MM HH:mm" form.
     */
    public String getDeliveryPickupInfo(Context context) {
        String info = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDate_of_pickup());

        Calendar calNow = Calendar.getInstance();

        if(calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calNow.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(getDate_of_pickup());
            info += context.getResources().getString(R.string.Today) + " " + sdf.format(resultdate);
        } else {
            if ((cal.get(Calendar.DAY_OF_MONTH) - calNow.get(Calendar.DAY_OF_MONTH)) == 1) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date resultdate = new Date(getDate_of_pickup());
                info += context.getResources().getString(R.string.Tommorow) + " " + sdf.format(resultdate);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MM HH:mm");
                info = sdf.format(new Date(getDate_of_pickup()));
            }
        }

        return info;
    }

    /**
     * Mirrors getDeliveryPickupInfo for the creation time, with a day-of-month difference of -1
     * shown as yesterday; the same difference across a month boundary falls through to the full
     * date.
     */
    public String getCreatedDateInfo(Context context) {
        String info = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDate_of_created());

        Calendar calNow = Calendar.getInstance();

        if(calNow.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && calNow.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date resultdate = new Date(getDate_of_created());
            info += context.getResources().getString(R.string.Today) + " " + sdf.format(resultdate);
        } else {
            if ((cal.get(Calendar.DAY_OF_MONTH) - calNow.get(Calendar.DAY_OF_MONTH)) == -1) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date resultdate = new Date(getDate_of_created());
                info += context.getResources().getString(R.string.Yesterday) + " " + sdf.format(resultdate);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MM HH:mm");
                info = sdf.format(new Date(getDate_of_created()));
            }
        }

        return info;
    }

    /**
     * True as soon as one item with liability_tender 0 reports getTaxSales() above 0; a
     * NullPointerException during the query yields false.
     */
    public boolean hasTax() {
        List<ItemsInOrder> items = null;
        try {
            items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).where("liability_tender=?", 0).execute();
        } catch (NullPointerException e) {
            return false;
        }
        for (ItemsInOrder item : items) {
            if(item.getTaxSales() > 0) return true;
        }
        return false;
    }

    /**
     * Any nonzero amount counts, negative amounts included, so an order whose lines all have
     * amount 0 reports no items.
     */
    public boolean hasItemInOrder() {
        List<ItemsInOrder> items = null;
        try {
            items = new Select().from(ItemsInOrder.class).where("orders=" + this.getId()).execute();
        } catch (NullPointerException e) {
            return false;
        }
        for (ItemsInOrder item : items) {
            if(item.getAmount() != 0) return true;
        }
        return false;
    }

    public Shifts getShift() {
        return shift;
    }

    public void setShift(Shifts shift) {
        this.shift = shift;
    }

    public void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    public List<Coupons> getCoupons() {
        // Coupons are looked up by this order's id on each call; an unsaved order has no id to
        // match.
        return new Select().from(Coupons.class).where("orders = ?", getId()).execute();
    }

    /**
     * The summed amounts of the order's lines, e.g. 2 pieces and 0.5 kg give 2.5.
     */
    public double getTotalItemsCount() {
        // getItems runs a fresh query, so the count reflects lines saved at the time of the call.
        double count = 0;
        for (ItemsInOrder item : getItems()) {
            count += item.getAmount();
        }
        return count;
    }

    /**
     * The loyalty card linked to this order, or null.
     */
    public LoyaltyProgramCard getLoyaltyCard() {
        // executeSingle takes one matching link row, so if several cards are linked to the order
        // only one of them is returned.
        LoyaltyCardOrder cardOrder = new Select().from(LoyaltyCardOrder.class).where("orders = ?", getId()).executeSingle();
        return cardOrder != null ? cardOrder.getCard() : null;
    }

    /**
     * The uniq code of the linked loyalty card, or "" when none is linked.
     */
    public String getLoyaltyCardUuid() {
        LoyaltyProgramCard card = getLoyaltyCard();
        // An empty string rather than null lets callers concatenate or compare the result without
        // a null check.
        return card != null ? card.getUniq() : "";
    }

    public boolean isShow_alert() {
        return show_alert;
    }

    public void setShow_alert(boolean show_alert) {
        this.show_alert = show_alert;
    }
}
