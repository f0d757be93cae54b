/*
 * Drives a four-digit PIN keypad screen that finds an active employee in the local database. It
 * then either logs that employee into the backoffice views or sends a clock-in or clock-out
 * request to the cloud service. One shared click listener routes every keypad press. Digits go
 * through calcAddNumber, which lights the step indicators and, at four digits, locks the digits
 * and unlocks the action buttons; clearpin resets that state. The action buttons look the employee
 * up by PIN and call login or the asynchronous clockIn and clockOut, whose callbacks show a result
 * dialog and update the employee's time-clock flag. In waiter mode the action buttons are hidden
 * and login runs as soon as the fourth digit is entered.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import cz.welrario.pos.dialog.ErrorDialog;
import cz.welrario.pos.dialog.FancyDialog;
import cz.welrario.pos.dialog.InfoDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.SuccessDialog;
import cz.welrario.pos.models.Employees;

import io.sentry.core.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginEmployeeFragment extends Fragment {

    private LoadingDialog pDialog;
    /**
     * Static, so every instance of this fragment shares these references; each onCreateView
     * reassigns them to the newly inflated views, and the listener tells presses apart by
     * comparing the clicked view with them by identity.
     */
    static Button calc1,calc2,calc3,calc4,calc5,calc6,calc7,calc8,calc9,calc0;
    static Button clockin, clockout, login;
    /**
     * Static database helper, recreated in every onCreateView and read by the listener, login and
     * both network calls.
     */
    static private Base db;
    /**
     * Digits typed so far; the digit buttons are disabled once it reaches four characters, and
     * clearpin resets it to empty.
     */
    String pin = "";
    /**
     * Kept so that calcAddNumber and clearpin can find the step indicators later, so both assume
     * onCreateView has already run.
     */
    View rootView = null;
    JSONParser jParser = new JSONParser();
    static TextView calcclear;

    protected InfoDialog infoDialog;
    protected ErrorDialog errorDialog;
    protected SuccessDialog successDialog;
    ImageView ivSync;

    /**
     * Asks for confirmation first; only the positive button starts the activity's synchronization,
     * and the neutral button just closes the dialog.
     */
    View.OnClickListener handlerSync = new View.OnClickListener() {
        public void onClick(View v) {
            new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .positiveText(getResources().getString(R.string.Yes))
                    .content(getResources().getString(R.string.ConfirmAction))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                            ((MainBackofficeActivity)getActivity()).synchronizeApp();
                        }
                    })
                    .build()
                    .show();
        }
    };


    /**
     * Single listener for the ten digit buttons, the clear label and the three action buttons.
     */
    View.OnClickListener handlerLoginPost = new View.OnClickListener() {
        public void onClick(View v) {

            // In waiter mode with the shift module on and no open shift, every press is refused
            // here before any feedback or PIN change, so the keypad stays locked until a shift
            // opens.
            if (db.iscPref_waiter() && db.isActiveShiftModule() && ((MainBackofficeActivity)getActivity()).getCurrentShift() == null) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_LONG).show();
                return;
            }

            // Every press that passes the shift check gets a 50 ms vibration plus the activity's
            // beep, including clear and action presses.
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);

            ((MainBackofficeActivity) getActivity()).beep();

            // Clearing does not return; execution continues into the length check, but the clear
            // label matches none of the buttons below, so nothing else happens.
            if (v == calcclear) {
                clearpin();
            }
            if (pin.length() <= 4) {
                if (v == calc1) calcAddNumber("1");
                else if (v == calc2) calcAddNumber("2");
                else if (v == calc3) calcAddNumber("3");
                else if (v == calc4) calcAddNumber("4");
                else if (v == calc5) calcAddNumber("5");
                else if (v == calc6) calcAddNumber("6");
                else if (v == calc7) calcAddNumber("7");
                else if (v == calc8) calcAddNumber("8");
                else if (v == calc9) calcAddNumber("9");
                else if (v == calc0) calcAddNumber("0");
                else if (v == clockin) {

                    // Looks up one active employee whose stored pin equals the PIN parsed as an
                    // integer, so leading zeros drop out: typing 0, 0, 4, 2 queries pin 42. The
                    // action buttons are enabled only at four digits, so the PIN is never empty
                    // here.
                    Employees e = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).where("active=?", true).executeSingle();

                    if(e != null){
                        Log.e("pDialog", "login emp 2");
                        // The loading dialog stays up until the clock-in callback dismisses it,
                        // which each of its paths does.
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        clockIn(e);
                    }else{
                        Toast.makeText(getActivity(), "Nesprávný pin", Toast.LENGTH_SHORT).show();
                    }
                    // The PIN is cleared at once, whether or not an employee was found, without
                    // waiting for the network reply.
                    clearpin();

                }
                else if (v == clockout) {

                    // Same lookup as clock-in: an active employee matched by the integer value of
                    // the PIN.
                    Employees e = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).where("active=?", true).executeSingle();

                    if(e != null){
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        clockOut(e);
                    }else{
                        Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
                    }
                    clearpin();

                }
                else if (v == login) {
                    login();
                }

            }

        }

    };

    /**
     * Logs the employee in by PIN and opens either the orders or the cash-desk menu item. A closed
     * shift still blocks group 0 employees when the shift module is on.
     */
    private void login(){
        // Defaults to false when the preference was never stored, so the time-clock reminder is
        // off unless enabled.
        Boolean pref_timeclock_alert = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_timeclock_alert", false);
        Employees e = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).where("active=?", true).executeSingle();

        if(e != null) {

            // The reminder dialog is only shown; login carries on right after, so the employee
            // still enters without clocking in.
            if(pref_timeclock_alert && e.isNeedTimeClock()) {
                infoDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                infoDialog.setMessage(getResources().getString(R.string.EnterWithoutTimeClock));
                infoDialog.show();
            }

            // Only group 0 employees are stopped by a closed shift; other groups log in
            // regardless. This early return also skips the clearpin call at the end.
            if(e.getGroup() == 0){
                if(db.isActiveShiftModule() && ((MainBackofficeActivity)getActivity()).getCurrentShift() == null) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ShiftIsClosed), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            ((MainBackofficeActivity) getActivity()).updateEmployee(e);
            // This setting picks the first screen after login: orders when it is on, the cash desk
            // otherwise.
            if(db.isShowFirstATickets()) {
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
            }else {
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
            }

        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
        }
        // Runs after both a successful login and a wrong PIN, so the keypad is ready for the next
        // person.
        clearpin();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().hide();

        rootView = inflater.inflate(R.layout.activity_main, container, false);

        pDialog = new LoadingDialog(getActivity());

        // A fresh Base replaces the static one each time the view is created.
        db = new Base(getActivity(), "LoginEmployeeFragment");
        infoDialog = new InfoDialog(getActivity());
        errorDialog = new ErrorDialog(getActivity());
        successDialog = new SuccessDialog(getActivity());

        ivSync = rootView.findViewById(R.id.sync);

        calc1 = (Button) rootView.findViewById(R.id.Button02);
        calc2 = (Button) rootView.findViewById(R.id.button2);
        calc3 = (Button) rootView.findViewById(R.id.button7);
        calc4 = (Button) rootView.findViewById(R.id.Button01);
        calc5 = (Button) rootView.findViewById(R.id.button9);
        calc6 = (Button) rootView.findViewById(R.id.button10);
        calc7 = (Button) rootView.findViewById(R.id.button4);
        calc8 = (Button) rootView.findViewById(R.id.button11);
        calc9 = (Button) rootView.findViewById(R.id.button12);
        calc0 = (Button) rootView.findViewById(R.id.button16);

        clockin = (Button) rootView.findViewById(R.id.button13);
        clockout = (Button) rootView.findViewById(R.id.button14);
        login = (Button) rootView.findViewById(R.id.button15);


       // Waiter mode hides the action buttons; calcAddNumber then calls login automatically at the
       // fourth digit.
       if(db.iscPref_waiter()){
            clockin.setVisibility(View.GONE);
            clockout.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
        }

        calcclear = (TextView) rootView.findViewById(R.id.textView19);
        calcclear.setOnClickListener(handlerLoginPost);

        ivSync.setOnClickListener(handlerSync);

        // Actions start disabled and become enabled only at four digits; the clearpin call below
        // applies the same state again.
        clockin.setEnabled(false);
        clockout.setEnabled(false);
        login.setEnabled(false);

        calc1.setOnClickListener(handlerLoginPost);
        calc2.setOnClickListener(handlerLoginPost);
        calc3.setOnClickListener(handlerLoginPost);
        calc4.setOnClickListener(handlerLoginPost);
        calc5.setOnClickListener(handlerLoginPost);
        calc6.setOnClickListener(handlerLoginPost);
        calc7.setOnClickListener(handlerLoginPost);
        calc8.setOnClickListener(handlerLoginPost);
        calc9.setOnClickListener(handlerLoginPost);
        calc0.setOnClickListener(handlerLoginPost);
        login.setOnClickListener(handlerLoginPost);
        clockout.setOnClickListener(handlerLoginPost);
        clockin.setOnClickListener(handlerLoginPost);

        TextView tvVersion = (TextView) rootView.findViewById(R.id.textView25);

        // Shows the sales channel name, a comma, "v." and the app's version name; if the package
        // lookup throws NameNotFoundException, only the channel name is shown.
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(db.getSalesChannelName() +", v. "+pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText(db.getSalesChannelName());
        }

        // Puts the keypad into its start state: empty PIN, indicators off, digits enabled, actions
        // disabled.
        clearpin();

        return rootView;
    }

    /**
     * Appends one digit and reflects the new length. Lengths one to three each enable the matching
     * step indicator. Length four also enables the fourth indicator, unlocks the three actions and
     * disables all digits so no fifth can be typed.
     */
    public void calcAddNumber(String number){

        if(pin.length() <= 4) pin += number;

        switch (pin.length()) {

            case 1:
                Button step1 = (Button) rootView.findViewById(R.id.step1);
                step1.setEnabled(true);
                break;

            case 2:
                Button step2 = (Button) rootView.findViewById(R.id.step2);
                step2.setEnabled(true);
                break;

            case 3:
                Button step3 = (Button) rootView.findViewById(R.id.step3);
                step3.setEnabled(true);
                break;

            // Example: after 1, 2, 3 the PIN is "123"; pressing 4 makes it "1234", so this case
            // runs, enables the actions and locks the digits.
            case 4:
                Button step4 = (Button) rootView.findViewById(R.id.step4);
                step4.setEnabled(true);

                clockin.setEnabled(true);
                clockout.setEnabled(true);
                login.setEnabled(true);

                calc1.setEnabled(false);
                calc2.setEnabled(false);
                calc3.setEnabled(false);
                calc4.setEnabled(false);
                calc5.setEnabled(false);
                calc6.setEnabled(false);
                calc7.setEnabled(false);
                calc8.setEnabled(false);
                calc9.setEnabled(false);
                calc0.setEnabled(false);


                // With the action buttons hidden in waiter mode, login starts here without any
                // further press.
                if(db.iscPref_waiter()) login();

                break;


        }

    }

    /**
     * Resets the PIN and the keypad to the start state; it needs rootView and the static buttons
     * that onCreateView sets.
     */
    public void clearpin(){
        pin = "";


        Button step1 = (Button) rootView.findViewById(R.id.step1);
        step1.setEnabled(false);
        Button step2 = (Button) rootView.findViewById(R.id.step2);
        step2.setEnabled(false);
        Button step3 = (Button) rootView.findViewById(R.id.step3);
        step3.setEnabled(false);
        Button step4 = (Button) rootView.findViewById(R.id.step4);
        step4.setEnabled(false);

        clockin.setEnabled(false);
        clockout.setEnabled(false);
        login.setEnabled(false);

        calc1.setEnabled(true);
        calc2.setEnabled(true);
        calc3.setEnabled(true);
        calc4.setEnabled(true);
        calc5.setEnabled(true);
        calc6.setEnabled(true);
        calc7.setEnabled(true);
        calc8.setEnabled(true);
        calc9.setEnabled(true);
        calc0.setEnabled(true);

    }

    /**
     * Sends an asynchronous clock-in request with the auth token, the device id and the employee's
     * cloud id; the caller has already shown the loading dialog, and every callback path dismisses
     * it.
     */
    private void clockIn(final Employees e){
        // Captured now because the callback runs later, when getActivity may no longer return this
        // activity.
        final FragmentActivity activity = getActivity();
        db.getInterfaceService()
            .clockin(db.auth_token, db.device_id, e.getCloudId())
            .enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                
                JsonObject j = response.body();
                // An err of 0 is a success and an err of 10 an informational result; both clear
                // the employee's needs-time-clock flag and save it. Any other code only shows the
                // server message as an error and leaves the flag unchanged.
                if(j.get("err").getAsInt() == 0) {
                    successDialog.recreate();
                    successDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                    successDialog.setTitle(e.getFullname());
                    successDialog.setMessage(j.get("msg").getAsString());
                    successDialog.show();
                    e.setNeedTimeClock(false);
                    e.save();
                }else if (j.get("err").getAsInt() == 10) {
                    infoDialog.recreate();
                    infoDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                    infoDialog.setTitle(e.getFullname());
                    infoDialog.setMessage(j.get("msg").getAsString());
                    infoDialog.show();
                    e.setNeedTimeClock(false);
                    e.save();
                }else {
                    errorDialog.recreate();
                    errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                    errorDialog.setTitle(e.getFullname());
                    errorDialog.setMessage(j.get("msg").getAsString());
                    errorDialog.show();
                }
                pDialog.dismiss();
                } catch (NullPointerException ex) {
                    Sentry.captureException(ex);
                    pDialog.dismiss();

                    errorDialog.recreate();
                    errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_CLOUD);
                    errorDialog.setTitle(e.getFullname());
                    errorDialog.setMessage(getResources().getString(R.string.ErrorIsLogged));
                    errorDialog.show();
                }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network or conversion failure, the call is cancelled, the loading dialog
                // closed and the error reported. The application is also marked as having the
                // backoffice offline, with the failure message passed along.
                call.cancel();
                pDialog.dismiss();
                Sentry.captureException(t);
                ((MyApplication) activity.getApplication()).setBackoffice_online(false,activity,t.getMessage());
                }
            });
    }

    /**
     * Mirrors clockIn against the clock-out endpoint. A success or an err of 10 sets the
     * needs-time-clock flag to true, so the next login can show the time-clock reminder.
     */
    private void clockOut(final Employees e){
        final FragmentActivity activity = getActivity();
        db.getInterfaceService()
            .clockout(db.auth_token, db.device_id, e.getCloudId())
            .enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                  try{

                    JsonObject j = response.body();

                    if(j.get("err").getAsInt() == 0) {
                        successDialog.recreate();
                        successDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                        successDialog.setTitle(e.getFullname());
                        successDialog.setMessage(j.get("msg").getAsString());
                        successDialog.show();
                        e.setNeedTimeClock(true);
                        e.save();
                    } else if(j.get("err").getAsInt() == 10) {
                        infoDialog.recreate();
                        infoDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                        infoDialog.setTitle(e.getFullname());
                        infoDialog.setMessage(j.get("msg").getAsString());
                        infoDialog.show();
                        e.setNeedTimeClock(true);
                        e.save();
                    } else {
                        errorDialog.recreate();
                        errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_TIMECLOCK);
                        errorDialog.setTitle(e.getFullname());
                        errorDialog.setMessage(j.get("msg").getAsString());
                        errorDialog.show();
                    }
                    pDialog.dismiss();

                  } catch (NullPointerException ex) {
                         Sentry.captureException(ex);
                         pDialog.dismiss();

                         errorDialog.recreate();
                         errorDialog.setType(FancyDialog.INFO_DIALOG_TYPE_CLOUD);
                         errorDialog.setTitle(e.getFullname());
                         errorDialog.setMessage(getResources().getString(R.string.TheInternetIsNotAvailable));
                         errorDialog.show();
                  }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                // Same failure handling as clock-in: cancel, close the loading dialog, report, and
                // mark the backoffice offline.
                call.cancel();
                pDialog.dismiss();
                Sentry.captureException(t);
                ((MyApplication) activity.getApplication()).setBackoffice_online(false,activity,t.getMessage());
                }
            });
    }

}
