/*
 * Turns a Printers row into a print driver and builds receipts, tickets and reports from order,
 * payment and tax data as fixed-width text. Every driver operation goes through call(), which
 * throws PrinterHelperException when there is no driver and wraps the driver's runtime errors.
 * Amounts are formatted with the per-job rate field, which startPrintPrinter clears and addItem or
 * addOrderTotal set, so the later lines of one job share one currency. Driver events and status
 * messages are posted to a main-thread Handler before they reach the EpsonInterface listener.
 */
package cz.welrario.pos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.epson.eposprint.EposException;

import cz.welrario.pos.connection.tcp.TcpConnection;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.printers.BluetoothPrinter;
import cz.welrario.pos.printers.DorvoVanPrinter;
import cz.welrario.pos.printers.EpsonPrinter;
import cz.welrario.pos.printers.EscPosPrinter;
import cz.welrario.pos.printers.PrinterConnection;
import cz.welrario.pos.printers.SunmiPrinter;
import cz.welrario.pos.printers.TeyaPrinter;
import cz.welrario.pos.translate.Localization;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Front end of one configured printer. It picks the driver (a PrinterConnection) from the
 * printer's stored model and lays out receipts, tickets and reports as lines of
 * amount_chars_on_line characters. A job is startPrintPrinter, the add and set calls, then
 * print(). Driver failures come back as PrinterHelperException.
 */
public class PrintersHelper {

    /**
     * Listener for connection progress (EpsonSnack while connect runs, EpsonCloseSnack
     * afterwards), for connection changes and for driver messages; this class calls it only from
     * posts to the main looper.
     */
    public interface EpsonInterface {
        void EpsonSnack(String message);
        void EpsonCloseSnack();
        void printerConnected(String printerName, Printers printer);
        void printerDisconnected(String printerName, Printers printer);
        void printerMessage(String message);
    }

    /**
     * Lets call() run any driver operation behind one null check and one wrapping of runtime
     * errors.
     */
    private interface DriverCall {
        void run(PrinterConnection driver);
    }

    protected Context context;
    protected Printers printer;
    /**
     * Null when no driver exists for the printer's model; every job then fails in connect().
     */
    protected PrinterConnection printerConnection;
    /**
     * The default shared preferences, read for the names of the receipt images.
     */
    protected SharedPreferences preferences;
    protected EpsonInterface onExecuteListner;
    /**
     * Bound to the main looper, so listener calls land on the UI thread whatever thread runs the
     * job.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Currency of the amounts of the current job, as last passed to addItem or addOrderTotal;
     * null prints amounts as stored, without a symbol.
     */
    protected ExchangeRates rate;

    /**
     * Chooses the driver by printer_model, as the printer dialogs and the wizard store it. Other
     * models of printer type 1 are Bluetooth ESC/POS printers found among the bonded devices by
     * their address (mac_adress); USB, label and PT7003 printers have no driver.
     */
    public PrintersHelper(Printers printer, Context context) {
        this.printer = printer;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null model is mapped to "" because a switch on a null String would throw.
        String model = printer.getPrinter_model() == null ? "" : printer.getPrinter_model();
        switch (model) {
            case "TM-T20II":
                printerConnection = new EpsonPrinter(printer);
                break;
            case "sunmiPrinter":
                printerConnection = new SunmiPrinter();
                break;
            case "teyaAio":
                printerConnection = new TeyaPrinter(printer);
                break;
            case "dorvovan":
                printerConnection = new DorvoVanPrinter();
                break;
            case "lanPrinter":
                // mac_adress holds the printer's IP address; "ip:port" selects another port.
                printerConnection = new EscPosPrinter(printer, new TcpConnection(String.valueOf(printer.getMacAddress()), 9100, 100));
                break;
            default:
                // Models that match no case, on printers of any other type, leave
                // printerConnection null.
                if (printer.getPrinter_type() == 1) {
                    BluetoothConnection bluetooth = findBluetoothPrinter(printer.getMacAddress());
                    // A bonded device that is not found leaves no driver, so every job fails in
                    // call().
                    if (bluetooth != null) {
                        printerConnection = new EscPosPrinter(printer, bluetooth);
                    }
                }
        }
        // Registered once the driver is chosen; it returns at once when there is no driver.
        listenToDriver();
    }

