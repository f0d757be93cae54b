/*
 * Turns keypad presses into calls on a listener, which does the actual editing of the target
 * TextView. The click handler reads each button's tag as a number: 0 to 9 add digits, 11 adds a
 * decimal point, 10 toggles the sign and 12 deletes one char; a long press on the back button
 * clears. After restart, the next added char first clears the input, so typing replaces the shown
 * value instead of extending it. Both the listener and the text view must be set before any key is
 * pressed.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

/**
 * Keypad handler for the calculator dialog
 */
public class CalcDialog {
    /**
     * Set by restart and cleared by the next addChar; sign toggle and backspace leave it set.
     * Example: with "12" shown, restart and then press 5, and the listener gets calcClear then
     * calcAddChar("5").
     */
    protected boolean first = false;
    protected TextView textView = null;

    public interface CalcDialogInterface {
        void calcAddChar(String key, TextView textView);
        void calcToggleOperator(TextView textView);
        void calcClear(TextView textView);
        void calcBack(TextView textView);
    }

    protected CalcDialogInterface onEventListner;

    public void setOnEventListner(CalcDialogInterface listner){
        this.onEventListner = listner;
    }

    /**
     * Append a character; after a restart the input is cleared first
     */
    protected void addChar(String key){
        if(first){
            onEventListner.calcClear(textView);
            first = false;
        }

        onEventListner.calcAddChar(key, textView);
    }


    /**
     * Each button tag must parse as an integer or Integer.valueOf throws NumberFormatException;
     * tags outside 0 to 12 only vibrate.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        public void onClick(View view) {
            // Every press vibrates for 50 ms before it is dispatched.
            Vibrator v = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);

            switch (Integer.valueOf(view.getTag().toString())){
                case 0:
                    addChar("0");
                    break;
                case 1:
                    addChar("1");
                    break;
                case 2:
                    addChar("2");
                    break;
                case 3:
                    addChar("3");
                    break;
                case 4:
                    addChar("4");
                    break;
                case 5:
                    addChar("5");
                    break;
                case 6:
                    addChar("6");
                    break;
                case 7:
                    addChar("7");
                    break;
                case 8:
                    addChar("8");
                    break;
                case 9:
                    addChar("9");
                    break;
                case 10:
                    // +/- handler
                    onEventListner.calcToggleOperator(textView);
                    break;
                case 11:
                    addChar(".");
                    break;
                case 12:
                    onEventListner.calcBack(textView);
                    break;
            }
        }
    };

    View.OnLongClickListener calcLongHandler = new View.OnLongClickListener() {
        public boolean onLongClick(View view){
            Vibrator v = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);

            // Returning false for other buttons leaves the long press unconsumed, so it still ends
            // as a normal click.
            if (view.getId() != R.id.btnBack) {
                return false;
            }
            onEventListner.calcClear(textView);
            return true;
        }
    };


    /**
     * Restart calc dialog
     */
    public void restart() {
        first = true;
    }

    /**
     * Clear calc input
     */
    public void clear(){
        onEventListner.calcClear(textView);
    }


    /**
     * Set the view used as calc input
     */
    public void setTextView(TextView view){
        this.textView = view;
    }
}
