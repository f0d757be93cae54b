/*
 * Holds the printable receipt labels for one language, with Czech defaults in the field
 * initializers. Gson creates the model through its implicit no-argument constructor, so any key
 * missing from the language's JSON object keeps its default text. Payment method names come only
 * from the optional payments list, and getPaymentNameById resolves them with a fallback to the
 * accepted label.
 */
package cz.welrario.pos.translate;

import java.util.List;

public class LocalizationModel {

    /**
     * These initial values remain whenever the JSON omits the matching key or parsing fails in
     * Localization, so each getter always has a text unless JSON sets an explicit null.
     */
    protected String total = "Celkem";
    protected String bill = "Účet";
    protected String servedBy = "Obsluhoval";
    protected String discount = "Sleva";
    protected String note = "Poznámka";
    protected String in = "IČO";
    protected String vatId = "DIČ";
    protected String printedBy = "Vytisknuto systémem Kasomat";
    protected String taxRecapitulation = "DPH REKAPITULACE";
    protected String taxRate = "Sazba";
    protected String taxBase = "Základ";
    protected String tax = "DPH";
    protected String taxSale = "Obrat";
    protected String rounded = "Zaokrouhlení";
    protected String receiptNumber = "Číslo účtenky";
    protected String returnAmount = "Vráceno";
    /**
     * Besides its own label, this text is the fallback name returned by getPaymentNameById.
     */
    protected String accepted = "Přijato";
    protected String tipAmount = "Spropitné";
    protected String checkBill = "Kontrolní účet";
    protected String walkIn = "Příchod";

    /**
     * This field has no accessor or setter, so only Gson deserialization fills it; it stays null
     * when the JSON has no payments entry.
     */
    List<LocalizationPaymentModel> payments = null;

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getServedBy() {
        return servedBy;
    }

    public void setServedBy(String servedBy) {
        this.servedBy = servedBy;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getVatId() {
        return vatId;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public String getPrintedBy() {
        return printedBy;
    }

    public void setPrintedBy(String printedBy) {
        this.printedBy = printedBy;
    }

    public String getTaxRecapitulation() {
        return taxRecapitulation;
    }

    public void setTaxRecapitulation(String taxRecapitulation) {
        this.taxRecapitulation = taxRecapitulation;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxBase() {
        return taxBase;
    }

    public void setTaxBase(String taxBase) {
        this.taxBase = taxBase;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getTaxSale() {
        return taxSale;
    }

    public void setTaxSale(String taxSale) {
        this.taxSale = taxSale;
    }

    public String getRounded() {
        return rounded;
    }

    public void setRounded(String rounded) {
        this.rounded = rounded;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getReturnAmount() {
        return returnAmount;
    }

    public void setReturnAmount(String returnAmount) {
        this.returnAmount = returnAmount;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getCheckBill() {
        return checkBill;
    }

    public void setCheckBill(String checkBill) {
        this.checkBill = checkBill;
    }

    public String getWalkIn() {
        return walkIn;
    }

    public void setWalkIn(String walkIn) {
        this.walkIn = walkIn;
    }

    /**
     * Scans the list linearly and returns the name of the first entry whose id equals the
     * argument, so with duplicate ids the earlier entry wins. A null list, an empty list or no
     * match all return the accepted text; for example, with payments holding ids 1 and 2, asking
     * for id 3 returns "Přijato" unless JSON overrode it.
     */
    public String getPaymentNameById(long id) {
        if (payments != null) {
            for (LocalizationPaymentModel model : payments) {
                if (model.getId() == id) return model.getName();
            }
        }
        return getAccepted();
    }

    public String getAccepted() {
        return accepted;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
    }
}