    /**
     * Builds an ESC/POS driver over a TCP connection that is already made, whatever model is
     * stored.
     */
    public PrintersHelper(Context context, TcpConnection connection, Printers printer) {
        this.printer = printer;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.printerConnection = new EscPosPrinter(printer, connection);
        listenToDriver();
    }

    /**
     * The name the user gave a paired device, else its name, else its address.
     */
    public static String getDeviceAlias(BluetoothDevice device) {
        String alias = null;
        try {
            // getAlias exists from API 30 on; older devices use the plain name.
            if (Build.VERSION.SDK_INT >= 30) {
                alias = device.getAlias();
            }
            if (alias == null) {
                alias = device.getName();
            }
        } catch (SecurityException e) {
            // no Bluetooth permission
        }
        // The address is the last fallback, so a device with neither an alias nor a name shows as
        // its MAC address.
        return alias != null ? alias : device.getAddress();
    }

    protected static BluetoothConnection findBluetoothPrinter(String address) {
        try {
            // The bonded devices are listed afresh on each lookup; runtime errors, such as a
            // missing adapter, lead to null.
            BluetoothConnection[] list = new BluetoothPrinter().getList();
            if (list != null) {
                for (BluetoothConnection connection : list) {
                    // Compared without regard to case; String.valueOf turns a null address into
                    // "null", which matches no device.
                    if (connection.getDevice().getAddress().equalsIgnoreCase(String.valueOf(address))) {
                        return connection;
                    }
                }
            }
        } catch (RuntimeException e) {
            // no Bluetooth adapter or permission
        }
        return null;
    }

    /**
     * Driver events reach the listener on the main thread, since jobs run in background tasks.
     */
    protected void listenToDriver() {
        if (printerConnection == null) {
            return;
        }
        printerConnection.setOnEventListner(new PrinterConnection.PrinterConnectionInterface() {
            @Override
            public void connected(final String deviceName) {
                handler.post(() -> {
                    if (onExecuteListner != null) onExecuteListner.printerConnected(deviceName, printer);
                });
            }

            @Override
            public void disconnected(final String deviceName) {
                handler.post(() -> {
                    if (onExecuteListner != null) onExecuteListner.printerDisconnected(deviceName, printer);
                });
            }

            @Override
            public void printerMessage(final String message) {
                // Routed through message(), which posts to the main thread like the other events.
                message(message);
            }
        });
    }

    protected void message(final String message) {
        handler.post(() -> {
            if (onExecuteListner != null) onExecuteListner.printerMessage(message);
        });
    }

    public void setOnExecuteListner(EpsonInterface onExecuteListner) {
        this.onExecuteListner = onExecuteListner;
    }

    public boolean isCloud() {
        return printer.isCloud();
    }

    public boolean isConnect() {
        return printerConnection != null && printerConnection.isConnected();
    }

    public void connect() throws PrinterHelperException {
        final String name = printer.getDevice_name();
        // The snack opens before the attempt and closes in finally, so it never stays up after a
        // driver error.
        handler.post(() -> {
            if (onExecuteListner != null) onExecuteListner.EpsonSnack("Připojování k tiskárně " + name);
        });
        try {
            call(PrinterConnection::connect);
        } finally {
            handler.post(() -> {
                if (onExecuteListner != null) onExecuteListner.EpsonCloseSnack();
            });
        }
        // A driver that returns without an error but stays disconnected still counts as a failure.
        if (!isConnect()) {
            throw new PrinterHelperException("Tiskárna " + name + " není připojena");
        }
    }

    /**
     * Connects like connect(), but reports a failure to the listener instead of throwing; the job
     * that follows then fails in startPrintPrinter.
     */
    public void connectTMT20ii() {
        try {
            connect();
        } catch (PrinterHelperException e) {
            message(e.getMessage());
        }
    }

    public void destroy() {
        if (printerConnection != null) {
            // Only disconnects; the next job connects again through startPrintPrinter.
            printerConnection.disconnect();
        }
    }

    /**
     * Starts a job, connecting first when needed (drivers that send a job close the connection).
     */
    public void startPrintPrinter() throws PrinterHelperException {
        if (!isConnect()) {
            connect();
        }
        // The currency is reset for each job, so amounts print without a symbol until addItem or
        // addOrderTotal set a rate.
        rate = null;
        call(PrinterConnection::beforePrint);
    }

