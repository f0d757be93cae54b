/*
 * Takes payment for one stored order, chosen by the order_id extra, through a screen flow: pick a
 * payment option or a split, enter the received amount or tip on the on-screen keypad, process,
 * then show the receipt. initScreen shows one frame and records it in selectScreen, and backAction
 * uses that value to step back. amountToPay, splitAmount and amountToSplit carry the current share
 * between screens. processAction records plain payments at once and hands the others to a provider
 * object, whose listener callbacks or onActivityResult answers end in receiptAction. Terminal, app
 * and gateway payments are first saved as reversals and count as paid only once an answer approves
 * them.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;
import com.belrono.unifiedepossdk.PaymentStateDetails;
import com.epson.eposprint.EposException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import cz.welrario.pos.Base;
import cz.welrario.pos.Constant;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.PrinterHelperException;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CurrencyOptionsAdapter;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.customers.controller.CustomerController;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.ComgatePay;
import cz.welrario.pos.payment.GPEPay;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.MPosPay;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.payment.QRPlatbaPay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.payment.dto.BasePaymentResponseDto;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.payment.teya.TeyaAioPay;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The activity implements every provider's listener interface itself, so each provider object
 * created in onCreate reports back here. Many Base, customer and display callbacks are implemented
 * with empty bodies, so the events they report are ignored by this dialog.
 */
public class PaymentDialog extends AppCompatActivity implements GpTomPay.PayInterface, CustomerDisplayBus.CustomerDisplayBusInterface, CalcDialog.CalcDialogInterface, CustomerController.CustomerControllerInterface, NexoPay.NexoPayInterface, MPosPay.NexoPayInterface, GPEPay.GPEPayInterface, ComgatePay.ComgatePayInterface, Base.BaseInterface, PaymentOptionsAdapter.PaymentOptionsInterface, CustomerDialog.CustomerDialogInterface, TeyaPay.TeyaPayInterface, TeyaAioPay.TeyaAioPayInterface, PaymentEventListener, QRPlatbaPay.QRPlatbaInterface {

    /**
     * Screen ids passed to initScreen and read back by backAction. SCREEN_SET_TIP reuses the
     * set-amount frame and differs only in the label of the go-to-process button.
     */
    static final int SCREEN_SELECT_PAYMENT = 1;

    static final int SCREEN_SPLIT_PAYMENT = 2;

    static final int SCREEN_SET_AMOUNT = 3;

    static final int SCREEN_PROCESS = 4;

    static final int SCREEN_RECEIPT = 5;

    static final int SCREEN_SET_TIP = 6;

    /**
     * Created in onCreate with this activity as its listener. It supplies the current currency
     * mode, money formatting, and the EET and print settings that are read throughout the flow.
     */
    protected Base base;
    protected Activity activity;
    protected Context context;
    protected ListView listviewPaymentSelect;
    protected PaymentOptionsAdapter paymentOptionsAdapter;
    protected GPEPay gpePay;
    /**
     * Filled by reinit from the options flagged as used; for returns only refundable ones are
     * kept. call() reads its first entry to decide how the total is shown.
     */
    protected ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    protected PaymentOptions selectedPaymentType;
    /**
     * The share being paid in the current step, in the till's currency. It is set from the order's
     * unpaid amount or from a split share. Most payment rows take it as their base amount, and
     * anything received above it is counted as tip.
     */
    protected double amountToPay = 0;
    /**
     * The unpaid amount at the moment a split was chosen. For splits into three or more parts the
     * next-payment button divides it by splitAmount, so every share stays the same size even after
     * earlier shares were paid.
     */
    protected double amountToSplit;
    /**
     * A value of 1 means no split. Values 2 to 5 come from the split buttons, and a custom-amount
     * split also sets 2. With 2, the next-payment button offers the whole remaining amount rather
     * than a fixed share.
     */
    protected int splitAmount = 1;
    protected Orders order;
    protected GpTomPay gpTomPay;

    protected ArrayList<ExchangeRates> exchangeRates = new ArrayList<>();

    protected GridView gridViewCurrencies;
    protected CurrencyOptionsAdapter currencyOptionsAdapter;

    protected ComgatePay comgatePay;
    protected NexoPay nexoPay;
    protected MPosPay mPosPay;
    protected TeyaPay teyaPay;
    protected TeyaAioPay teyaAioPay;
    protected SwitchioPayGateway switchioPay;
    protected QRPlatbaPay qrPlatbaPay;

    protected TextView textViewPaymentEETInfo;
    protected TextView textviewHeader;

    protected TextView textViewTotalPayment;
    protected TextView textViewTotalAdditionalInfo;

    protected TextView editttextSplitByAmount;
    protected Button buttonSplit;
    protected Button btnDecimal;
    protected Button btnSplitDecimal;
    protected Button buttonSplitByTwoTimes;
    protected Button buttonSplitByThreeTimes;
    protected Button buttonSplitByFourTimes;
    protected Button buttonSplitByFiveTimes;
    protected LinearLayout paymentFrameSelectPayment;
    protected LinearLayout paymentFrameSplitPayment;
    protected LinearLayout paymentFrameSetAmount;
    protected LinearLayout paymentFrameReceipt;
    protected LinearLayout paymentFrameProcess;
    protected TextView textviewPaymentResponseAdditionalInfo;
    protected TextView textviewPaymentState;

    protected TextView textviewReturnText;
    protected TextView textviewReturnAdditionalText;
    protected CheckBox checkBoxAsEETTransation;
    protected CheckBox checkboxPrintReceipt;
    protected CheckBox checkboxMailReceipt;
    protected LinearLayout wrapperPaymentFinish;

    protected FrameLayout wrapperAnimationFailed;

    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    protected Button buttonBack;
    protected Button buttonContinue;
    protected Button buttonNextPayment;
    protected Button buttonPaymentFinish;
    protected Button buttonSkip;
    protected ImageView buttonBackTop;
    protected Button buttonSetTip;

    protected Button buttonSetSplit;
    protected Button buttonGoToProcess;

    protected ImageView animationDone;
    protected ImageView animationFailed;
    protected ImageView imageViewQrCode;

    protected FrameLayout wrapperEET;
    protected ProgressBar paymentProgress;

    protected TextView edittextAmountReceived;
    protected TextView edittextAmountReceivedAdditionalText;

    protected ErrorDialog errorDialog;

    /**
     * Set while a GPEPay or GpTomPay transaction is open on the terminal. While it is set,
     * onBackPressed refuses to navigate and shows a toast instead. reinit and
     * showFailedPaymentStatus clear it.
     */
    protected Boolean gpeInProcess = false;
    /**
     * The same guard as gpeInProcess, but for an open ComgatePay transaction.
     */
    protected Boolean comgateInProcess = false;

    /**
     * The screen currently shown. Only initScreen changes it, and backAction and
     * closeCustomerDialog read it.
     */
    protected int selectScreen = SCREEN_SELECT_PAYMENT;
    protected CustomerController customerController;
    protected CalcDialog calcDialog;

    protected CustomerDialog customerDialog;

    protected CustomerDisplayBus customerDisplayBus;

