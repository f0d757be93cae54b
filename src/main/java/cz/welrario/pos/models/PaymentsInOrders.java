/*
 * Maps one payment made against an order to a database row through ActiveAndroid, and also holds
 * the card-terminal details of that transaction. Setters normalise what they receive: amounts are
 * rounded to two decimals, and terminal transaction types and presentation modes are mapped onto a
 * fixed set of values. getReceivedAmount, recountTip and getReturnAmount derive the tendered
 * amount, tip and change from amount, received_amount and tip_amount. For cash-tender payment
 * options they also round. The payment option must be set before any of these are called, and the
 * terminal id must be set before the print text.
 */
package cz.welrario.pos.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.R;
import cz.welrario.pos.utils.Utils;

@Table(name = "PaymentsInOrders")
public class PaymentsInOrders extends Model {

    /**
     * CASCADE removes this payment row when the referenced order is deleted; the payment option
     * and currency columns below behave the same way.
     */
    @Column(name = "orders", onDelete = Column.ForeignKeyAction.CASCADE)
    private Orders order;

    @Column(name = "payment", onDelete = Column.ForeignKeyAction.CASCADE)
    private PaymentOptions payment;
    @Column(name = "data")
    private String data;
    @Column(name = "currency", onDelete = Column.ForeignKeyAction.CASCADE)
    private ExchangeRates currency;
    @Column(name = "date")
    private long date;
    @Column(name = "cloud_id")
    private long cloud_id = 0;

    /**
     * Null until setAmount runs, and getReceivedAmount unboxes it, so a payment must get an amount
     * before any derived value is read.
     */
    @Column(name = "amount")
    private Double amount;

    /**
     * Starts at 0.0 so that getReturnAmount can add the tip before any tip is set.
     */
    @Column(name = "tip_amount")
    private Double tip_amount = 0.0;
    @Column(name = "batch_number")
    private String batch_number = "";
    @Column(name = "aid_identifier")
    private String aid_identifier;
    @Column(name = "authorization_code")
    private String authorization_code;
    @Column(name = "card_number")
    private String card_number;

    @Column(name = "card_type")
    private String card_type;

    @Column(name = "terminal_id")
    private String terminal_id;

    @Column(name = "transaction_id")
    private String transaction_id;

    @Column(name = "transaction_type")
    private String transaction_type;

    @Column(name = "print_text")
    private String print_text;

    @Column(name = "received_amount")
    private Double received_amount;

    @Column(name = "receipt_number")
    private String receipt_number;

    @Column(name = "request")
    private String request;

    @Column(name = "response")
    private String response;

    @Column(name = "status_code")
    private String status_code;

    @Column(name = "merchant_id")
    private String merchant_id;

    @Column(name = "reversal")
    private Boolean reversal = false;

    @Column(name = "sequence_number")
    private String sequence_number;

    @Column(name = "presentation_mode")
    private String presentation_mode = "";

    @Column(name = "pin_ok")
    private Boolean pin_ok = false;

    @Column(name = "employee")
    private Employees employee;

    /**
     * Canonical values stored by setPresentationMode; any other input is kept as given.
     */
    public static final String CONTACTLESS = "contactless";
    public static final String ICC = "chip";

    public Boolean isPinOk() {
        return pin_ok;
    }

    /**
     * Writes pin_ok, the value that isPinOk reads back.
     */
    public void setPinCode(Boolean pin_ok) {
        this.pin_ok = pin_ok;
    }

    public String getReceiptNumber() {
        return receipt_number;
    }