    /**
     * Ends the job and sends it: drivers print either in afterPrint or in printEscData, which also
     * takes the raw ESC/POS bytes given here (null for none).
     */
    public void print(final byte[] escData) throws EposException, IOException, PrinterHelperException {
        call(driver -> {
            driver.afterPrint();
            driver.printEscData(escData);
        });
    }

    /**
     * Opens the cash drawer wired to this printer (the cash desk calls it for cash payments).
     */
    public void openCashDrawer() throws EposException, IOException, PrinterHelperException {
        // Unlike print, this connects by itself, so it also works outside a job.
        if (!isConnect()) {
            connect();
        }
        call(driver -> {
            driver.openCashBox();
            driver.printEscData(null);
        });
    }

    /**
     * Prints a ruler of the configured characters per line, to check that setting.
     */
    public void calibrate() throws PrinterHelperException {
        startPrintPrinter();
        setLeftAlign();
        setNormalFont();
        StringBuilder ruler = new StringBuilder();
        // The digits 1 to 9 and 0 repeat; with 32 characters the line is
        // 12345678901234567890123456789012, so the last digit shows how many fit.
        for (int i = 1; i <= getCharsOnLine(); i++) {
            ruler.append(i % 10);
        }
        addText(ruler + "\n");
        addLineDash();
        printJob();
    }

    /**
     * Test page: printer name, model, characters per line and a line with Czech accents.
     */
    public void printDemo() throws PrinterHelperException {
        startPrintPrinter();
        setCenterAlign();
        setLargeFont();
        addText("TEST\n");
        setNormalFont();
        addText(printer.getPrinter_name() + "\n");
        addLineDash();
        setLeftAlign();
        // String.valueOf prints "null" for a missing model instead of failing.
        addDoubleRowText(String.valueOf(printer.getPrinter_model()), getCharsOnLine() + " zn.");
        addText("Příliš žluťoučký kůň úpěl ďábelské ódy\n");
        printJob();
    }

    protected void printJob() throws PrinterHelperException {
        // The end_lines feed lines come before the cut.
        endPaper();
        cutPaper();
        try {
            print(null);
        } catch (EposException | IOException e) {
            // Driver exceptions are folded into PrinterHelperException, so callers catch a single
            // type.
            throw new PrinterHelperException(e.getMessage());
        }
    }