    /**
     * The currency whose id matches base.getCurrencyMode() is marked as selected. If no currency
     * matches, index 0 stays selected, which is the alphabetically first name.
     */
    protected void setCurrency(){
        // The currencies beside the payment options, the one the till counts in highlighted.
        ArrayList<ExchangeRates> currencies = new ArrayList<>(new Select().from(ExchangeRates.class).orderBy("name ASC").execute());
        int selected = 0;
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).getId().equals(base.getCurrencyMode().getId())) selected = i;
        }
        currencyOptionsAdapter = new CurrencyOptionsAdapter(activity, R.layout.payment_options_list, currencies, selected);
        gridViewCurrencies.setAdapter(currencyOptionsAdapter);
    }

    View decorView;

    /**
     * Set-up order matters. The order must load before Base, MPosPay and the receipt flags are set
     * up. Every provider object must exist before call() runs, because reinit and initScreen call
     * into mPosPay, gpePay and qrPlatbaPay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras;

        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        extras = getIntent().getExtras();

        if (getIntent().getData() != null) { // the mPOS app's answer (cz.welrario.pos://response/<state of the request>), which MPosPay polls for
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String state = prefs.getString("requestWN", "");
            // The answer is stored only when its last path segment equals the pending requestWN
            // value. Clearing requestWN at the same time stops a second delivery from overwriting
            // responseWN. An empty requestWN means nothing is pending, so the answer is dropped
            // and the activity just closes.
            if (!state.isEmpty() && state.equals(getIntent().getData().getLastPathSegment())) {
                // commit() writes synchronously, so both values are written before finish() closes
                // this instance.
                prefs.edit().putString("requestWN", "").putString("responseWN", getIntent().getDataString()).commit();
            }
            finish();
            return;
        }

        if (extras == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.payment_modal_activity);
        getSupportActionBar().hide();

        errorDialog = new ErrorDialog(this);

        // Bundle.getLong gives 0 when the extra is absent. An id that matches no row makes
        // executeSingle return null, which the next check handles.
        order = new Select().from(Orders.class).where("id=?", extras.getLong("order_id")).executeSingle();

        if (order == null) {
            Toast.makeText(this, "Order not set", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Base is bound to this activity as its listener, so its callbacks arrive in the empty
        // Base interface methods further down.
        base = new Base(this, "");
        base.setOnExecuteListner(this);

        order.setBase(base);

        activity = this;
        context = getApplicationContext();

        customerController = new CustomerController(this);
        customerController.setOnEventListner(this);

        nexoPay = new NexoPay();
        nexoPay.setOnEventListner(this);

        comgatePay = new ComgatePay(this);
        comgatePay.setOnEventListner(this);

        gpePay = new GPEPay(this);
        gpePay.setOnEventListner(this);

        mPosPay = new MPosPay(activity, order, base);
        mPosPay.setOnEventListner(this);

        gpTomPay = new GpTomPay(activity);
        gpTomPay.setOnEventListner(this);

        if(gpTomPay.isActive()) {
            gpTomPay.prepare();
        }

        teyaPay = new TeyaPay(this);
        teyaPay.setOnEventListner(this);

        teyaAioPay = new TeyaAioPay(this);

        switchioPay = new SwitchioPayGateway(activity, this);
        switchioPay.setPaymentEventListener(this);

        qrPlatbaPay = new QRPlatbaPay(this, base);
        qrPlatbaPay.setOnEventListner(this);

        calcDialog = new CalcDialog();
        calcDialog.setOnEventListner(this);

        customerDialog = new CustomerDialog(activity, base);
        customerDialog.setOnEventListner(this);

        // Receipt defaults. EET sending is on only when EET is both ready and on by default.
        // Printing follows the print-button setting, and e-mail is on only when a customer is
        // attached. The order is saved at once, so these defaults persist even if the dialog is
        // left early.
        order.setNeed_send_to_eet(base.isEETReady() && base.isEETDefault());
        order.setNeed_print(base.isPrintButtonChecked());
        order.setNeed_send_email(order.getCustomer() != null);

        order.save();

        // The display connection is started here. Later steps push updates to it only when
        // isConnected() returns true, so the dialog works the same without a display.
        customerDisplayBus = new CustomerDisplayBus(this, base, new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.connectSecondaryDisplay(false);

        // Everything visible is built by call(), which runs reinit first. The view fields stay
        // null until then.
        call(extras);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

        try {
            // No orientation is requested on API level 26. An IllegalStateException thrown by the
            // request is reported to Sentry instead of ending the activity.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                if (getResources().getBoolean(R.bool.is_phone)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
        catch (IllegalStateException e)
        {
            Sentry.captureException(e);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Resets the in-process flags, rebuilds the option and currency lists from the database, binds
     * every view field, and wires both keypads to calcDialog. calcDialog has this activity as its
     * CalcDialogInterface listener, so key presses come back through calcAddChar, calcBack and
     * calcClear, each applied to the TextView last given to calcDialog.setTextView.
     */
    protected void reinit() {
        // When connected, the customer display switches to the payment view for this order first.
        if(customerDisplayBus.isConnected()) {
            customerDisplayBus.goToPay(order);
        }

        gpeInProcess = false;
        comgateInProcess = false;
        paymentOptionses.clear();
        exchangeRates.clear();

        // Only options with the used flag set are offered to the cashier.
        List<PaymentOptions> listPaymentOptionsBase = new Select().from(PaymentOptions.class).where("used").execute();

        if (order.getDependentOrder() != null) {
            //for return is payment available only when marked as refundable
            listPaymentOptionsBase = new Select().from(PaymentOptions.class).where("used").where("refundable").execute();
        }

        ArrayList<String> itemsPaymentSelect = new ArrayList<>();

        for (PaymentOptions paymentOptions : listPaymentOptionsBase) {
            itemsPaymentSelect.add(paymentOptions.getName());
            paymentOptionses.add(paymentOptions);
        }

        List<ExchangeRates> listExchangeRates = new Select().from(ExchangeRates.class).execute();

        ArrayList<String> itemsCurrencies = new ArrayList<>();

        for (ExchangeRates oneExchangeRate : listExchangeRates) {
            itemsCurrencies.add(oneExchangeRate.getName());
            exchangeRates.add(oneExchangeRate);
        }

        // All views live in one layout. Each screen's frame is shown or hidden by initScreen
        // rather than inflated separately.
        paymentFrameSelectPayment = (LinearLayout) findViewById(R.id.selectPayment);
        textViewTotalPayment = (TextView) findViewById(R.id.tvTotalPayment);
        textViewTotalAdditionalInfo = (TextView) findViewById(R.id.tvTotalPaymentAdditionalInfo);
        listviewPaymentSelect = (ListView) findViewById(R.id.listviewPaymentSelect);
        gridViewCurrencies = (GridView) findViewById(R.id.gridViewCurrencies);
        paymentFrameSplitPayment = (LinearLayout) findViewById(R.id.splitPayment);
        editttextSplitByAmount = (TextView) findViewById(R.id.etSplitByAmount);
        buttonSetSplit = (Button) findViewById(R.id.setSplit);
        buttonSplitByTwoTimes = (Button) findViewById(R.id.splitByTwoTimes);
        buttonSplitByThreeTimes = (Button) findViewById(R.id.splitByThreeTimes);
        buttonSplitByFourTimes = (Button) findViewById(R.id.splitByFourTimes);
        buttonSplitByFiveTimes = (Button) findViewById(R.id.splitByFiveTimes);
        paymentFrameSetAmount = (LinearLayout) findViewById(R.id.SetAmount);
        edittextAmountReceived = (TextView) findViewById(R.id.etAmountReceived);
        edittextAmountReceivedAdditionalText = (TextView) findViewById(R.id.etAmountReceivedAdditionalText);
        buttonGoToProcess = (Button) findViewById(R.id.goToProcess);
        paymentFrameProcess = (LinearLayout) findViewById(R.id.Process);
        paymentProgress = (ProgressBar) findViewById(R.id.paymentProgress);
        textviewPaymentResponseAdditionalInfo = (TextView) findViewById(R.id.tvPaymentResponseAdditionalInfo);
        textviewPaymentState = (TextView) findViewById(R.id.tvPaymentState);
        paymentFrameReceipt = (LinearLayout) findViewById(R.id.Receipt);
        textviewReturnText = (TextView) findViewById(R.id.tvPaymentReturnText);
        textviewReturnAdditionalText = (TextView) findViewById(R.id.tvPaymentReturnAdditionalText);
        checkBoxAsEETTransation = (CheckBox) findViewById(R.id.asEETTransation);
        textViewPaymentEETInfo = (TextView) findViewById(R.id.tvPaymentEETInfo);
        wrapperEET = (FrameLayout) findViewById(R.id.wrapperPaymentEET);
        checkboxPrintReceipt = (CheckBox) findViewById(R.id.PrintReceipt);
        checkboxMailReceipt = (CheckBox) findViewById(R.id.MailReceipt);
        wrapperPaymentFinish = (LinearLayout) findViewById(R.id.paymentFinish);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonContinue = (Button) findViewById(R.id.buttonContinue);
        buttonNextPayment = (Button) findViewById(R.id.buttonNextPayment);
        buttonPaymentFinish = (Button) findViewById(R.id.buttonPaymentFinish);
        buttonSkip = (Button) findViewById(R.id.buttonSkip);
        buttonBackTop = (ImageView) findViewById(R.id.btnBackTop);
        buttonSplit = (Button) findViewById(R.id.buttonSplit);
        buttonSetTip = (Button) findViewById(R.id.buttonSetTip);
        textviewHeader = (TextView) findViewById(R.id.tvHeader);

        animationDone = (ImageView) findViewById(R.id.avdDone);

        wrapperAnimationFailed = (FrameLayout) findViewById(R.id.anFailed);
        animationFailed = (ImageView) findViewById(R.id.avdFailed);
        imageViewQrCode = (ImageView) findViewById(R.id.imageViewQrCode);

        //CALC
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(calcDialog.calcHandler);
        btnBack.setOnLongClickListener(calcDialog.calcLongHandler);

        Button btnSeven = (Button) findViewById(R.id.btnSeven);
        btnSeven.setOnClickListener(calcDialog.calcHandler);

        Button btnEight = (Button) findViewById(R.id.btnEight);
        btnEight.setOnClickListener(calcDialog.calcHandler);

        Button btnNine = (Button) findViewById(R.id.btnNine);
        btnNine.setOnClickListener(calcDialog.calcHandler);

        Button btnSix = (Button) findViewById(R.id.btnSix);
        btnSix.setOnClickListener(calcDialog.calcHandler);

        Button btnFive = (Button) findViewById(R.id.btnFive);
        btnFive.setOnClickListener(calcDialog.calcHandler);

        Button btnFour = (Button) findViewById(R.id.btnFour);
        btnFour.setOnClickListener(calcDialog.calcHandler);

        Button btnThree = (Button) findViewById(R.id.btnThree);
        btnThree.setOnClickListener(calcDialog.calcHandler);

        Button btnTwo = (Button) findViewById(R.id.btnTwo);
        btnTwo.setOnClickListener(calcDialog.calcHandler);

        Button btnOne = (Button) findViewById(R.id.btnOne);
        btnOne.setOnClickListener(calcDialog.calcHandler);

        btnDecimal = (Button) findViewById(R.id.btnDecimal);
        btnDecimal.setOnClickListener(calcDialog.calcHandler);

        Button btnZero = (Button) findViewById(R.id.btnZero);
        btnZero.setOnClickListener(calcDialog.calcHandler);

        // The split keypad mirrors the amount keypad. It gets its own decimal button field, so the
        // two fields can be enabled independently.
        ImageButton btnSplitBack = (ImageButton) findViewById(R.id.btnSplitBack);
        btnSplitBack.setOnClickListener(calcDialog.calcHandler);
        btnSplitBack.setOnLongClickListener(calcDialog.calcLongHandler);

        Button btnSplitSeven = (Button) findViewById(R.id.btnSplitSeven);
        btnSplitSeven.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitEight = (Button) findViewById(R.id.btnSplitEight);
        btnSplitEight.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitNine = (Button) findViewById(R.id.btnSplitNine);
        btnSplitNine.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitSix = (Button) findViewById(R.id.btnSplitSix);
        btnSplitSix.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitFive = (Button) findViewById(R.id.btnSplitFive);
        btnSplitFive.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitFour = (Button) findViewById(R.id.btnSplitFour);
        btnSplitFour.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitThree = (Button) findViewById(R.id.btnSplitThree);
        btnSplitThree.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitTwo = (Button) findViewById(R.id.btnSplitTwo);
        btnSplitTwo.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitOne = (Button) findViewById(R.id.btnSplitOne);
        btnSplitOne.setOnClickListener(calcDialog.calcHandler);

        btnSplitDecimal = (Button) findViewById(R.id.btnSplitDecimal);
        btnSplitDecimal.setOnClickListener(calcDialog.calcHandler);

        Button btnSplitZero = (Button) findViewById(R.id.btnSplitZero);
        btnSplitZero.setOnClickListener(calcDialog.calcHandler);

        // Every rebuild starts with no split.
        splitAmount = 1;

        // The split button is visible only on the select-payment screen, because initScreen hides
        // it on every other screen.
        buttonSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAction();
            }
        });
    }

    /**
     * Entry point after onCreate. After reinit it fills the totals, then jumps in one of three
     * ways: straight to amount entry for a preset option given by payment_id, to the receipt when
     * nothing is owed, or to the option list.
     */
    public void call(Bundle args) {
        reinit();

        textviewHeader.setText(base.showMoneyNice(amountToPay));

        textViewPaymentEETInfo.setText(base.getPref_eet_sign());

        // The EET checkbox is shown only when EET is ready and the toggle setting allows it. Its
        // starting state follows the EET default.
        if(base.isEETReady() && base.isEETToggle()) {
            wrapperEET.setVisibility(View.VISIBLE);
        }
        else
        {
            wrapperEET.setVisibility(View.GONE);
        }

        checkBoxAsEETTransation.setChecked(base.isEETDefault());

        // The first offered option decides the shown total. If it is a cash tender and the till
        // counts in CZK, the rounded order cost is shown. Otherwise the cost total is divided by
        // the currency rate, for example 250 at a rate of 25 shows 10. At least one option must be
        // flagged used, because get(0) on an empty list throws.
        if (paymentOptionses.get(0).getCash_tender()) {
            if (base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
                textViewTotalPayment.setText(base.showMoneyNice(order.getRoundedCost()));
            } else {
                textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
            }
        }
        else {
            textViewTotalPayment.setText(base.showMoneyNice(order.getCostTotal() / base.getCurrencyMode().getRate()));
        }

        // The adapter's last argument is true only on tablets and only for ordinary orders, never
        // for returns. The adapter reports taps to onPaymentOptionClicked.
        paymentOptionsAdapter = new PaymentOptionsAdapter(activity, R.layout.payment_options_list, paymentOptionses, !getResources().getBoolean(R.bool.is_phone) && order.getDependentOrder() == null);
        paymentOptionsAdapter.setOnItemClickListner(this);
        paymentOptionsAdapter.notifyDataSetChanged();
        listviewPaymentSelect.setAdapter(paymentOptionsAdapter);
        setCurrency();

        textViewTotalPayment.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, (float) 1.0));

        // From here on, amountToPay holds the order's unpaid amount, and every later screen starts
        // from it.
        amountToPay = order.getNeedAmountToPaid();

        // payment_id may arrive as any Number type, such as int or long. A value of 0, a missing
        // or non-numeric value, or an id that matches no option all fall through to the normal
        // flow.
        Object paymentId = args.get("payment_id");
        if (paymentId instanceof Number && ((Number) paymentId).longValue() != 0) {
            PaymentOptions paymentOptions = new Select().from(PaymentOptions.class).where("id = ?", ((Number) paymentId).longValue()).executeSingle();

            if (paymentOptions != null) {
                selectedPaymentType = paymentOptions;
                setAmountAction(paymentOptions, 0.0);
                return;
            }
        }

        // Exact comparison with zero: only an order with nothing left to pay goes straight to the
        // receipt. It has no payment row and a balance of -1, so back simply closes the dialog.
        if (order.getNeedAmountToPaid() == 0) {
            receiptAction(null, 0, -1.0);
        } else {
            selectPaymentAction(order.getNeedAmountToPaid());
        }
    }

    /**
     * Shows the option list for the given share and stores that share in amountToPay. The adapter
     * gets the same share so it can offer it on the option buttons.
     */
    protected void selectPaymentAction(double amountToPay) {
        this.amountToPay = amountToPay;

        initScreen(SCREEN_SELECT_PAYMENT);

        paymentOptionsAdapter.setAmountToPay(amountToPay);
        paymentOptionsAdapter.notifyDataSetChanged();

        // Counts the order's payments that are not reversals. Pending terminal rows and failed
        // rows, which are saved with reversal set, are left out.
        List<PaymentsInOrders> recalcPayments = new Select().from(PaymentsInOrders.class).where("orders = " + order.getId() + " AND reversal = 0").execute();
        textviewHeader.setText(base.showMoneyNice(amountToPay));
        textViewTotalPayment.setText(base.showMoneyNice(amountToPay));

        // The split line appears whenever the share differs from the order's full cost. Its second
        // number is this payment's position, payments so far plus one. Its third number is the
        // part count: splitAmount when a split is set, otherwise payments so far plus one if the
        // share covers all that remains, or plus two if it does not. Example: 900 split three ways
        // with one share paid shows payment 2 of 3.
        if (order.getCostTotal() != amountToPay) {
            textViewTotalAdditionalInfo.setVisibility(View.VISIBLE);

            int splitCount = this.splitAmount;

            if (splitCount <= 1) {
                if (amountToPay == order.getNeedAmountToPaid()) {
                    splitCount = recalcPayments.size() + 1;
                } else {
                    splitCount = recalcPayments.size() + 2;
                }
            }

            textViewTotalAdditionalInfo.setText(String.format(getResources().getString(R.string.payment_total_split_text), base.showMoneyNice(order.getCostTotal()), recalcPayments.size() + 1, splitCount));
        } else {
            textViewTotalAdditionalInfo.setVisibility(View.GONE);
        }

        // Back handlers are reassigned on every screen because each screen has a different back
        // target. Here backAction closes the dialog, since selectScreen is now
        // SCREEN_SELECT_PAYMENT.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
    }

    /**
     * Offers equal splits into 2 to 5 parts, or a custom first share typed on the split keypad.
     * Every choice returns to the option list with the chosen share.
     */
    protected void splitAction() {
        initScreen(SCREEN_SPLIT_PAYMENT);

        // A split always starts from what is still unpaid, not from the current share.
        amountToPay = order.getNeedAmountToPaid();
        textviewHeader.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        editttextSplitByAmount.setText(base.showMoneyNice(order.getNeedAmountToPaid()));
        // The hint holds the raw number the keypad edits, here the unpaid amount as
        // Double.toString writes it, such as 500.0. The text shows the formatted money. Every
        // parse below reads the hint, not the text.
        editttextSplitByAmount.setHint(String.valueOf(order.getNeedAmountToPaid()));
        editttextSplitByAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keypad callbacks set the hint before the text, so the hint is already
                // current when this runs. Set is enabled only for a share above zero and not above
                // the unpaid amount. Example: with 500 unpaid, 200 enables it, while 0 or 600
                // disables it. An empty hint skips parsing entirely.
                if (!String.valueOf(editttextSplitByAmount.getHint()).isEmpty() && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) > 0 && Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())) <= amountToPay) {
                    buttonSetSplit.setEnabled(true);
                } else {
                    buttonSetSplit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editttextSplitByAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        buttonSetSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom share is marked as a split of 2, and the unpaid total is kept in
                // amountToSplit. After this share is paid, the next-payment button offers
                // everything that remains. Example: 500 unpaid and 200 typed makes the first share
                // 200 and the next one 300.
                splitAmount = 2;
                amountToSplit = amountToPay;
                selectPaymentAction(Double.parseDouble(String.valueOf(editttextSplitByAmount.getHint())));
            }
        });

        buttonSplitByTwoTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAmount = 2;
                amountToSplit = amountToPay;
                // Equal split: the share is the unpaid amount divided by the part count, for
                // example 1000 / 3 = 333.333…. The result is not rounded here.
                selectPaymentAction(amountToPay / splitAmount);
            }
        });

        buttonSplitByThreeTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAmount = 3;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / splitAmount);
            }
        });

        buttonSplitByFourTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAmount = 4;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / splitAmount);
            }
        });

        buttonSplitByFiveTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitAmount = 5;
                amountToSplit = amountToPay;
                selectPaymentAction(amountToPay / splitAmount);
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        // The keypad callbacks now edit the split field until another screen calls setTextView.
        calcDialog.setTextView(editttextSplitByAmount);
        calcDialog.restart();
    }

    /**
     * Cash in CZK is rounded by Orders.roundingPrices. Any other option or currency keeps the
     * exact amount.
     */
    protected double fixMoney(PaymentOptions paymentOptionses, double amount) {
        if (paymentOptionses.getCash_tender() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
            return Orders.roundingPrices(amount);
        } else {
            return amount;
        }
    }

    /**
     * Shows the outcome of one payment step. paymentsInOrders is null when nothing was paid in
     * this step. amount is what the header and the texts show. balance is handed to the back
     * buttons, where -2 marks a payment that may be removed and redone; credit payments pass the
     * customer's remaining credit.
     */
    protected void receiptAction(final PaymentsInOrders paymentsInOrders, double amount, final double balance) {
        initScreen(SCREEN_RECEIPT);

        // The order remembers the option used last.
        if (paymentsInOrders != null) {
            order.setPayment_option(paymentsInOrders.getPayment());
            order.save();
        }

        if(paymentsInOrders != null && paymentsInOrders.getPayment() != null &&  paymentsInOrders.getPayment().getCash_tender() && MyApplication.getInvoicePrinter() != null) { //open cash drawer
            // A drawer failure is only printed to the log. The receipt is still shown and the
            // payment stands.
            try {
                MyApplication.getInvoicePrinter().openCashDrawer();
            } catch (EposException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PrinterHelperException e) {
                e.printStackTrace();
            }
        }

        textviewReturnText.setText("");
        textviewReturnAdditionalText.setText("");

        textviewHeader.setText(base.showMoneyNice(amount));

        // The done animation may be either the compat or the platform drawable type, so both are
        // checked before starting it.
        final Drawable dr = animationDone.getDrawable();

        if (dr instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) dr;
            avd.start();
        } else if (dr instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) dr;
            avd2.start();
        }

        // Cash with change shows the change to hand back and the received amount, for example '70
        // vrátit' and 'z 500' when getReturnAmount gives 70 on 500 received. Cash without change
        // shows Paid, or Returned for returns. Any other option shows Approved with the signed
        // amount, negative for refunds. With no row, only Paid or Returned appears.
        if (paymentsInOrders != null && paymentsInOrders.getPayment().getCash_tender() && paymentsInOrders.getReturnAmount() > 0) {
            textviewReturnText.setText(base.showMoneyNice(paymentsInOrders.getReturnAmount())+ " vrátit");
            textviewReturnAdditionalText.setText("z " + base.showMoneyNice(amount));
        } else if (paymentsInOrders != null && paymentsInOrders.getPayment().getCash_tender()) {
            textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
            textviewReturnAdditionalText.setText(base.showMoneyNice(amount));
        } else if (paymentsInOrders != null) {
            textviewReturnText.setText(activity.getResources().getString(R.string.APPROVED));
            if (amount < 0) {
                textviewReturnAdditionalText.setText("Vráceno " + base.showMoneyNice(amount));
            } else {
                textviewReturnAdditionalText.setText("Zaplaceno " + base.showMoneyNice(amount));
            }
        } else {
            textviewReturnText.setText(activity.getResources().getString(order.getDependentOrder() != null ? R.string.Returned : R.string.Paid));
        }

        // The customer display gets the same two texts that the receipt shows.
        if(customerDisplayBus.isConnected()) {
            customerDisplayBus.paymentReceive(order, textviewReturnText.getText().toString(), textviewReturnAdditionalText.getText().toString());
        }

        // When order.isPayed() is true, the finish panel appears with its checkboxes. Otherwise
        // the next-payment and continue buttons appear so the remaining amount can be paid.
        if (order.isPayed()) {
            wrapperPaymentFinish.setVisibility(View.VISIBLE);
            buttonPaymentFinish.setVisibility(View.VISIBLE);

            checkboxPrintReceipt.setChecked(order.isNeed_print());
            checkboxMailReceipt.setChecked(order.isNeed_send_email());

            // EET and print changes stay in memory until finish or onStop saves the order.
            // Unchecking mail saves at once.
            checkBoxAsEETTransation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    order.setNeed_send_to_eet(isChecked);
                }
            });

            checkboxPrintReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    order.setNeed_print(isChecked);
                }
            });

            checkboxMailReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Checking mail opens the customer picker. updateCustomer and
                        // closeCustomerDialog then set the mail flag and the checkbox from
                        // whichever customer was picked.
                        customerDialog.show();
                    } else {
                        order.setNeed_send_email(false);
                        order.save();
                    }
                }
            });

            buttonPaymentFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ordinary orders get status 1, and returns, which are orders with a dependent
                    // order, get status 3.
                    if (order.getDependentOrder() == null) {
                        order.setStatus(1);
                    } else {
                        order.setStatus(3);
                    }

                    // The paid time and the last-change time share one timestamp, and
                    // setNeed_send_to_bo flags the order for sending.
                    Calendar now = Calendar.getInstance();

                    order.setDate_of_paid(now.getTimeInMillis());
                    order.setNeed_send_to_bo(true);
                    order.setDate_of_last_changed(now.getTimeInMillis());

                    // When no receipt is printed but EET is on, the order takes its simplified
                    // setting from base.getEETShortReceipt().
                    if (!order.isNeed_print() && order.getNeed_send_to_eet()) {
                        order.setEet_simplified(base.getEETShortReceipt());
                    }

                    order.save();

                    // RESULT_OK tells the caller the order is finished. The continue button
                    // finishes without calling setResult, so the caller sees a cancel result.
                    setResult(RESULT_OK, null);
                    finish();
                }
            });
        } else {
            wrapperPaymentFinish.setVisibility(View.GONE);
            buttonNextPayment.setVisibility(View.VISIBLE);
            buttonContinue.setVisibility(View.VISIBLE);
        }

        buttonNextPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a value of 2 (a custom split or a two-way split), the next share is
                // everything still unpaid. With three to five parts it is amountToSplit divided by
                // the parts again, for example 900 split by 3 gives 300 each time.
                if (splitAmount == 2) {
                    Log.e("PaymentModal", "next" + order.getNeedAmountToPaid());
                    selectPaymentAction(order.getNeedAmountToPaid());
                } else {
                    Log.e("PaymentModal", "next else " + amountToSplit + "-" + splitAmount);
                    selectPaymentAction(amountToSplit / splitAmount);
                }
            }
        });


        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the order partly paid. Its payment rows were already saved when each
                // payment was made.
                finish();
            }
        });

        // Back from the receipt tries to undo the payment shown, using the balance and row
        // captured when the receipt opened.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptActionBack(balance, paymentsInOrders);
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptActionBack(balance, paymentsInOrders);
            }
        });
    }

    /**
     * Undoes the shown payment by deleting its row and returning to the option list with the
     * current share. With no row, the dialog just closes. A balance of -2, from quick payments on
     * the option list, can always be undone. Other non-cash payments are refused except cloudId 3
     * and external card, so terminal and app payments stay recorded.
     */
    protected void receiptActionBack(double balance, PaymentsInOrders paymentsInOrders) {
        if (paymentsInOrders == null) {
            finish();
            return;
        }

        if (balance == -2) { //allow returning
            paymentsInOrders.delete();
            selectPaymentAction(amountToPay);
        } else if (!paymentsInOrders.getPayment().getCash_tender() && paymentsInOrders.getPayment().getCloudId() != 3 && paymentsInOrders.getPayment().getCloudId() != Constant.PAYMENT_EXTERNAL_CARD) { //non cash payment
            Toast.makeText(activity, getResources().getString(R.string.NonCashPaymentNotReturn), Toast.LENGTH_LONG).show();
        } else {
            paymentsInOrders.delete();
            selectPaymentAction(amountToPay);
        }
    }

    /**
     * Runs the chosen option for amountToProcess, the amount received with any tip included.
     * External card and any plain option without an IBAN are recorded at once and return straight
     * to the receipt. Every other option starts a provider and leaves the process screen waiting,
     * with the back and skip handlers set at the end. tipAmount is used only by the plain-option
     * branch.
     */
    protected void processAction(final PaymentOptions paymentOptions, final Double amountToProcess, Double tipAmount) {
        initScreen(SCREEN_PROCESS);

        if(customerDisplayBus.isConnected()) {
            customerDisplayBus.payment(order, paymentOptions, amountToProcess);
        }

        // cloudId picks the provider. It is cast to int so it can be used in the switch.
        switch ((int) paymentOptions.getCloudId()) {
            case Constant.PAYMENT_EXTERNAL_CARD: {
                PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                // The stored option is looked up again by cloudId rather than using the object
                // passed in.
                PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", paymentOptions.getCloudId()).executeSingle());
                PaymentsInOrders.setAmount(amountToPay);
                PaymentsInOrders.setReceivedAmount(amountToProcess);
                PaymentsInOrders.setOrder(order);
                PaymentsInOrders.setDate(System.currentTimeMillis());
                PaymentsInOrders.setCurrency(base.getCurrencyMode());
                PaymentsInOrders.recountTip();
                PaymentsInOrders.save();
                receiptAction(PaymentsInOrders, amountToProcess, -1.0);
                return;
            }
            case Constant.PAYMENT_POS: {
                // MPosPay hands the share to the external mPOS app and reports back to this
                // activity, where mposResult parses the answer. Skip is shown so the cashier can
                // record the payment by hand.
                mPosPay.call(amountToProcess);
                buttonSkip.setVisibility(View.VISIBLE);
                break;
            }
            case Constant.PAYMENT_SUMUP: {
                // Only CZK is accepted. The total is the share and the tip is the received amount
                // minus the share, so 450 received on a 400 share sends a total of 400 and a tip
                // of 50. The reader's answer returns to onActivityResult with
                // SUMUP_REQUEST_CODE_PAYMENT.
                if (base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
                    SumUpPayment payment = SumUpPayment.builder()
                            .total(new BigDecimal(amountToPay))
                            .tip(new BigDecimal(amountToProcess - amountToPay))
                            .currency(SumUpPayment.Currency.CZK)
                            .title(order.getRealName())
                            .foreignTransactionId(order.getNewUuid())
                            .receiptEmail((order.getCustomer() != null) ? order.getCustomer().getEmail() : null)
                            .receiptSMS((order.getCustomer() != null) ? order.getCustomer().getContact() : null)
                            .skipSuccessScreen()
                            .build();

                    SumUpAPI.checkout(activity, payment, Constant.SUMUP_REQUEST_CODE_PAYMENT);

                    buttonSkip.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.OnlyWithCZKYouPayViaSumUp), Toast.LENGTH_LONG).show();
                    selectPaymentAction(amountToPay);
                }
                break;
            }
            case Constant.PAYMENT_CREDIT: {
                // Without a customer, the picker opens, and closeCustomerDialog reruns
                // processAction once one is chosen. With a customer, reloadCredit refreshes the
                // credit and its callback customerCreditReloaded compares it to the share.
                if (order.getCustomer() == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.PickACustomer), Toast.LENGTH_LONG).show();
                    customerDialog.show();
                } else {
                    customerController.setModel(order.getCustomer());
                    customerController.reloadCredit();
                }
                break;
            }
            case 10: {
                // The payment app is launched by package name only when it is installed, with an
                // empty NEXO_REQUEST and request code 1002. onActivityResult routes that code to
                // nexoResult.
                Intent paymentIntent = this.activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.pc3k.p2pro.paymentapp.mock");
                if (paymentIntent != null) {
                    paymentIntent.putExtra("NEXO_REQUEST", "");
                    paymentIntent.setFlags(0);
                    this.activity.startActivityForResult(paymentIntent, 1002);
                }

                // Sales (positive cost, no dependent order) go to standartPayment, and returns
                // (negative cost with a dependent order) go to refundPayment. Any other
                // combination sends no request.
                if (order.getCostTotal() > 0 && order.getDependentOrder() == null) {
                    nexoPay.standartPayment(order, amountToProcess);
                } else if (order.getCostTotal() < 0 && order.getDependentOrder() != null) {
                    nexoPay.refundPayment(order, amountToProcess);
                }

                buttonSkip.setVisibility(View.VISIBLE);
                break;
            }
            case Constant.PAYMENT_GPE: {
                // The row is saved before the terminal is asked, as a reversal with nothing
                // received, so an unfinished transaction does not count as paid. GPEResponse later
                // clears or keeps the reversal flag according to the status code. The currency is
                // always CZK. Skip is hidden, so only the terminal's answer can settle the row.
                PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                PaymentsInOrders.setOrder(order);
                PaymentsInOrders.setAmount(amountToPay);
                PaymentsInOrders.setReceivedAmount(0.0);
                PaymentsInOrders.setStatusCode("0");
                PaymentsInOrders.setReversal(true);
                PaymentsInOrders.setDate(System.currentTimeMillis());
                PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", Constant.PAYMENT_GPE).executeSingle());
                PaymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());
                PaymentsInOrders.save();

                gpeInProcess = true;

                gpePay.standartPayment(PaymentsInOrders);

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                break;
            }
            case Constant.PAYMENT_COMGATE: {
                // A zero total is refused before any row is saved, and the screen steps back.
                if (order.getCostTotal() == 0) {
                    Toast.makeText(activity, R.string.ZeroIsDisAllowedAmount, Toast.LENGTH_LONG).show();
                    backAction();
                    return;
                }

                PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                PaymentsInOrders.setOrder(order);
                // Unlike GPE, the row's amount here is the received amount rather than the share.
                // The sign of the order cost chooses between sale and refund.
                PaymentsInOrders.setAmount(amountToProcess);
                PaymentsInOrders.setReceivedAmount(0.0);
                PaymentsInOrders.setStatusCode("0");
                PaymentsInOrders.setReversal(true);
                PaymentsInOrders.setDate(System.currentTimeMillis());
                PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", Constant.PAYMENT_COMGATE).executeSingle());
                PaymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());
                PaymentsInOrders.save();

                comgateInProcess = true;

                if (order.getCostTotal() > 0) {
                    comgatePay.standartPayment(PaymentsInOrders);
                } else if (order.getCostTotal() < 0) {
                    comgatePay.refundPayment(PaymentsInOrders);
                }

                buttonSkip.setVisibility(View.GONE);
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                break;
            }
            case GpTomPay.PAYMENT_GPTOM: {
                // A sale needs a positive cost, and a return needs a dependent order. A negative
                // cost without a dependent order falls to the final else and is refused.
                if (order.getCostTotal() > 0 || order.getDependentOrder() != null) {
                    if (order.getDependentOrder() != null) {
                        PaymentOptions paymentOptionsCancel = new Select().from(PaymentOptions.class).where("cloudId=?", GpTomPay.PAYMENT_GPTOM).executeSingle();

                        // A refund needs a GpTomPay payment on the original order that is not a
                        // reversal. Without one, the cashier is sent back to the option list.
                        PaymentsInOrders PaymentsInOrdersPrevious = new Select().from(PaymentsInOrders.class).where("orders = " + order.getDependentOrder().getId() + " AND reversal = 0").where("payment = ?", paymentOptionsCancel.getId()).executeSingle();

                        if (PaymentsInOrdersPrevious == null) {
                            Toast.makeText(activity, getResources().getString(R.string.OnlyGPTOMPaymentCanBeProcessed), Toast.LENGTH_LONG).show();
                            selectPaymentAction(amountToPay);
                            break;
                        }
                        else if(PaymentsInOrdersPrevious.getAmount() > order.getCostTotal()*-1) {
                            Toast.makeText(activity, getResources().getString(R.string.OnlyFullRefundCanBe), Toast.LENGTH_LONG).show();
                            selectPaymentAction(amountToPay);
                            return;
                        }

                        PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                        PaymentsInOrders.setOrder(order);
                        // The refund row is the negative of the original received amount and tip,
                        // so 520 received with a 20 tip gives -520 and -20. The original
                        // transaction id is passed to standartRefund.
                        PaymentsInOrders.setAmount(-PaymentsInOrdersPrevious.getReceivedAmount());
                        PaymentsInOrders.setTipAmount(-PaymentsInOrdersPrevious.getTipAmount());
                        PaymentsInOrders.setReceivedAmount(0.0);
                        PaymentsInOrders.setStatusCode("0");
                        PaymentsInOrders.setReversal(true);
                        PaymentsInOrders.setDate(System.currentTimeMillis());
                        PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", GpTomPay.PAYMENT_GPTOM).executeSingle());
                        PaymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());
                        PaymentsInOrders.save();

                        gpeInProcess = true;

                        buttonSkip.setVisibility(View.GONE);
                        textviewPaymentState.setVisibility(View.VISIBLE);
                        textviewPaymentState.setText(activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                        gpTomPay.standartRefund(PaymentsInOrders, PaymentsInOrdersPrevious.getTransaction_id());

                        break;
                    }

                    PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                    PaymentsInOrders.setOrder(order);
                    // Sale row: the amount is the share and the tip is the received amount minus
                    // the share, so 520 received on 500 records a 20 tip.
                    PaymentsInOrders.setAmount(amountToPay);
                    PaymentsInOrders.setTipAmount(amountToProcess - amountToPay);
                    PaymentsInOrders.setReceivedAmount(0.0);
                    PaymentsInOrders.setStatusCode("0");
                    PaymentsInOrders.setReversal(true);
                    PaymentsInOrders.setDate(System.currentTimeMillis());
                    PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", GpTomPay.PAYMENT_GPTOM).executeSingle());
                    PaymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());
                    PaymentsInOrders.save();

                    gpeInProcess = true;

                    buttonSkip.setVisibility(View.GONE);
                    textviewPaymentState.setVisibility(View.VISIBLE);
                    textviewPaymentState.setText(activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));

                    gpTomPay.standartPayment(PaymentsInOrders);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.ForReturnMoneyStartFullRefundTransaction), Toast.LENGTH_LONG).show();

                    selectPaymentAction(amountToPay);
                    return;
                }
                break;
            }
            case TeyaPay.PAYMENT_TEYA: {
                textviewPaymentState.setVisibility(View.VISIBLE);
                textviewPaymentState.setText(activity.getResources().getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));
                // A pending row from pendingPayment is handed to the provider. Approval arrives
                // through the paymentSuccess callbacks, which end in approved, and failures arrive
                // through paymentFailure and the onPayment callbacks, which end in PaymentFailure.
                teyaPay.createPayment(pendingPayment(paymentOptions, amountToProcess));
                break;
            }
            case SwitchioPayGateway.PAYMENT_SWITCHIO_PAY: {
                switchioPay.createPayment(pendingPayment(paymentOptions, amountToProcess));
                break;
            }
            case TeyaAioPay.PAYMENT_TEYA_AIO: {
                teyaAioPay.createPayment(pendingPayment(paymentOptions, amountToProcess));
                break;
            }
            default: {
                if (paymentOptions.getIban() != null) { // bank transfer by QR code to the option's account
                    qrPlatbaPay.standartPayment(pendingPayment(paymentOptions, amountToProcess));
                    break;
                }

                // Any other option is recorded as paid at once. The amount is the share, the
                // received amount is what was entered, and the tip is the value passed in.
                PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", paymentOptions.getCloudId()).executeSingle());
                PaymentsInOrders.setAmount(amountToPay);
                PaymentsInOrders.setReceivedAmount(amountToProcess);
                PaymentsInOrders.setTipAmount(tipAmount);
                PaymentsInOrders.setOrder(order);
                PaymentsInOrders.setDate(System.currentTimeMillis());
                PaymentsInOrders.setCurrency(base.getCurrencyMode());
                PaymentsInOrders.save();
                receiptAction(PaymentsInOrders, amountToProcess, -1.0);
                return;
            }
        }

        // Back is refused while a GPE or Comgate transaction is open for this option. Otherwise it
        // returns to the option list with the current share.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((int) paymentOptions.getCloudId()) == Constant.PAYMENT_GPE && gpeInProcess) {
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                } else if (((int) paymentOptions.getCloudId()) == Constant.PAYMENT_COMGATE && comgateInProcess) {
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                } else {
                    backAction();
                }
            }
        });

        // Manual confirmation records the payment as approved without waiting for any answer. It
        // creates a new row with the share and the received amount and then shows the receipt.
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
                PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", paymentOptions.getCloudId()).executeSingle());
                PaymentsInOrders.setAmount(amountToPay);
                PaymentsInOrders.setReceivedAmount(amountToProcess);
                PaymentsInOrders.setOrder(order);
                PaymentsInOrders.setDate(System.currentTimeMillis());
                PaymentsInOrders.setCurrency(base.getCurrencyMode());
                PaymentsInOrders.recountTip();
                PaymentsInOrders.save();
                receiptAction(PaymentsInOrders, amountToProcess, -1.0);
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((int) paymentOptions.getCloudId()) == Constant.PAYMENT_GPE && gpeInProcess) {
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                } else if (((int) paymentOptions.getCloudId()) == Constant.PAYMENT_COMGATE && comgateInProcess) {
                    Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
                } else {
                    backAction();
                }
            }
        });
    }

    /**
     * A payment handed to a terminal, app or service: saved as a reversal, so it does not count as
     * paid until the answer approves it.
     */
    protected PaymentsInOrders pendingPayment(PaymentOptions paymentOptions, Double amountToProcess) {
        PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
        PaymentsInOrders.setOrder(order);
        PaymentsInOrders.setPayment(paymentOptions);
        PaymentsInOrders.setAmount(amountToPay);
        // The tip is the received amount minus the share, so 1050 received on a 1000 share gives
        // 50. The random UUID serves as the transaction id until a provider answer replaces it.
        PaymentsInOrders.setTipAmount(amountToProcess - amountToPay);
        PaymentsInOrders.setReceivedAmount(amountToProcess);
        PaymentsInOrders.setStatusCode("0");
        PaymentsInOrders.setReversal(true);
        PaymentsInOrders.setTransaction_id(UUID.randomUUID().toString());
        PaymentsInOrders.setDate(System.currentTimeMillis());
        // Uses the till's current currency, unlike the GPE, Comgate and GpTomPay rows, which
        // always look up CZK.
        PaymentsInOrders.setCurrency(base.getCurrencyMode());
        PaymentsInOrders.save();
        return PaymentsInOrders;
    }

    /**
     * Tip entry for options that are both cash and tip-enabled. The keypad field starts at toPay,
     * the amount already entered, and Tip included is enabled only at or above it. The button
     * returns to setAmountAction with the entered total, which becomes the preset amount. Example:
     * 500 entered for a 430 share, raised to 520 here, comes back preset to 520.
     */
    protected void setTipAction(final PaymentOptions paymentOptions, final double toPay) {
        // This value is used only for the header: cash in CZK shows the rounded share.
        double paymentAmountToPay = amountToPay;

        if (paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
            paymentAmountToPay = Orders.roundingPrices(amountToPay);
        }

        initScreen(SCREEN_SET_TIP);

        // The decimal key is disabled for CZK. initScreen enables it again on every screen change.
        if (base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
            btnDecimal.setEnabled(false);
        }

        textviewHeader.setText(base.showMoneyNice(paymentAmountToPay) + " (" + paymentOptions.getName() + ")");
        edittextAmountReceivedAdditionalText.setVisibility(View.GONE);
        edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
        edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));

        edittextAmountReceived.setText(base.showMoneyNice(toPay));
        edittextAmountReceived.setHint(String.valueOf(toPay));
        edittextAmountReceived.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Go-to-process stays disabled below the amount that was already entered, so the
                // tip screen can only raise the total.
                if (!String.valueOf(edittextAmountReceived.getHint()).isEmpty() && Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= toPay) {
                    buttonGoToProcess.setEnabled(true);
                } else {
                    buttonGoToProcess.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcDialog.clear();
            }
        });

        buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAmountAction(paymentOptions, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        buttonBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        calcDialog.setTextView(edittextAmountReceived);
        calcDialog.restart();
    }

    /**
     * Either shows the amount screen or processes at once. A toPay above zero is used as the
     * preset, as when coming from the tip screen. Otherwise cash in CZK starts from the rounded
     * share and everything else from the exact share.
     */
    protected void setAmountAction(final PaymentOptions paymentOptions, Double toPay) {
        // The option is saved on the order before anything else, so it is remembered even if the
        // dialog is left now.
        order.setPayment_option(paymentOptions);
        order.save();
        double paymentAmountToPay = amountToPay;

        if (toPay > 0) {
            paymentAmountToPay = toPay;
        } else if (paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
            paymentAmountToPay = Orders.roundingPrices(amountToPay);
        }

        if (order.getDependentOrder() == null &&  (paymentOptions.getTips() || paymentOptions.getCash_tender())) { //tips only manual toPay with normal order

            initScreen(SCREEN_SET_AMOUNT);

            // The tip button appears only for options that are both tip-enabled and cash. It
            // carries the currently entered amount into setTipAction.
            if ((paymentOptions.getTips() && paymentOptions.getCash_tender())) {
                buttonSetTip.setVisibility(View.VISIBLE);

                buttonSetTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTipAction(paymentOptions, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())));
                    }
                });
            }

            if(customerDisplayBus.isConnected()) {
                customerDisplayBus.payment(order, paymentOptions, paymentAmountToPay);
            }

            if (paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) {
                btnDecimal.setEnabled(false);
            }

            textviewHeader.setText(base.showMoneyNice(paymentAmountToPay) + " (" + paymentOptions.getName() + ")");
            edittextAmountReceivedAdditionalText.setVisibility(View.GONE);

            // Non-cash options explain that any amount over the share becomes tip. Cash options
            // show no note, because the extra is returned as change.
            if (!paymentOptions.getCash_tender()) {
                edittextAmountReceivedAdditionalText.setVisibility(View.VISIBLE);
                edittextAmountReceivedAdditionalText.setText(getResources().getString(R.string.OverAmountIsSetToTip));
            }

            edittextAmountReceived.setText(base.showMoneyNice(paymentAmountToPay));
            edittextAmountReceived.setHint(String.valueOf(paymentAmountToPay));

            // The entered amount must reach this preset, and go-to-process is disabled below it.
            // Example: with a non-cash share of 400, entering 380 disables it and 450 enables it.
            final double toPayRecalc = paymentAmountToPay;

            edittextAmountReceived.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!String.valueOf(edittextAmountReceived.getHint()).isEmpty() && Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())) >= toPayRecalc) {
                        buttonGoToProcess.setEnabled(true);
                    } else {
                        buttonGoToProcess.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            edittextAmountReceived.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calcDialog.clear();
                }
            });

            buttonGoToProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tip passed on is the preset minus the share, rounded first for cash in
                    // CZK. It is 0 unless the preset came from the tip screen: a 520 preset on a
                    // non-cash 500 share gives 20. The entered amount itself goes through as
                    // amountToProcess.
                    processAction(paymentOptions, Double.parseDouble(String.valueOf(edittextAmountReceived.getHint())), toPayRecalc - ((paymentOptions.getCash_tender() && base.getCurrencyMode().getCurrency_code() == Constant.ISO_CZK) ? Orders.roundingPrices(amountToPay) : amountToPay));
                }
            });

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            buttonBackTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backAction();
                }
            });

            calcDialog.setTextView(edittextAmountReceived);
            calcDialog.restart();
        } else {
            // Returns and options without tips or cash skip amount entry and process the preset
            // amount with a tip of 0.
            processAction(paymentOptions, paymentAmountToPay, 0.0);
        }
    }

    /**
     * Back target for each screen. The list closes the dialog. Split, amount and process return to
     * the list with the current share. Receipt and tip go back to amount entry for
     * selectedPaymentType.
     */
    protected void backAction() {
        switch (selectScreen) {
            case SCREEN_SELECT_PAYMENT:
                finish();
                break;
            case SCREEN_SPLIT_PAYMENT:
                selectPaymentAction(amountToPay);
                break;
            case SCREEN_SET_AMOUNT:
                selectPaymentAction(amountToPay);
                break;
            case SCREEN_PROCESS:
                selectPaymentAction(amountToPay);
                break;
            case SCREEN_RECEIPT:
                setAmountAction(selectedPaymentType, 0.0);
                break;
            case SCREEN_SET_TIP:
                setAmountAction(selectedPaymentType, 0.0);
                break;
        }
    }

    /**
     * Hides every frame and extra button, enables the decimal key again, restores the Tender
     * label, and calls mPosPay.reinit, gpePay.reinit and qrPlatbaPay.cancel, then shows only the
     * chosen screen's frames. Because of this reset, any screen that needs skip, tip or
     * next-payment must turn those on after calling it.
     */
    protected void initScreen(int whichScreen) {
        selectScreen = whichScreen;
        btnDecimal.setEnabled(true);
        paymentFrameReceipt.setVisibility(View.GONE);
        paymentFrameProcess.setVisibility(View.GONE);
        paymentFrameSetAmount.setVisibility(View.GONE);
        paymentFrameSplitPayment.setVisibility(View.GONE);
        paymentFrameSelectPayment.setVisibility(View.GONE);
        textviewHeader.setVisibility(View.GONE);
        buttonSplit.setVisibility(View.GONE);
        buttonSetTip.setVisibility(View.GONE);
        buttonNextPayment.setVisibility(View.GONE);
        buttonContinue.setVisibility(View.GONE);
        buttonPaymentFinish.setVisibility(View.GONE);
        buttonSkip.setVisibility(View.GONE);
        wrapperAnimationFailed.setVisibility(View.GONE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.GONE);
        textviewPaymentState.setVisibility(View.GONE);
        imageViewQrCode.setVisibility(View.GONE);

        buttonGoToProcess.setText(context.getResources().getString(R.string.Tender));

        mPosPay.reinit();
        gpePay.reinit();
        qrPlatbaPay.cancel();

        switch (whichScreen) {
            case SCREEN_SELECT_PAYMENT:
                paymentFrameSelectPayment.setVisibility(View.VISIBLE);
                buttonSplit.setVisibility(View.VISIBLE);
                break;
            case SCREEN_SPLIT_PAYMENT:
                paymentFrameSplitPayment.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case SCREEN_SET_AMOUNT:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case SCREEN_SET_TIP:
                paymentFrameSetAmount.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                buttonGoToProcess.setText(context.getResources().getString(R.string.TipIncluded));
                break;
            case SCREEN_PROCESS:
                // The spinner is shown here. showFailedPaymentStatus and ShowQrCode hide it again.
                paymentProgress.setVisibility(View.VISIBLE);
                paymentFrameProcess.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
            case SCREEN_RECEIPT:
                paymentFrameReceipt.setVisibility(View.VISIBLE);
                textviewHeader.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void customerCreditReloaded() {
        order.getCustomer().getCredit();

        // Customer credit pays only when it covers the whole share. Example: credit of 300 for a
        // 250 share leaves 50, which is saved on the customer and passed as the receipt's balance.
        // A 400 share shows Declined together with the current balance.
        if (order.getCustomer().getCredit() < amountToPay) {
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentState.setVisibility(View.VISIBLE);
            textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
            textviewPaymentResponseAdditionalInfo.setText(String.format(getResources().getString(R.string.BalanceOfCustomerCreditIs), base.showMoneyNice(order.getCustomer().getCredit())));

            showFailedPaymentStatus();
        } else {
            PaymentsInOrders PaymentsInOrders = new PaymentsInOrders();
            PaymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", Constant.PAYMENT_CREDIT).executeSingle());
            PaymentsInOrders.setAmount(amountToPay);
            PaymentsInOrders.setDate(System.currentTimeMillis());
            PaymentsInOrders.setCurrency(base.getCurrencyMode());
            PaymentsInOrders.setOrder(order);
            PaymentsInOrders.save();

            Customers customer = order.getCustomer();
            customer.setCredit(customer.getCredit() - amountToPay);
            customer.save();

            receiptAction(PaymentsInOrders, amountToPay, customer.getCredit());
        }
    }

    @Override
    public void PaymentFailure(String reason, PaymentsInOrders paymentsInOrders) {
        if(paymentsInOrders != null && paymentsInOrders.getPayment().getCloudId() == Constant.PAYMENT_COMGATE) {
            textviewPaymentState.setVisibility(View.VISIBLE);
            textviewPaymentState.setText(getResources().getString(R.string.PAYMENT_FAILURE));
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setText(reason);
            showFailedPaymentStatus();
            return;
        }

        switch (reason) {
            case "User Cancel":
                textviewPaymentState.setText(activity.getResources().getString(R.string.NEXO_PAY_FAILURE_MESSAGE_USER_CANCEL));
                break;
            case "Failure":
                textviewPaymentState.setText(activity.getResources().getString(R.string.NEXO_PAY_FAILURE_MESSAGE_FAILURE));
                break;
            default:
                textviewPaymentState.setText(reason);
                break;
        }

        // For a failed GPE payment, any print text the terminal left on the row is printed through
        // base.PrintText.
        if (paymentsInOrders != null && paymentsInOrders.getPayment().getCloudId() == Constant.PAYMENT_GPE && paymentsInOrders.getPrintText() != null) {
           base.PrintText(paymentsInOrders.getPrintText());
        }

        textviewPaymentState.setVisibility(View.VISIBLE);
        showFailedPaymentStatus();
    }

    @Override
    public void paymentMessage(String msg) {
        // The dialog is recreated before each message, so earlier content and type do not carry
        // over.
        errorDialog.recreate();
        errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_PAYMENT_DIALOG);
        errorDialog.setMessage(msg);
        errorDialog.show();
    }

    @Override
    public void PaymentAppFailure() {
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.NEXO_PAY_APP_FAILURE));
    }

    @Override
    public void PaymentInitApp(JsonObject JsonNexoRequest) {
        // The prepared request JSON is sent as NEXO_REQUEST with request code 1002. Nothing
        // happens when the payment app is not installed.
        Intent paymentIntent = context.getPackageManager().getLaunchIntentForPackage("com.pc3k.p2pro.paymentapp.mock");

        if (paymentIntent != null) {
            paymentIntent.putExtra("NEXO_REQUEST", JsonNexoRequest.toString());
            paymentIntent.setFlags(0);
            activity.startActivityForResult(paymentIntent, 1002);
        }
    }

    @Override
    public void PaymentSuccess(JsonObject result, PaymentsInOrders paymentsInOrders) {
        // Only Comgate answers are handled here, and others are ignored. Every named field must be
        // present, because getAsJsonPrimitive returns null for a missing key and the following
        // call then throws.
        if ((int) paymentsInOrders.getPayment().getCloudId() == Constant.PAYMENT_COMGATE) {
            paymentsInOrders.setAid_identifier(result.getAsJsonPrimitive("aid").getAsString());
            paymentsInOrders.setTransactionType(result.getAsJsonPrimitive("transactionType").getAsString());
            if (paymentsInOrders.getOrder().getDependentOrder() == null) {
                // The amount arrives in hundredths, so 12345 becomes 123.45. It is negated for
                // returns.
                paymentsInOrders.setReceivedAmount(result.getAsJsonPrimitive("amount").getAsDouble() / 100);
            } else {
                paymentsInOrders.setReceivedAmount(result.getAsJsonPrimitive("amount").getAsDouble() / 100 * -1);
            }

            paymentsInOrders.setAmount(amountToPay);
            paymentsInOrders.setAuthorization_code(result.getAsJsonPrimitive("authCode").getAsString());
            paymentsInOrders.setTransaction_id(result.getAsJsonPrimitive("transactionId").getAsString());
            paymentsInOrders.setReversal(result.getAsJsonPrimitive("reversal").getAsBoolean());
            paymentsInOrders.setCard_type(result.getAsJsonPrimitive("conto").getAsString());
            paymentsInOrders.setCard_number(result.getAsJsonPrimitive("pan").getAsString());
            paymentsInOrders.setBatch_number(result.getAsJsonPrimitive("sequenceNumber").getAsString());
            paymentsInOrders.setTerminal_id(result.getAsJsonPrimitive("terminalIdIssuer").getAsString());
            paymentsInOrders.setMerchantId(result.getAsJsonPrimitive("merchantIdIssuer").getAsString());
            paymentsInOrders.setPresentationMode(result.getAsJsonPrimitive("cardInputType").getAsString());

            // The flag is forced to false whatever the answer contained, so an answered success
            // always counts as paid.
            paymentsInOrders.setReversal(false);

            paymentsInOrders.recountTip();

            try {
                // The terminal time is parsed with a zone offset. A value that does not parse
                // falls back to the current time.
                paymentsInOrders.setDate((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")).parse(result.getAsJsonPrimitive("dateTimeTerminal").getAsString()).getTime());
            } catch (ParseException e) {
                paymentsInOrders.setDate(System.currentTimeMillis());
            }

            paymentsInOrders.save();

            receiptAction(paymentsInOrders, paymentsInOrders.getReceivedAmount(), -1.0);
        }
    }

    @Override
    public void PaymentSuccess(PaymentsInOrders paymentsInOrders) {
        // Only GpTomPay rows and QR transfer rows (those with an IBAN) go on to the receipt, using
        // the row as the provider left it.
        if ((int) paymentsInOrders.getPayment().getCloudId() == GpTomPay.PAYMENT_GPTOM || paymentsInOrders.getPayment().getIban() != null) {
            receiptAction(paymentsInOrders, paymentsInOrders.getReceivedAmount(), -1.0);
        }
    }

    @Override
    public void PaymentSuccess(JsonObject result) {
        JsonObject SaleData = result.getAsJsonObject("SaleData");
        JsonObject PaymentResult = result.getAsJsonObject("PaymentResult");
        JsonObject POIData = result.getAsJsonObject("POIData");
        JsonObject ProprietaryTags = PaymentResult.getAsJsonObject("ProprietaryTags");
        JsonObject SaleTransactionID = SaleData.getAsJsonObject("SaleTransactionID");
        JsonObject AmountsResp = PaymentResult.getAsJsonObject("AmountsResp");
        JsonObject PaymentInstrumentData = PaymentResult.getAsJsonObject("PaymentInstrumentData");

        PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
        paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", 10).executeSingle());
        paymentsInOrders.setReceivedAmount(AmountsResp.get("AuthorizedAmount").getAsDouble());
        paymentsInOrders.setAmount(amountToPay);
        paymentsInOrders.recountTip();
        paymentsInOrders.setOrder(order);

        try {
            paymentsInOrders.setDate((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")).parse(SaleTransactionID.get("TimeStamp").getAsString()).getTime());
        } catch (ParseException e) {
            paymentsInOrders.setDate(System.currentTimeMillis());
        }

        try {
            paymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("name = ?", AmountsResp.get("Currency").getAsString()).executeSingle());
        }
        catch (Exception e)
        {

        }


        paymentsInOrders.setAid_identifier(Utils.getStringFromJson(ProprietaryTags.get("Aid"), ""));
        paymentsInOrders.setCard_number(Utils.getStringFromJson(PaymentInstrumentData.getAsJsonObject("CardData").get("MaskedPan"), ""));
        paymentsInOrders.setTransaction_id(Utils.getStringFromJson(POIData.getAsJsonObject("POITransactionID").get("TransactionID"), ""));
        paymentsInOrders.setCard_type(Utils.getStringFromJson(ProprietaryTags.get("Brand"), ""));
        paymentsInOrders.setAuthorization_code(Utils.getStringFromJson(ProprietaryTags.get("AuthorizationCode"), ""));
        paymentsInOrders.setBatch_number(Utils.getStringFromJson(ProprietaryTags.get("SequenceNumber"), ""));
        paymentsInOrders.setTerminal_id(Utils.getStringFromJson(ProprietaryTags.get("TerminalId"), ""));
        paymentsInOrders.setPresentationMode(Utils.getStringFromJson(ProprietaryTags.get("CardPresentationMethod"), ""));

        paymentsInOrders.save();

        receiptAction(paymentsInOrders, AmountsResp.get("AuthorizedAmount").getAsDouble(), -1.0);
    }

    /**
     * Reads smp-result-code from the extras. A value of 1 continues by request code, 2 shows
     * Declined, 3, 4, 5 and 7 show the returned message, and 8 shows it and opens the login
     * screen. Any other value changes only the lines below. The message is shown as extra info in
     * every case.
     */
    public void sumupResult(int requestCode, int resultCode, Intent data) {
        Bundle b = data.getExtras();
        final int resultCodeSMP = b.getInt("smp-result-code");
        final TransactionInfo info = b.getParcelable("tx-info");
        final String resultMsg = b.getString("smp-message");

        switch (resultCodeSMP) {
            case 1:
                switch (requestCode) {
                    case Constant.SUMUP_REQUEST_CODE_LOGIN: {
                        // After a successful login, checkout restarts for the order's whole cost
                        // total with no tip, unlike processAction, which sends the share and the
                        // tip separately.
                        SumUpPayment payment = SumUpPayment.builder()
                                .total(new BigDecimal(order.getCostTotal()))
                                .currency(SumUpPayment.Currency.CZK)
                                .title(order.getRealName())
                                .foreignTransactionId(order.getNewUuid())
                                .receiptEmail((order.getCustomer() != null) ? order.getCustomer().getEmail() : null)
                                .receiptSMS((order.getCustomer() != null) ? order.getCustomer().getContact() : null)
                                .skipSuccessScreen()
                                .build();

                        SumUpAPI.checkout(activity, payment, Constant.SUMUP_REQUEST_CODE_PAYMENT);
                        break;
                    }
                    case Constant.SUMUP_REQUEST_CODE_PAYMENT: {
                        PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                        paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", Constant.PAYMENT_SUMUP).executeSingle());
                        // The base amount is the charged amount minus the reader's tip, so 520
                        // charged with a 20 tip gives 500.
                        paymentsInOrders.setAmount(info.getAmount() - info.getTipAmount());
                        paymentsInOrders.setReceivedAmount(info.getAmount());
                        paymentsInOrders.recountTip();
                        paymentsInOrders.setOrder(order);
                        paymentsInOrders.setDate(System.currentTimeMillis());
                        paymentsInOrders.setCard_number("**** **** **** " + info.getCard().getLast4Digits());
                        paymentsInOrders.setCard_type(info.getCard().getType());
                        paymentsInOrders.setTransaction_id(info.getTransactionCode());
                        paymentsInOrders.setBatch_number(info.getMerchantCode());
                        paymentsInOrders.setPresentationMode(info.getEntryMode());
                        // The terminal id field holds the installments count padded to eight
                        // digits, so 1 becomes 00000001.
                        paymentsInOrders.setTerminal_id(String.format("%08d", info.getInstallments()));
                        paymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());

                        paymentsInOrders.save();

                        receiptAction(paymentsInOrders, info.getAmount(), -1.0);
                        break;
                    }
                    default:
                        break;
                }
                break;

            case 2:
                textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                showFailedPaymentStatus();
                break;

            case 3:
                textviewPaymentState.setText(resultMsg);
                showFailedPaymentStatus();
                break;

            case 4:
                textviewPaymentState.setText(resultMsg);
                showFailedPaymentStatus();
                break;

            case 5:
                textviewPaymentState.setText(resultMsg);
                showFailedPaymentStatus();
                break;

            case 7:
                textviewPaymentState.setText(resultMsg);
                showFailedPaymentStatus();
                break;
            case 8:
                textviewPaymentState.setText(resultMsg);
                showFailedPaymentStatus();

                // The login result comes back with SUMUP_REQUEST_CODE_LOGIN, and a successful
                // login then starts the checkout again.
                SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                SumUpAPI.openLoginActivity(activity, sumupLogin, Constant.SUMUP_REQUEST_CODE_LOGIN);
                break;
            default:
                break;
        }

        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(resultMsg);
    }

    /**
     * Clears both in-process flags so back navigation works again, hides the spinner and plays the
     * failed animation. The caller sets the status text.
     */
    public void showFailedPaymentStatus() {
        gpeInProcess = comgateInProcess = false;

        paymentProgress.setVisibility(View.GONE);
        wrapperAnimationFailed.setVisibility(View.VISIBLE);

        final Drawable dr = animationFailed.getDrawable();

        if (dr instanceof AnimatedVectorDrawableCompat) {
            avd = (AnimatedVectorDrawableCompat) dr;
            avd.start();
        } else if (dr instanceof AnimatedVectorDrawable) {
            avd2 = (AnimatedVectorDrawable) dr;
            avd2.start();
        }
    }

    /**
     * Parses NEXO_RESPONSE as SaleToPOIResponse, then PaymentResponse and Response. A Result of
     * Failure shows AdditionalResponse, except the text 'Cannot parse request object', which shows
     * nothing. A missing AdditionalResponse makes get return null, so the NullPointerException
     * catch shows Declined instead. Any other Result is treated as success.
     */
    public void nexoResult(int requestCode, int resultCode, Intent data) {
        Bundle b = data.getExtras();
        final String nexoResult = b.getString("NEXO_RESPONSE");

        JsonObject jsonObject = new JsonParser().parse(nexoResult).getAsJsonObject().getAsJsonObject("SaleToPOIResponse");

        jsonObject.getAsJsonObject("MessageHeader");
        JsonObject messageReference = jsonObject.getAsJsonObject("PaymentResponse");
        JsonObject response = messageReference.getAsJsonObject("Response");

        if (response.get("Result").getAsString().equals("Failure")) {
            try {
                if (response.get("AdditionalResponse").getAsString().equals("Cannot parse request object")) {
                } else {
                    PaymentFailure(response.get("AdditionalResponse").getAsString(), null);
                }
            } catch (NullPointerException e) {
                PaymentFailure(activity.getResources().getString(R.string.DECLINED), null);
            }
        } else {
            PaymentSuccess(messageReference);
        }
    }

    @Override
    public void GPEResponse(PaymentsInOrders paymentsInOrders) {
        // Failure codes listed below pick a specific message. Unknown codes keep this general
        // message and are reported to Sentry.
        String errorMessage = activity.getResources().getString(R.string.gpe_error_message_general);

        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");
        boolean success = false;

        // codes 000 - 010 finish the payment, the others are failures
        switch (paymentsInOrders.getStatusCode()) {
            case "000":
                success = true;
                break;

            case "001":
                success = true;
                break;

            case "002":
                success = true;
                break;

            case "003":
                success = true;
                break;

            case "004":
                success = true;
                break;

            case "005":
                success = true;
                break;

            case "006":
                success = true;
                break;

            case "007":
                success = true;
                break;

            case "008":
                success = true;
                break;

            case "009":
                success = true;
                break;

            case "010":
                success = true;
                break;

            case "050":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_050);
                break;

            case "051":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_051);
                break;

            case "053":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_053);
                break;

            case "055":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_055);
                break;

            case "056":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_056);
                break;

            case "060":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_060);
                break;

            case "061":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_061);
                break;

            case "062":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_062);
                break;

            case "063":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_063);
                break;

            case "070":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_070);
                break;

            case "071":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_071);
                break;

            case "080":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_080);
                break;

            case "100":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_100);
                break;

            case "101":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_101);
                break;

            case "103":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_103);
                break;

            case "106":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_106);
                break;

            case "107":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_107);
                break;

            case "108":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_108);
                break;

            case "110":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_110);
                break;

            case "160":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_160);
                break;

            case "161":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_161);
                break;

            case "200":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_200);
                break;

            case "360":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_360);
                break;

            case "500":
                errorMessage = activity.getResources().getString(R.string.gpe_error_message_500);
                break;

            default:
                Sentry.captureMessage("GPE failure" + paymentsInOrders.getStatusCode());
                break;
        }

        // Success clears the reversal flag saved by processAction. Failure keeps it set and zeroes
        // the received amount, so the row never counts as paid.
        if (success) {
            paymentsInOrders.setReversal(false);
            paymentsInOrders.save();

            receiptAction(paymentsInOrders, paymentsInOrders.getReceivedAmount(), -1.0);
        } else {
            paymentsInOrders.setReversal(true);
            paymentsInOrders.setReceivedAmount(0.0);
            paymentsInOrders.save();

            textviewPaymentState.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
            textviewPaymentResponseAdditionalInfo.setText("");
            textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_FAILURE));

            PaymentFailure(errorMessage, paymentsInOrders);
        }
    }

    @Override
    public void mposResult(String result) {
        Uri url = Uri.parse(result.toString());
        url.getEncodedQuery();
        url.getQueryParameterNames();

        switch (url.getQueryParameter("ST")) {
            case "CONNECTION_ERROR":
                textviewPaymentState.setText(activity.getResources().getString(R.string.CONNECTION_ERROR));
                showFailedPaymentStatus();
                break;

            case "CANCELED":
                textviewPaymentState.setText(activity.getResources().getString(R.string.CANCELED));
                showFailedPaymentStatus();
                break;

            case "APPROVED":
                PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", Constant.PAYMENT_POS).executeSingle());
                paymentsInOrders.setAmount(amountToPay);
                paymentsInOrders.setReceivedAmount(Double.parseDouble(url.getQueryParameter("AM")) / 100);
                paymentsInOrders.recountTip();

                paymentsInOrders.setOrder(order);
                paymentsInOrders.setDate(Long.parseLong(url.getQueryParameter("DT")) * 1000);
                paymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class).where("currency_code = ?", Integer.parseInt(url.getQueryParameter("CC"))).executeSingle());

                paymentsInOrders.setAid_identifier(url.getQueryParameter("AI"));
                paymentsInOrders.setCard_number(url.getQueryParameter("PN"));
                paymentsInOrders.setTransaction_id(url.getQueryParameter("ID"));
                paymentsInOrders.setCard_type(url.getQueryParameter("CT"));
                paymentsInOrders.setAuthorization_code(url.getQueryParameter("AC"));
                paymentsInOrders.setBatch_number(url.getQueryParameter("BN"));
                paymentsInOrders.setTerminal_id(url.getQueryParameter("TI"));

                paymentsInOrders.save();

                receiptAction(paymentsInOrders, Double.parseDouble(url.getQueryParameter("AM")) / 100, -1.0);
                break;

            case "DECLINED":
                textviewPaymentState.setText(activity.getResources().getString(R.string.DECLINED));
                showFailedPaymentStatus();
                break;

            case "ERROR":
                textviewPaymentState.setText(activity.getResources().getString(R.string.ERROR));
                showFailedPaymentStatus();
                break;

            case "UNKNOWN":
                textviewPaymentState.setText(activity.getResources().getString(R.string.UNKNOWN));
                showFailedPaymentStatus();
                break;

            default:
                break;
        }

        // These lines are shown for every answer, including unknown states, which change nothing
        // else.
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText("");

        // RC maps known result codes to texts. -1, 0 and unknown codes leave the extra line empty.
        // A missing or non-numeric RC makes parseInt throw NumberFormatException, which is
        // ignored.
        try {
            switch (Integer.parseInt(url.getQueryParameter("RC"))) {
                case -1:
                    break;
                case 0:
                    break;
                case 10000:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_NOINIT));
                    break;
                case 10001:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_DECLINEOFFLINE));
                    break;
                case 10002:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANCELEDBYMERCHANT));
                    break;
                case 10003:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANCELEDBYUSER));
                    break;
                case 10004:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_TECHNICALREVERSAL));
                    break;
                case 10005:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_SIGNATUREREVERSAL));
                    break;
                case 10006:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_SIGREVERSALERROR));
                    break;
                case 10007:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_REVERSAL_ERROR));
                    break;
                case 10008:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_OFFBATCHERROR));
                    break;
                case 10101:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_ERRCOMMUNICATION));
                    break;
                case 10201:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_INCORRECTTRANID));
                    break;

                case 20001:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CANNOTRETURNCARD));
                    break;
                case 20002:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CARDWASPRESENT));
                    break;
                case 20003:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_CARDNOTINSERTED));
                    break;
                case 20004:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_READCARDCANCELED));
                    break;
                case 20005:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_ENTERCARDERROR));
                    break;
                case 20006:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_READCARDERROR));
                    break;
                case 20007:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_UNSUPORTEDCARD));
                    break;
                case 20008:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EXPIREDCARD));
                    break;

                case 20010:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_LOWBATTERY));
                    break;
                case 20011:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_UNSUPPORTEDCURRENCY));
                    break;
                case 100011:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ1));
                    break;
                case 100012:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ2));
                    break;
                case 100013:
                    textviewPaymentResponseAdditionalInfo.setText(activity.getResources().getString(R.string.PAYMENT_TERMINAL_EMVZ3));
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == Constant.SUMUP_REQUEST_CODE_LOGIN || requestCode == Constant.SUMUP_REQUEST_CODE_PAYMENT) && data != null) { // sumup
            sumupResult(requestCode, resultCode, data);
        } else if (requestCode == 1002 && data != null) { // Nexo
            nexoResult(requestCode, resultCode, data);
        } else if (requestCode == SwitchioPayGateway.SWITCHIO_PAY_REQUEST_CODE) {
            switchioPay.handleActivityResult(data);
        }
    }

    @Override
    public void calcAddChar(String hint, TextView edittextFragment) {
        if (hint == "." && edittextFragment.getHint().length() == 0) {
            hint = "0.";
        }

        hint = edittextFragment.getHint() + hint;

        Pattern pattern2U = Pattern.compile("^[0-9]+([.][0-9]{0,2})?$");

        if (pattern2U.matcher(hint).matches()) {
            edittextFragment.setHint(hint);
            edittextFragment.setText(base.showMoneyNice(Double.parseDouble(hint)));
        }
    }

    @Override
    public void calcToggleOperator(TextView edittextFragment) {

    }

    @Override
    public void calcClear(TextView edittextFragment) {
        // An empty hint means no entry yet, and the text shows zero money.
        edittextFragment.setHint("");
        edittextFragment.setText(base.showMoneyNice(0));

    }

    @Override
    public void calcBack(TextView edittextFragment) {
        try {
            if (edittextFragment.getHint().toString().length() > 0 && !edittextFragment.getHint().toString().equals("-")) {
                String str = edittextFragment.getHint().toString();

                StringBuilder buf = new StringBuilder(str);

                int reduce = 1;

                if (str.substring(str.length() - 1).equals(".")) {
                    reduce = 2;
                }

                str = buf.substring(0, str.length() - reduce);
                edittextFragment.setHint(str);
                edittextFragment.setText(base.showMoneyNice(Double.parseDouble(str)));
            } else {
                edittextFragment.setHint("");
                edittextFragment.setText(base.showMoneyNice(0));
            }
        } catch (NumberFormatException nfe) {
            edittextFragment.setHint("");
            edittextFragment.setText(base.showMoneyNice(0));
        }
    }

    /**
     * This and the following callbacks up to FinishEET have empty bodies, so the events they
     * report are ignored by this dialog.
     */
    @Override
    public void customerDisplayMessage(String message) {

    }

    @Override
    public void customerDisplayRequest() {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void TransactionNotSend(Object model, String message) {

    }

    @Override
    public void FinishTransaction(Object model) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void OrderPrinted(Orders print_order_model, int printer_id, String printerName) {

    }

    @Override
    public void FinishOrder(Object order) {

    }

    @Override
    public void CancalInvoice(boolean is) {

    }

    @Override
    public void PaymentInProcess(boolean is) {

    }

    @Override
    public void BarcodeCheck(String result) {

    }

    @Override
    public void GPEMessage(String s, boolean b) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void onPaymentOptionClicked(PaymentOptions paymentOptions, double amountToPay) {
        selectedPaymentType = paymentOptions;

        if (amountToPay == -1) {
            setAmountAction(paymentOptions, 0.0);
        } else {
            PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
            paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class).where("cloudId=?", paymentOptions.getCloudId()).executeSingle());
            paymentsInOrders.setAmount(this.amountToPay);
            paymentsInOrders.setOrder(order);
            paymentsInOrders.setReceivedAmount(amountToPay);
            paymentsInOrders.setDate(System.currentTimeMillis());
            paymentsInOrders.setCurrency(base.getCurrencyMode());

            paymentsInOrders.save();

            receiptAction(paymentsInOrders, amountToPay, -2.0);
        }
    }

    @Override
    public void updateCustomer(Customers customer) {
        order.setNeed_send_email(customer != null);
        order.setCustomer(customer);
        order.save();
    }

    @Override
    public void closeCustomerDialog() {
        checkboxMailReceipt.setChecked(order.isNeed_send_email());

        if (selectScreen == SCREEN_PROCESS) {
            if (order.getCustomer() != null) {
                processAction(selectedPaymentType, amountToPay, amountToPay);
            } else {
                selectPaymentAction(amountToPay);
            }
        }
    }

    @Override
    protected void onStop() {
        order.save();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both are null when onCreate finished early (no order, or the mPOS app's answer).
        if (customerDisplayBus != null && customerDisplayBus.isConnected()) {
            customerDisplayBus.disconnect();
        }
        if (mPosPay != null) {
            mPosPay.reinit();
        }
        super.onDestroy();
    }

    @Override
    public void paymentSuccess(BasePaymentResponseDto paymentResponse, PaymentsInOrders payment) {
        PaymentRequest paymentRequest = (PaymentRequest) paymentResponse;
        payment.setTransaction_id(paymentRequest.getPaymentRequestId());
        if (paymentRequest.getMetadata() != null && paymentRequest.getMetadata().getPaymentMethodDetails() != null) {
            payment.setAuthorization_code(paymentRequest.getMetadata().getPaymentMethodDetails().getAuthorisationCode());
            payment.setPresentationMode(paymentRequest.getMetadata().getPaymentMethodDetails().getEntryMode());
            if (paymentRequest.getMetadata().getPaymentMethodDetails().getCard() != null) {
                payment.setCard_number(paymentRequest.getMetadata().getPaymentMethodDetails().getCard().getLast4());
                payment.setCard_type(paymentRequest.getMetadata().getPaymentMethodDetails().getCard().getBrand());
            }
        }
        approved(payment);
    }

    @Override
    public void paymentSuccess(PaymentStateDetails paymentStateDetails, PaymentsInOrders payment) {
        payment.setTransaction_id(paymentStateDetails.getGatewayPaymentId().getId());
        payment.setReceivedAmount(paymentStateDetails.getAmount() / 100.0);
        payment.recountTip();
        approved(payment);
    }

    @Override
    public void onPaymentSuccess(PaymentsInOrders payment) {
        receiptAction(payment, payment.getReceivedAmount(), -1.0);
    }

    /** The answer approved a pending payment: it now counts as paid. */
    protected void approved(PaymentsInOrders payment) {
        payment.setReversal(false);
        // The date becomes the approval time, replacing the time the pending row was created.
        payment.setDate(System.currentTimeMillis());
        payment.save();
        receiptAction(payment, payment.getReceivedAmount(), -1.0);
    }

    @Override
    public void paymentStatus(String status) {
        textviewPaymentState.setVisibility(View.VISIBLE);
        textviewPaymentState.setText(status);
    }

    @Override
    public void paymentFailure(String message, PaymentsInOrders payment) {
        PaymentFailure(message, payment);
    }

    @Override
    public void onPaymentFailure(PaymentsInOrders payment, String message) {
        PaymentFailure(message, payment);
    }

    @Override
    public void onReversalFailure(PaymentsInOrders payment, String message) {
        PaymentFailure(message, payment);
    }

    @Override
    public void onPaymentReversal(PaymentsInOrders payment) {
        PaymentFailure(activity.getResources().getString(R.string.CANCELED), payment);
    }

    @Override
    public void onPaymentMessage(String message) {
        paymentMessage(message);
    }

    @Override
    public void AdditionalMessage(String message) {
        textviewPaymentResponseAdditionalInfo.setVisibility(View.VISIBLE);
        textviewPaymentResponseAdditionalInfo.setText(message);
    }

    @Override
    public void MessageForCustomer(String message) {
    }

    @Override
    public void ShowQrCode(Bitmap bitmap) {
        paymentProgress.setVisibility(View.GONE);
        imageViewQrCode.setImageBitmap(bitmap);
        imageViewQrCode.setVisibility(View.VISIBLE);
    }

    @Override
    public void setManualAuthorization(boolean manual) {
        buttonSkip.setVisibility(manual ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (gpeInProcess || comgateInProcess) {
            Toast.makeText(activity, R.string.CancelDoOnPaymentTerminal, Toast.LENGTH_LONG).show();
        } else {
            backAction();
        }
    }
}