    public void setReceiptNumber(String receipt_number) {
        this.receipt_number = receipt_number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAid_identifier() {
        return aid_identifier;
    }

    public String getTransactionType() {
        return transaction_type;
    }

    /**
     * Terminal codes are stored as display labels. For example "1", "SALE_ONLINE" or
     * "SALE_OFFLINE" become "Prodej". The argument must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    public void setTransactionType(String transaction_type) {
        switch (transaction_type){
            case "PREAUTHORIZATION":
            case "PREAUTHORIZATION_COMPLETION":
            case "PREAUTHORIZATION_INCREMENT":
                this.transaction_type = "Preautorizace";
                break;

            case "1":
            case "SALE_ONLINE":
            case "SALE_OFFLINE":
                this.transaction_type = "Prodej";
                break;
            case "2":
            case "RETURN_ONLINE":
            case "RETURN_OFFLINE":
                this.transaction_type = "Vratka";
                break;
            // Unknown codes are kept as they are, so passing an already mapped label such as
            // "Prodej" leaves it unchanged.
            default:
                this.transaction_type = transaction_type;
                break;
        }
    }

    public void setAid_identifier(String aid_identifier) {
        this.aid_identifier = aid_identifier;
    }

    public String getAuthorization_code() {
        return authorization_code;
    }

    public void setAuthorization_code(String authorization_code) {
        this.authorization_code = authorization_code;
    }

    public String getBatch_number() {
        return batch_number;
    }

    public void setBatch_number(String batch_number) {
        this.batch_number = batch_number;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getTerminal_id() {
        return terminal_id;
    }

    public void setTerminal_id(String terminal_id) {
        this.terminal_id = terminal_id;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        // Rounds half up to two decimals: 12.3456 becomes Math.round(1234.56) = 1235, which is
        // 12.35. A null argument throws on unboxing.
        this.amount = Math.round(100 * amount) / 100.0;
    }

    public Orders getOrder() {
        return order;
    }

    public void setOrder(Orders order) {
        this.order = order;
    }

    public PaymentOptions getPayment() {
        return payment;
    }

    public void setPayment(PaymentOptions payment) {
        this.payment = payment;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ExchangeRates getCurrency() {
        return currency;
    }

    public void setCurrency(ExchangeRates currency) {
        this.currency = currency;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getPresentationMode() {
        return presentation_mode;
    }

    public void setPresentationMode(String presentation_mode) {
        // Folds terminal aliases into the two constants, so "CLESS", "contactless" and "CTLS" all
        // store "contactless", and "ICC" stores "chip".
        switch (presentation_mode){
            case "CLESS":
            case "contactless":
            case "CTLS":
                this.presentation_mode = CONTACTLESS;
                break;
            case "chip":
            case "ICC":
                this.presentation_mode = ICC;
                break;
            default:
                this.presentation_mode = presentation_mode;
        }
    }

    /**
     * Values stored through setPresentationMode land in the first two branches and get a localised
     * label. Any other stored mode is returned as raw text.
     */
    public String getFrontPresentationMode(Context context) {
        switch (presentation_mode){
            case "CLESS":
            case "contactless":
                return context.getResources().getString(R.string.presentationTypeContactLess);
            case "chip":
            case "ICC":
                return context.getResources().getString(R.string.presentationTypeInsertCard);
            default:
                return this.presentation_mode;
        }
    }

    public Double getTipAmount() {
        return tip_amount;
    }

    public void setTipAmount(Double tip_amount) {
        this.tip_amount = Math.round(100 * tip_amount) / 100.0;
    }

    /**
     * If nothing was received, or less than the amount in absolute value, the amount itself counts
     * as received. Example: amount 250 with received 200 gives 250, and with received 300 gives
     * 300. For cash-tender options the result then passes through Utils.round with 0 places.
     */
    public Double getReceivedAmount() {
        Double r = 0.0;
        if (received_amount == null || Math.abs(received_amount) < Math.abs(amount)) {
            r = amount;
        } else {
            r = received_amount;
        }

        if (getPayment().getCash_tender()) {
            r = Utils.round(r, 0);
        }

        return r;
    }

    public void setReceivedAmount(Double received_amount) {
        this.received_amount = Math.round(100 * received_amount) / 100.0;
    }

    /**
     * Treats everything tendered beyond the amount as tip. For example, received 300 and amount
     * 250 set tip_amount to 50. This writes the field directly, so setTipAmount's two-decimal
     * rounding is skipped.
     */
    public void recountTip() {
        tip_amount = getReceivedAmount() - getAmount();
    }

    /**
     * Change equals received minus amount plus tip. Non-cash example: received 300, amount 250,
     * tip 20 gives 30. For cash the due total is rounded first, so amount 249.6 with no tip
     * subtracts Math.round(249.6) = 250.
     */
    public Double getReturnAmount() {
        if (getPayment().getCash_tender()) {
            return getReceivedAmount() - Math.round(getAmount() + getTipAmount());
        } else {
            return getReceivedAmount() - (getAmount() + getTipAmount());
        }
    }

    /**
     * Uses the terminal id stored at the time of the call, so setTerminal_id has to come first.
     */
    public void setPrintText(String print_text) {
        this.print_text = Utils.fixGPEString(print_text, getTerminal_id());
    }

    public String getPrintText() {
        return print_text;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getStatusCode() {
        return status_code;
    }

    public void setStatusCode(String status_code) {
        this.status_code = status_code;
    }


    /**
     * True only when the payment option's cloud id, truncated to int, is 5, 6, 10, 12 or 16. The
     * payment option must be set.
     */
    public boolean isCreditCardPayment() {
        int cloudId = (int)getPayment().getCloudId();
        switch (cloudId) {
            case 5:
            case 6:
            case 10:
            case 12:
            case 16:
                return true;
            default:
                return false;
        }
    }

    public String getMerchantId() {
        return merchant_id;
    }

    public void setMerchantId(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public Boolean getReversal() {
        return reversal;
    }

    public void setReversal(Boolean reversal) {
        this.reversal = reversal;
    }

    public String getSequenceNumber() {
        return sequence_number;
    }

    public void setSequenceNumber(String sequence_number) {
        this.sequence_number = sequence_number;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }
}