    protected void call(DriverCall call) throws PrinterHelperException {
        if (printerConnection == null) {
            // Without a driver, every operation fails with the same unsupported-model message.
            throw new PrinterHelperException("Tiskárna " + printer.getPrinter_model() + " není podporována");
        }
        try {
            call.run(printerConnection);
        } catch (RuntimeException e) {
            // A runtime error with no message still gives readable text through toString.
            throw new PrinterHelperException(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    // ------------------------------------------------------------------ text and layout

    public void addText(String text) throws PrinterHelperException {
        // NFD splits each accented letter into its base letter and a combining mark, and \p{M}
        // removes the marks, so "Příliš" prints as "Prilis".
        final String printed = printer.isWithout_accent()
                ? Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "") : text;
        call(driver -> driver.addText(printed));
    }

    public void newline() throws PrinterHelperException {
        addText("\n");
    }

    public void setLeftAlign() throws PrinterHelperException {
        call(PrinterConnection::setLeftAlign);
    }

    public void setCenterAlign() throws PrinterHelperException {
        call(PrinterConnection::setCenterAlign);
    }

    public void setNormalFont() throws PrinterHelperException {
        call(PrinterConnection::setNormalFont);
    }

    public void setLargeFont() throws PrinterHelperException {
        call(PrinterConnection::setLargeFont);
    }

    /**
     * Feeds the printer's end_lines blank lines.
     */
    public void endPaper() throws PrinterHelperException {
        // An end_lines of 0 or less adds nothing.
        for (int i = 0; i < printer.getEnd_lines(); i++) {
            newline();
        }
    }

    public void cutPaper() throws PrinterHelperException {
        call(PrinterConnection::cutPaper);
    }

    public void addLineDash() throws PrinterHelperException {
        addText(repeat('-', getCharsOnLine()) + "\n");
    }

    /**
     * Left text and right text on one line; when both do not fit, the right text goes on its own
     * line, aligned right.
     */
    public void addDoubleRowText(String left, String right) throws PrinterHelperException {
        left = left == null ? "" : left;
        right = right == null ? "" : right;
        // With 32 characters, "Celkem" (6) and "120,00" (6) leave 20 spaces; a 30-character name
        // with a 9-character amount gives -7, so the amount moves to the next line after 23
        // spaces.
        int space = getCharsOnLine() - left.length() - right.length();
        if (space < 1) {
            // Math.max keeps a right text longer than the line from asking for negative padding.
            addText(left + "\n" + repeat(' ', Math.max(0, getCharsOnLine() - right.length())) + right + "\n");
        } else {
            addText(left + repeat(' ', space) + right + "\n");
        }
    }

    /**
     * Four columns: the first aligned left, the other three a quarter of the line each, aligned
     * right.
     */
    public void addFourthRowText(String first, String second, String third, String fourth) throws PrinterHelperException {
        // With 32 characters each column is 8 wide and the first column gets 32 - 24 = 8
        // characters; with 42 the columns are 10 wide and the first gets 12.
        int column = getCharsOnLine() / 4;
        StringBuilder line = new StringBuilder(first == null ? "" : first);
        // A first text longer than its share gets no padding, because repeat with a negative count
        // adds nothing, and the line then runs past getCharsOnLine().
        line.append(repeat(' ', getCharsOnLine() - 3 * column - line.length()));
        for (String value : new String[]{second, third, fourth}) {
            value = value == null ? "" : value;
            // At least one space always separates columns, so a value wider than its column pushes
            // the following columns to the right.
            line.append(repeat(' ', Math.max(1, column - value.length()))).append(value);
        }
        addText(line + "\n");
    }

    protected int getCharsOnLine() {
        // A setting of 0 or less falls back to 32 characters.
        return printer.getAmount_chars_on_line() > 0 ? printer.getAmount_chars_on_line() : 32;
    }

    protected static String repeat(char c, int count) {
        StringBuilder s = new StringBuilder();
        // A count of zero or less gives an empty string.
        for (int i = 0; i < count; i++) {
            s.append(c);
        }
        return s.toString();
    }

    protected void addLine(String text) throws PrinterHelperException {
        // Null or blank text prints nothing and the text is trimmed, so store fields that are not
        // set leave no empty lines.
        if (text != null && !text.trim().isEmpty()) {
            addText(text.trim() + "\n");
        }
    }

    protected void addLabeled(String label, String value) throws PrinterHelperException {
        // A label prints only with a non-blank value, and the value is trimmed.
        if (value != null && !value.trim().isEmpty()) {
            addDoubleRowText(label, value.trim());
        }
    }

    /**
     * The amount in the job's currency without a symbol, e.g. 1234.5 as "1234,50".
     */
    protected String number(double value) {
        // Stored amounts are divided by the rate, so 250 with rate 25 prints "10,00"; a zero rate
        // leaves the amount as it is.
        if (rate != null && rate.getRate() != 0) {
            value = value / rate.getRate();
        }
        return String.format(Locale.GERMAN, "%.2f", value);
    }

    protected String money(double value) {
        // The rate's symbol follows after a space; without a rate or symbol, the bare number
        // prints.
        return number(value) + (rate != null && rate.getCurrency_symbol() != null ? " " + rate.getCurrency_symbol() : "");
    }

    protected static String quantity(double amount) {
        // Up to three decimals with trailing zeros dropped: 2.0 prints "2" and 0.25 prints "0,25".
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.GERMAN)).format(amount);
    }

    // ------------------------------------------------------------------ store header and footer

    public void printStoreLogo() throws PrinterHelperException {
        // Base's static receipt settings decide whether the image prints at all.
        if (Base.cPref_ticket_print_logo) {
            printReceiptImage("pref_ticket_logo_src_name");
        }
    }

    public void addFooterImage() throws PrinterHelperException {
        if (Base.cPref_ticket_print_footer) {
            printReceiptImage("pref_ticket_footer_src_name");
        }
    }

