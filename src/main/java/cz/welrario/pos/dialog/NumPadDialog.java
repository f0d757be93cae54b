/*
 * Shows a numeric keypad dialog. Its digit, toggle and back buttons are wired to the click handler
 * of a CalcDialog, and this class is registered as that CalcDialog's listener and implements the
 * calc* callbacks that edit the amount TextView. The typed value is kept in the TextView's hint
 * and mirrored into its text; only the sign toggle changes the text alone. The constructor calls
 * init() once to build the dialog and bind the views. show() then resets the calculator and lays
 * out Enter for the current toggle setting, and Enter parses the text as a whole number for
 * NumPadDialogInterface.numPadEnter.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumPadDialog extends CustomDialog
        implements CalcDialog.CalcDialogInterface
{
    protected CalcDialog calcDialog;
    protected Button btnOne;
    protected Button btnTwo;
    protected Button btnThree;
    protected Button btnFour;
    protected Button btnFive;
    protected Button btnSix;
    protected Button btnSeven;
    protected Button btnEight;
    protected Button btnNine;
    protected Button btnZero;
    protected Button btnEnter;
    protected Button btnToggle;
    protected TextView etAmount;
    protected ImageButton btnBack;
    /**
     * Read by show(), so setToogle must be called before show() to decide whether the sign toggle
     * button appears.
     */
    protected boolean toogle = true;

    NumPadDialogInterface callback;

    public NumPadDialog(Context context)
    {
        super(context);
        // Created before init() because init() attaches its calcHandler to the buttons and hands
        // it the amount view.
        calcDialog = new CalcDialog();
        calcDialog.setOnEventListner(this);

        init();
    }

    @Override
    public MaterialDialog show()
    {
        this.dialog = materialDialog.show();
        this.dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        // Resetting on every show keeps a value typed during an earlier showing of the same
        // instance from reappearing.
        calcDialog.restart();
        calcDialog.clear();

        btnToggle.setVisibility(this.isToogle() ? View.VISIBLE :  View.GONE);
        // Enter shares space with the toggle: with the toggle visible both get weight 1, and with
        // it gone Enter's weight 2 takes the freed space. A width of 0 lets the weight alone set
        // the width.
        if(this.isToogle()){
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1f);
            btnEnter.setLayoutParams(params2);
        }else{
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 2f);
            btnEnter.setLayoutParams(params2);
        }
        return this.dialog;
    }

    public boolean isToogle() {
        return toogle;
    }

    public void setToogle(boolean toogle) {
        this.toogle = toogle;
    }

    protected void init()
    {
        super.materialDialog
                .customView(R.layout.dialog_calc, true)
                .neutralText(
                        this.context.getResources().getString(R.string.Back)
                )
                .autoDismiss(true)
                .onNeutral(
                        new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(
                                    MaterialDialog dialog,
                                    DialogAction which
                            )
                            {
                                dialog.dismiss();
                            }
                        }
                );

        this.dialog = super.materialDialog.build();
        // The keypad buttons are the only input, so the system soft keyboard is kept hidden.
        this.dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        View view = this.dialog.getCustomView();

        this.btnOne = (Button) view.findViewById(R.id.btnOne);
        this.btnTwo = (Button) view.findViewById(R.id.btnTwo);
        this.btnThree = (Button) view.findViewById(R.id.btnThree);

        this.btnSeven = (Button) view.findViewById(R.id.btnSeven);
        this.btnEight = (Button) view.findViewById(R.id.btnEight);
        this.btnNine = (Button) view.findViewById(R.id.btnNine);

        this.btnFour = (Button) view.findViewById(R.id.btnFour);
        this.btnFive = (Button) view.findViewById(R.id.btnFive);
        this.btnSix = (Button) view.findViewById(R.id.btnSix);

        this.btnToggle = (Button) view.findViewById(R.id.btnToggle);
        this.btnZero = (Button) view.findViewById(R.id.btnZero);
        this.btnEnter = (Button) view.findViewById(R.id.btnEnter);


        this.etAmount = (TextView) view.findViewById(R.id.etAmount);

        btnBack = (ImageButton) view.findViewById(R.id.btnBack);

        // Enter is left out here because it gets its own listener below, which parses and returns
        // the value instead of editing it.
        btnOne.setOnClickListener(calcDialog.calcHandler);
        btnTwo.setOnClickListener(calcDialog.calcHandler);
        btnThree.setOnClickListener(calcDialog.calcHandler);

        btnSeven.setOnClickListener(calcDialog.calcHandler);
        btnEight.setOnClickListener(calcDialog.calcHandler);
        btnNine.setOnClickListener(calcDialog.calcHandler);

        btnFour.setOnClickListener(calcDialog.calcHandler);
        btnFive.setOnClickListener(calcDialog.calcHandler);
        btnSix.setOnClickListener(calcDialog.calcHandler);

        btnToggle.setOnClickListener(calcDialog.calcHandler);
        btnZero.setOnClickListener(calcDialog.calcHandler);

        btnBack.setOnClickListener(calcDialog.calcHandler);

        calcDialog.setTextView(etAmount);
        calcDialog.restart();

        this.materialDialog.onNeutral(
                new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(
                            MaterialDialog dialog,
                            DialogAction which
                    )
                    {
                        dialog.dismiss();
                    }
                }
        );

        btnEnter.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try {
                            // Only whole numbers pass: with "12.5" in the view, parseInt throws,
                            // the exception text is shown in a toast and the dialog stays open.
                            // After the sign toggle, "-12" yields -12. The dialog is dismissed
                            // before the callback runs.
                            Integer income = Integer.parseInt(((String) etAmount.getText()));
                            dialog.dismiss();
                            callback.numPadEnter(income);
                        }catch(Exception e){
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    @Override
    public void calcAddChar(String character, TextView view)
    {
        // A dot typed as the first character becomes "0.", since a lone "." would fail the [0-9]+
        // part of the pattern below.
        if(character == "." && view.getHint().length() == 0)
            character = "0" + character;

        String calculation = view.getHint() + character;

        // Accepts one or more digits, optionally followed by a dot and up to two decimals. For
        // example, hint "12.3" plus "4" gives "12.34", which is stored; a further "5" gives
        // "12.345", which fails and leaves the view unchanged.
        Pattern p1 = Pattern.compile("^[0-9]+([.][0-9]{0,2})?$");

        Matcher m1 = p1.matcher(calculation);

        if (m1.matches())
        {
            view.setHint(calculation);
            view.setText(calculation);
        }
    }

    @Override
    public void calcClear(TextView view)
    {
        view.setHint("");
        view.setText("");
    }

    @Override
    public void calcBack(TextView view)
    {
        try
        {
            if (
                    view.getHint()
                            .toString()
                            .length() > 0 && !view.getHint()
                            .toString()
                            .equals("-")
            )
            {
                // Removes two characters when the value ends in a dot, so the dot goes together
                // with the digit before it: "12.5" becomes "12.", and the next back press turns
                // "12." into "1".
                int lenghtLess = view.getHint()
                        .toString()
                        .substring(
                                view.getHint()
                                        .toString()
                                        .length() - 1
                        )
                        .equals(".") ? 2 : 1;

                String calculation = view.getHint()
                        .toString()
                        .substring(
                                0, view.getHint()
                                        .toString()
                                        .length() - lenghtLess
                        );
                view.setHint(calculation);
                view.setText(calculation);
            }
            else
            {
                // An empty hint, or one holding only "-", resets both hint and text to empty.
                view.setHint("");
                view.setText("");
            }
        }
        catch (NumberFormatException e)
        {
            view.setHint("");
            view.setText("");
        }
    }

    @Override
    public void calcToggleOperator(TextView view){
        // Changes the text but not the hint, so the next digit or back press rebuilds the text
        // from the unsigned hint and the minus sign is dropped.
        view.setText (view.getText().toString().startsWith("-") ? view.getText().toString().substring(1) :  "-"+view.getText().toString());
    }

    public interface NumPadDialogInterface
    {
        /**
         * Receives the whole number parsed from the amount text, called after the dialog has been
         * dismissed.
         */
        void numPadEnter(Integer value);
    }
}
