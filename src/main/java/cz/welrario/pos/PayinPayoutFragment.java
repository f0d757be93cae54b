/*
 * Records a cash pay-in or pay-out: a keypad builds an amount as text, one of five type buttons
 * picks the kind of movement, and a reason dialog sends the entry to the server. The shared state
 * is bufferPrice (the typed text), typeSelected (0 until a type button is pressed) and
 * amountToGraduity (the tips limit). Digit, point and backspace clicks edit bufferPrice and redraw
 * the amount with the currency symbol. Choosing the tips type also fetches the tips limit through
 * CallApi, and the answer comes back in onFinishOk. The add button needs a type first, then asks
 * for a reason; setPayinPayout checks the tips limit and posts the entry asynchronously, clearing
 * the amount only on success.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.welrarioDialog.WelrarioDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayinPayoutFragment extends Fragment implements CallApi.CallApiInterface {

    public String date = null;
    JSONParser jParser = new JSONParser();
    View rootView = null;
    private LoadingDialog pDialog;
    private SharedPreferences prefs;
    private Base base;
    /**
     * 0 means no type chosen yet and blocks the add button; setType stores 1 to 5, where 5 is the
     * tips button.
     */
    private int typeSelected = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_payinpayout, container, false);

        // One loading dialog is shared by the tips-limit fetch and the pay-in/pay-out request;
        // each result path dismisses it.
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);
        // Supplies the currency symbol, the API service, the auth token, device id and logged
        // employee used below.
        base = new Base(getActivity(), "");

        button34 = (Button) rootView.findViewById(R.id.button34);
        button34.setOnClickListener(calcHandler);

        button35 = (Button) rootView.findViewById(R.id.button35);
        button35.setOnClickListener(calcHandler);

        button36 = (Button) rootView.findViewById(R.id.button36);
        button36.setOnClickListener(calcHandler);

        button37 = (Button) rootView.findViewById(R.id.button37);
        button37.setOnClickListener(calcHandler);

        btnTips = (Button) rootView.findViewById(R.id.btnTips);
        btnTips.setOnClickListener(calcHandler);

        btnClear = (TextView) rootView.findViewById(R.id.cashdesk_amountclear);
        btnClear.setOnClickListener(calcHandler);

        // All type buttons start half transparent, matching typeSelected 0 (nothing highlighted).
        button34.getBackground().setAlpha(128);
        button35.getBackground().setAlpha(128);
        button36.getBackground().setAlpha(128);
        button37.getBackground().setAlpha(128);
        btnTips.getBackground().setAlpha(128);

        // The add button is looked up here, but its listener is attached only near the end of this
        // method.
        Button btn = (Button) rootView.findViewById(R.id.cashdesk_calc_add);
        Button btn0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        btn0.setOnClickListener(calcHandler);

        Button btn1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        btn1.setOnClickListener(calcHandler);

        Button btn2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        btn2.setOnClickListener(calcHandler);

        Button btn3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        btn3.setOnClickListener(calcHandler);

        Button btn4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        btn4.setOnClickListener(calcHandler);

        Button btn5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        btn5.setOnClickListener(calcHandler);

        Button btn6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        btn6.setOnClickListener(calcHandler);

        Button btn7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        btn7.setOnClickListener(calcHandler);

        Button btn8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        btn8.setOnClickListener(calcHandler);

        Button btn9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        btn9.setOnClickListener(calcHandler);

        Button btnPoint = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        btnPoint.setOnClickListener(calcHandler);

        // imageButton3 acts as backspace in calcHandler.
        Button btnBack = (Button) rootView.findViewById(R.id.imageButton3);
        btnBack.setOnClickListener(calcHandler);

        btn.setOnClickListener(calcHandler);

        return rootView;
    }

    /**
     * Dims all five type buttons, then shows only the chosen one at full opacity (255) and stores
     * its number. An id outside 1 to 5 leaves every button dimmed and typeSelected unchanged.
     */
    private void setType(int id) {

        button34.getBackground().setAlpha(128);
        button35.getBackground().setAlpha(128);
        button36.getBackground().setAlpha(128);
        button37.getBackground().setAlpha(128);
        btnTips.getBackground().setAlpha(128);

        switch (id) {
            case 1:
                button34.getBackground().setAlpha(255);
                typeSelected = 1;
                break;
            case 2:
                button35.getBackground().setAlpha(255);
                typeSelected = 2;
                break;
            case 3:
                button36.getBackground().setAlpha(255);
                typeSelected = 3;
                break;
            case 4:
                button37.getBackground().setAlpha(255);
                typeSelected = 4;
                break;
            case 5:
                btnTips.getBackground().setAlpha(255);
                typeSelected = 5;
                break;
        }
    }

    Button btnTips;
    TextView btnClear;
    Button button34;
    Button button35;
    Button button36;
    Button button37;

    /**
     * Single click handler for the keypad, type buttons, clear and add. Every click first vibrates
     * for 50 ms, then dispatches on the view id.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        public void onClick(View v) {

            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);

            switch (v.getId()) {
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    reloadCashdeskCalc();
                    break;
                case R.id.button34:
                    setType(1);
                    reloadCashdeskCalc();
                    break;
                case R.id.button35:
                    setType(2);
                    reloadCashdeskCalc();
                    break;
                case R.id.button36:
                    setType(3);
                    reloadCashdeskCalc();
                    break;
                case R.id.button37:
                    setType(4);
                    reloadCashdeskCalc();
                    break;
                case R.id.btnTips:
                    // The tips type does not redraw here; reloadGraduity fetches the limit and
                    // onFinishOk redraws once the answer arrives.
                    setType(5);
                    reloadGraduity();
                    break;
                case R.id.cashdesk_calc_point:
                    addCashdeskCalcNumber(".");
                    reloadCashdeskCalc();
                    break;
                case R.id.imageButton3:
                    // Backspace: drop the last typed character
                    if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                        // Example: "12.5" becomes "12.", and a second press gives "12".
                        bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                    } else {
                        // An empty buffer stays empty, so repeated backspace never fails.
                        bufferPrice = "";
                    }
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_amountclear:
                    ((MainBackofficeActivity) getActivity()).beep();
                    clear();

                    break;
                case R.id.cashdesk_calc_add:

                    // A type must be chosen before the reason dialog opens; otherwise only a toast
                    // is shown.
                    if (typeSelected == 0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.TypeOfPayInPayOut), Toast.LENGTH_SHORT).show();
                    } else {
                        ((MainBackofficeActivity) getActivity()).beep();

                        // The reason dialog uses a custom layout holding a text field and a
                        // confirm button; the neutral button just closes it.
                        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                                .neutralText(getResources().getString(R.string.Back))
                                .title(R.string.Reason)

                                .customView(R.layout.name_of_order, false)
                                .build();
                        View view = modal_name.getCustomView();

                        final Button btn = (Button) view.findViewById(R.id.button);
                        final TextView name_of_order = (TextView) view.findViewById(R.id.name);

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The typed reason goes straight to setPayinPayout, and the dialog
                                // closes even if that method stops early on the tips limit.
                                setPayinPayout(name_of_order.getText().toString());

                                modal_name.dismiss();
                            }
                        });
                        name_of_order.setHint(R.string.Reason);
                        modal_name.show();
                    }


                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Raw keypad text, kept as typed: digits and points are appended with no check, so "1..2" is
     * possible and is sent as-is.
     */
    private String bufferPrice = "";


    private void addCashdeskCalcNumber(String number) {
        bufferPrice += number;
    }

    /**
     * Empties the amount and redraws it, so the display reads "0" plus the currency symbol.
     */
    private void clear() {
        bufferPrice = "";
        reloadCashdeskCalc();

    }

    private void reloadCashdeskCalc() {
        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        // Empty text shows "0"; otherwise the text as typed, e.g. "12." shows as "12." plus the
        // symbol.
        if (bufferPrice.isEmpty())
            cashdesk_calc_amount.setText("0 " + base.getBasedCurrency().getCurrency_symbol());
        else
            cashdesk_calc_amount.setText(bufferPrice + " " + base.getBasedCurrency().getCurrency_symbol());
    }

    /**
     * Shows the loading dialog and asks the server for the current tips limit; CallApi reports
     * back through onFinishOk or onFinishFailed on this fragment.
     */
    protected void reloadGraduity() {

        pDialog.show(getResources().getString(R.string.PleaseWait));

        // Without a logged employee the employee id sent is 0.
        Call<JsonObject> call = base.getInterfaceService().reloadGraduity(base.getAuthToken(), base.getDeviceId_2(), base.getLoggedEmployee() != null ? base.getLoggedEmployee().getCloudId() : 0L);

        CallApi cpi = new CallApi(getActivity());
        cpi.setOnEventListner(this);
        cpi.call(call);
    }

    /**
     * Tips limit; it stays 0 until onFinishOk stores the server value, so before that any positive
     * tips amount is refused.
     */
    double amountToGraduity = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu, so this screen shows no option items of its own.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Validates the tips limit, builds the JSON body from the current state and posts it without
     * blocking.
     */
    private void setPayinPayout(CharSequence reason) {

        // Only the tips type is limited. Example: limit 100, typed "150" is refused, while "100"
        // passes because the test is strictly greater.
        if (typeSelected == 5 && parseTypedAmount() > amountToGraduity) {
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.MaxAmountOfGraduity) + base.showMoneyNice(amountToGraduity))
                    .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                    .show();

            return;
        }

        pDialog.show(getResources().getString(R.string.PleaseWait));
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        JsonObject params = new JsonObject();
        // The amount is sent as the typed text, not as a parsed number.
        params.addProperty("amount", bufferPrice);
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null)
            params.addProperty("employee_id", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId());
        // A current shift is required here; its cloud id ties the entry to the shift.
        params.addProperty("shift_id", ((MainBackofficeActivity) getActivity()).getCurrentShift().getCloudId());
        params.addProperty("reason", reason.toString());
        params.addProperty("type_id", typeSelected);

        Long date = System.currentTimeMillis();
        // Local time in the default time zone, formatted with the pattern shown.
        params.addProperty("start_time", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date))));

        Call<JsonObject> call = base.getInterfaceService().setPayinPayout(base.auth_token, base.device_id, params);

        // Callbacks run later, after this method has returned; each path below dismisses the
        // loading dialog.
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    JsonObject myObject = response.body();

                    // An "err" of 0 means success; any other value shows the server's "msg" text.
                    if (myObject.get("err").getAsInt() == 0) {
                        new MaterialDialog.Builder(getActivity())
                                .title(getActivity().getResources().getString(R.string.PayInPayOutAdded))
                                .positiveText(getActivity().getResources().getString(R.string.Next))
                                .show();
                        // The amount is cleared only after success; the type and tips limit stay
                        // as they were.
                        clear();
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(getActivity().getResources().getString(R.string.TheInternetIsNotAvailable))
                                .content(myObject.get("msg").getAsString())
                                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                                .show();
                    }

                } catch (NullPointerException e) {


                    new MaterialDialog.Builder(getActivity())
                            .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                            .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                            .show();
                }

                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Runs when the request did not complete, such as no network; the typed amount is
                // kept for a retry.
                call.cancel();

                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getResources().getString(R.string.TheInternetIsNotAvailable))
                        .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                        .show();

                pDialog.dismiss();

            }
        });
    }

    /**
     * Parses the typed amount for the tips limit check. Text that is not a number counts as above
     * any limit, so the entry is refused.
     */
    private double parseTypedAmount() {
        try {
            // Example: "12.5" gives 12.5 and "12." gives 12.0, while "" throws and so returns
            // infinity.
            return Double.parseDouble(bufferPrice);
        } catch (NumberFormatException e) {
            return Double.POSITIVE_INFINITY;
        }
    }

    @Override
    public void onFinishOk(Context context, JsonObject response) {

        pDialog.dismiss();
        // Stores the limit used by setPayinPayout; the response must contain a numeric "amount".
        amountToGraduity = response.get("amount").getAsDouble();


        new WelrarioDialog(context, getResources().getString(R.string.MaxAmountOfGraduity) + base.showMoneyNice(amountToGraduity),4).show();


        // Redraws the typed amount, which the tips click skipped.
        reloadCashdeskCalc();

    }

    @Override
    public void onFinishFailed(Context context, String message) {
        // Shows the message passed in by CallApi; amountToGraduity keeps its previous value.
        pDialog.dismiss();
        new WelrarioDialog(context, message,1).show();

    }


}