    /**
     * Prints an image that the sync saved in the app's "receipt" folder, centred.
     */
    protected void printReceiptImage(String preferenceName) throws PrinterHelperException {
        String name = preferences.getString(preferenceName, null);
        if (name == null || name.isEmpty()) {
            return;
        }
        // The file is looked up in the app's private "receipt" directory; a missing file or a
        // bitmap that cannot be decoded prints nothing.
        File file = new File(context.getDir("receipt", Context.MODE_PRIVATE), name);
        final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap != null) {
            setCenterAlign();
            // The alignment stays centred after the image, so the next section sets its own.
            call(driver -> driver.printBitmap(bitmap));
        }
    }

    /**
     * Store name, operator, address, IČO, DIČ and contacts from the receipt settings, centred.
     */
    public void addStoreHeader(Localization localization) throws PrinterHelperException {
        setCenterAlign();
        setLargeFont();
        addLine(Base.cPref_ticket_name);
        setNormalFont();
        addLine(Base.cPref_ticket_operator);
        addLine(Base.cPref_ticket_street);
        // Postcode and city share a line; a null postcode drops its trailing space, and when both
        // are null the line is skipped.
        addLine((Base.cPref_ticket_postcode == null ? "" : Base.cPref_ticket_postcode + " ")
                + (Base.cPref_ticket_city == null ? "" : Base.cPref_ticket_city));
        if (Base.cPref_ticket_ic != null && !Base.cPref_ticket_ic.isEmpty()) {
            addLine(localization.getModel().getIn() + ": " + Base.cPref_ticket_ic);
        }
        if (Base.cPref_ticket_dic != null && !Base.cPref_ticket_dic.isEmpty()) {
            addLine(localization.getModel().getVatId() + ": " + Base.cPref_ticket_dic);
        }
        addLine(Base.cPref_ticket_telephone);
        addLine(Base.cPref_ticket_email);
        addLine(Base.cPref_ticket_website);
    }

    public void printStoreHeaderText() throws PrinterHelperException {
        addLine(Base.cPref_ticket_under_store_info_text);
    }

    public void addFooterText() throws PrinterHelperException {
        if (Base.cPref_ticket_footer_text != null && !Base.cPref_ticket_footer_text.isEmpty()) {
            setCenterAlign();
            // Alignment goes back to left after the footer, so the text that follows is not
            // centred.
            addLine(Base.cPref_ticket_footer_text);
            setLeftAlign();
        }
    }

    public void addPoweredBy(Localization localization) throws PrinterHelperException {
        setCenterAlign();
        addLine(localization.getModel().getPrintedBy());
    }

    // ------------------------------------------------------------------ order

    /**
     * Name, then amount × unit price and the line total; the discount and, when allowed, the note
     * below.
     */
    public void addItem(ItemsInOrder item, ExchangeRates rate, boolean printNote, Localization localization) throws PrinterHelperException {
        // The item's rate becomes the job's rate for every later amount, until another addItem or
        // addOrderTotal replaces it.
        this.rate = rate;
        addText(item.getName() + "\n");
        // The unit price prints without a symbol and the line total with one; amount 2 at 45 with
        // no rate gives "  2 x 45,00" on the left and "90,00" on the right.
        addDoubleRowText("  " + quantity(item.getAmount()) + " x " + number(item.getPrice()), money(item.getFinalPrice()));
        if (item.isInDiscount()) {
            // A percentage discount wins, so 10 prints "10 %"; only when the percentage is 0 does
            // the amount discount show.
            String discount = item.getDiscount() != 0 ? quantity(item.getDiscount()) + " %" : money(item.getDiscount_in_amount());
            String reason = item.getNameOfDiscount();
            addText("  " + localization.getModel().getDiscount() + ": " + discount
                    + (reason != null && !reason.isEmpty() ? " (" + reason + ")" : "") + "\n");
        }
        if (printNote && item.getNote() != null && !item.getNote().isEmpty()) {
            addText("  " + localization.getModel().getNote() + ": " + item.getNote() + "\n");
        }
    }

    public void addItemWithNote(ItemsInOrder item, Localization localization) throws PrinterHelperException {
        // Keeps the job's current rate instead of taking a new one.
        addItem(item, rate, true, localization);
    }

    public void addOrderDiscount(Orders order) throws PrinterHelperException {
        // Only a positive percentage prints; the amount from getDiscountTotal is shown with a
        // minus sign.
        if (order.getDiscount() > 0) {
            String reason = order.getDiscount_reason();
            addDoubleRowText((reason != null && !reason.isEmpty() ? reason : "Sleva") + " " + quantity(order.getDiscount()) + " %",
                    "-" + money(order.getDiscountTotal()));
        }
    }

    /**
     * The order total; a cash payment in CZK (currency code Constant.ISO_CZK) is rounded to whole
     * crowns, with the rounding on its own line.
     */
    public void addOrderTotal(Localization localization, ExchangeRates rate, Orders order) throws PrinterHelperException {
        this.rate = rate;
        double total = order.getCostTotal();
        addLineDash();
        // Rounding happens in the rate's currency: the total is converted, rounded by
        // Orders.roundingPrices and converted back.
        if (rate != null && rate.getRate() != 0 && rate.getCurrency_code() == Constant.ISO_CZK && order.getPayment_option() != null
                && Boolean.TRUE.equals(order.getPayment_option().getCash_tender())) {
            double rounded = Orders.roundingPrices(total / rate.getRate()) * rate.getRate();
            // A difference under half a hundredth counts as none; with rate 1, a total of 99.60
            // that roundingPrices takes to 100 prints a rounding of "0,40" and a total of
            // "100,00".
            if (Math.abs(rounded - total) >= 0.005) {
                addDoubleRowText(localization.getModel().getRounded(), money(rounded - total));
            }
            total = rounded;
        }
        addDoubleRowText(localization.getModel().getTotal(), money(total));
    }

    /**
     * Each payment with what was received, tips, and the change given back.
     */
    public void addReceivedInfo(Orders order, Base base, Localization localization) throws PrinterHelperException {
        // reversal = 0 leaves reversed payments out.
        List<PaymentsInOrders> payments = new Select()
                .from(PaymentsInOrders.class)
                .where("orders = ? AND reversal = 0", order.getId())
                .execute();
        for (PaymentsInOrders payment : payments) {
            // Payments with no method or no amount are skipped.
            if (payment.getPayment() == null || payment.getAmount() == null) {
                continue;
            }
            // The received amount is printed, not the payment's booked amount.
            addDoubleRowText(localization.getModel().getPaymentNameById(payment.getPayment().getCloudId()), money(payment.getReceivedAmount()));
            if (payment.getTipAmount() != null && payment.getTipAmount() > 0) {
                addDoubleRowText(localization.getModel().getTipAmount(), money(payment.getTipAmount()));
            }
        }
        if (order.getReturnfund() > 0) {
            ExchangeRates mode = base.getCurrencyMode();
            // The change is converted through the currency mode only when a mode and a payment
            // option both exist; otherwise the stored value prints.
            double back = mode != null && order.getPayment_option() != null ? order.getReturnfund(mode) : order.getReturnfund();
            addDoubleRowText(localization.getModel().getReturnAmount(), money(back));
        }
    }

    /**
     * Base, tax and sales per used tax rate that has sales in this order.
     */
    public void addTaxRecapitulation(Orders order, Localization localization) throws PrinterHelperException {
        addLineDash();
        setCenterAlign();
        addText(localization.getModel().getTaxRecapitulation() + "\n");
        setLeftAlign();
        addFourthRowText(localization.getModel().getTaxRate(), localization.getModel().getTaxBase(),
                localization.getModel().getTax(), localization.getModel().getTaxSale());
        // Every tax rate marked used is tried, and rates with no sales in this order print no row.
        List<Taxes> taxes = new Select().from(Taxes.class).where("used = ?", true).execute();
        for (Taxes tax : taxes) {
            double sales = order.getCostTotalByTax(tax);
            if (sales != 0) {
                addFourthRowText(tax.getTax() + " %", number(order.getZakladTotalByTax(tax)),
                        number(order.getTaxTotalByTax(tax)), number(sales));
            }
        }
        addLineDash();
    }

    public void addEmployeeInfo(String label, Orders order) throws PrinterHelperException {
        // Nothing prints when the order has no employee.
        if (order.getEmployee() != null) {
            addText(label + ": " + order.getEmployee().getFullname() + "\n");
        }
    }

    /**
     * The receipt number and, with EET on, the sales mode and the BKP and FIK (or PKP) codes.
     */
    public void addInvoiceId(String label, Orders order, Base base) throws PrinterHelperException {
        addLabeled(label, order.getInvoiceId());
        if (base.isEETReady()) {
            addEetCodes(order);
        }
    }

    protected void addEetCodes(Orders order) throws PrinterHelperException {
        // Without a BKP there are no codes to print.
        if (order.getBkp() == null || order.getBkp().isEmpty()) {
            return;
        }
        // A rezim of 1 prints as simplified, and any other value as standard.
        addText("Režim tržby: " + (order.getRezim() == 1 ? "zjednodušený" : "běžný") + "\n");
        addText("BKP: " + order.getBkp() + "\n");
        // The FIK takes precedence; the PKP prints only while there is no FIK.
        if (order.getFik() != null && !order.getFik().isEmpty()) {
            addText("FIK: " + order.getFik() + "\n");
        } else if (order.getPkp() != null) {
            addText("PKP: " + order.getPkp() + "\n");
        }
    }

    public void addCustomerCredit(Orders order) throws PrinterHelperException {
        // The order must have a customer; the credit is formatted with the job's current rate.
        addDoubleRowText("Kredit zákazníka", money(order.getCustomer().getCredit()));
    }

    // ------------------------------------------------------------------ card payments

    public void addPaymentCardInfo(String merchantInfo, PaymentsInOrders payment) throws PrinterHelperException {
        addLineDash();
        addLine(merchantInfo);
        addCardLines(payment);
    }

    public void addPaymentCardComgateInfo(PaymentsInOrders payment) throws PrinterHelperException {
        addLineDash();
        addLine("Comgate");
        addCardLines(payment);
    }

    public void addGPTomPaymentCardInfo(PaymentsInOrders payment) throws PrinterHelperException {
        addLineDash();
        addCardLines(payment);
    }

    /**
     * The terminal's own slip text when it sent one, else the card details.
     */
    public void addGPEPaymentInfo(PaymentsInOrders payment) throws PrinterHelperException {
        addLineDash();
        // The terminal's text is printed as it was sent, without this class's layout.
        if (payment.getPrintText() != null && !payment.getPrintText().isEmpty()) {
            addText(payment.getPrintText() + "\n");
        } else {
            addCardLines(payment);
        }
    }

    protected void addCardLines(PaymentsInOrders payment) throws PrinterHelperException {
        // Each field prints only when it is set, so terminals that send fewer details give shorter
        // slips.
        addLabeled("Karta", payment.getCard_type());
        addLabeled("Číslo karty", payment.getCard_number());
        addLabeled("Terminál", payment.getTerminal_id());
        addLabeled("Obchodník", payment.getMerchantId());
        addLabeled("AID", payment.getAid_identifier());
        addLabeled("Autorizační kód", payment.getAuthorization_code());
        addLabeled("Sekvence", payment.getBatch_number());
        addLabeled("Transakce", payment.getTransaction_id());
        addLabeled("Způsob", payment.getFrontPresentationMode(context));
        if (payment.getAmount() != null) {
            addDoubleRowText("Částka", money(payment.getAmount()));
        }
    }

    // ------------------------------------------------------------------ simplified EET receipt

    /**
     * The short receipt of the simplified EET mode: store, DIČ, date, premises and cash desk ids,
     * receipt number, total and the EET codes. The ids come from the EET settings, or from the
     * order when they are missing.
     */
    public void setSimplifyData(Orders order, JSONObject eetData, String date) throws PrinterHelperException {
        String dic = order.getDic_popl();
        String premises = String.valueOf(order.getId_provoz());
        String cashDesk = order.getId_pokl();
        if (eetData != null) {
            // optString returns the fallback only for a missing key: dic_popl wins over dic,
            // either one wins over the order's own value, and an empty value makes addLabeled skip
            // the line.
            dic = eetData.optString("dic_popl", eetData.optString("dic", dic));
            premises = eetData.optString("id_provoz", premises);
            cashDesk = eetData.optString("id_pokl", cashDesk);
        }
        setCenterAlign();
        addLine(Base.cPref_ticket_name);
        addLabeled("DIČ", dic);
        setLeftAlign();
        // The date prints exactly as the caller formatted it.
        addText(date + "\n");
        addLabeled("Provozovna", premises);
        addLabeled("Pokladna", cashDesk);
        addLabeled("Účtenka", order.getInvoiceId());
        addLineDash();
        // The total uses the job's current rate and has no CZK rounding applied.
        addDoubleRowText("Celkem", money(order.getCostTotal()));
        addLineDash();
        addEetCodes(order);
    }
}
