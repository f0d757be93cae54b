/*
 * Drives a four-digit PIN pad inside the custom view of a MaterialDialog. Digit buttons append to
 * a shared pin string, the step indicators enable one by one as digits arrive, and the removeItem
 * button gets the caller's listener and is enabled at the fourth digit. The cancel text clears the
 * PIN and dismisses the dialog. The views and pin are static, so every instance uses the views of
 * the most recently constructed one. The context must be a MainBackofficeActivity, because both
 * listeners cast it to call beep.
 */
package cz.welrario.pos.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;

public class LockScrener {

    private Context context;
    static Button calc1;
    static Button calc2;
    static Button calc3;
    static Button calc4;
    static Button calc5;
    static Button calc6;
    static Button calc7;
    static Button calc8;
    static Button calc9;
    static Button calc0;
    static TextView clear;
    static TextView calcclear;
    static Button removeItem;
    static Button step1;
    static Button step2;
    static Button step3;
    static Button step4;
    /**
     * Static, so digits persist across instances until clearPin runs; the constructor does not
     * reset it.
     */
    static String pin = "";
    MaterialDialog lockDialog;

    public LockScrener(MaterialDialog lockDialog, View.OnClickListener onClickListener, Context con) {
        context = con;
        this.lockDialog = lockDialog;
        View view = lockDialog.getCustomView();

        calc1 = view.findViewById(R.id.button21);
        calc2 = view.findViewById(R.id.button22);
        calc3 = view.findViewById(R.id.button23);
        calc4 = view.findViewById(R.id.button24);
        calc5 = view.findViewById(R.id.button25);
        calc6 = view.findViewById(R.id.button26);
        calc7 = view.findViewById(R.id.button27);
        calc8 = view.findViewById(R.id.button28);
        calc9 = view.findViewById(R.id.button29);
        calc0 = view.findViewById(R.id.button31);
        step1 = view.findViewById(R.id.button17);
        step2 = view.findViewById(R.id.button18);
        step3 = view.findViewById(R.id.button19);
        step4 = view.findViewById(R.id.button20);
        removeItem = view.findViewById(R.id.button33);
        // The caller's listener handles this button and reads the entered digits through the
        // static getPin.
        removeItem.setOnClickListener(onClickListener);
        clear = (TextView) view.findViewById(R.id.textView38);
        clear.setOnClickListener(cancelListener);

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

        // Only the indicators are reset here; removeItem keeps whatever enabled state it already
        // has, and pin keeps its digits.
        step1.setEnabled(false);
        step2.setEnabled(false);
        step3.setEnabled(false);
        step4.setEnabled(false);

    }

    /**
     * Beeps, then clears the digits and indicators before dismissing, so the next dialog starts
     * from an empty PIN.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainBackofficeActivity) context).beep();
            clearPin();
            lockDialog.dismiss();
        }
    };

    public static String getPin() {
        return pin;
    }

    View.OnClickListener handlerLoginPost = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ((MainBackofficeActivity) context).beep();

            // Caps the PIN at four digits; any further tap only beeps. A tap on a view that is not
            // a digit button adds nothing.
            if (LockScrener.getPin().length() < 4) {
                if (view == calc1) {
                    calcAddNumber("1");
                } else if (view == calc2) {
                    calcAddNumber("2");
                } else if (view == calc3) {
                    calcAddNumber("3");
                } else if (view == calc4) {
                    calcAddNumber("4");
                } else if (view == calc5) {
                    calcAddNumber("5");
                } else if (view == calc6) {
                    calcAddNumber("6");
                } else if (view == calc7) {
                    calcAddNumber("7");
                } else if (view == calc8) {
                    calcAddNumber("8");
                } else if (view == calc9) {
                    calcAddNumber("9");
                } else if (view == calc0) {
                    calcAddNumber("0");
                }
            }
        }
    };


    /**
     * Appends the digit, then enables only the indicator for the new length, relying on earlier
     * ones already being on. For example, pin "12" plus "3" gives length 3, so step3 is enabled.
     * Length 4 also enables removeItem, and longer lengths change nothing.
     */
    public void calcAddNumber(String number) {
        pin += number;
        switch (pin.length()) {
            case 1:
                step1.setEnabled(true);
                break;
            case 2:
                step2.setEnabled(true);
                break;
            case 3:
                step3.setEnabled(true);
                break;
            case 4:
                step4.setEnabled(true);
                removeItem.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Disables removeItem and every indicator and empties the shared pin, returning the pad to its
     * starting state.
     */
    public void clearPin() {
        removeItem.setEnabled(false);
        pin = "";
        step1.setEnabled(false);
        step2.setEnabled(false);
        step3.setEnabled(false);
        step4.setEnabled(false);
    }

    public MaterialDialog getLockDialog() {
        return lockDialog;
    }

}
