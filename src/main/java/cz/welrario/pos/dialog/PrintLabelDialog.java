/*
 * Asks how many labels to print, in which label format and on which printer, and passes the choice
 * to a PrintLabelDialogListener. The constructor checks which printers MyApplication reports,
 * reads the last format and printer type from the default SharedPreferences, builds the dialog and
 * fills the spinner. setupPrinterSelection then shows or hides the printer and format choices
 * according to the printers available. On Print, the count is parsed and the printer type and
 * format code are read back; both are saved for next time, and the listener gets all three values.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.PrintersHelper;
import cz.welrario.pos.R;

public class PrintLabelDialog extends CustomDialog {

    private PrintLabelDialogListener listener;
    private EditText etNumberOfLabels;
    private Spinner spCodeType;
    private RadioGroup rgPrinterType;
    private RadioButton rbReceiptPrinter;
    private RadioButton rbLabelPrinter;
    private LinearLayout printerSelectionLayout;
    private LinearLayout formatSelectionLayout;
    private boolean hasReceiptPrinter;
    private boolean hasLabelPrinter;

    // Konstanty pro SharedPreferences
    private static final String PREF_LAST_CODE_TYPE = "pref_last_code_type";
    /**
     * Holds one of the PRINTER_TYPE_ values below, as returned by getSelectedPrinterType.
     */
    private static final String PREF_LAST_PRINTER_TYPE = "pref_last_printer_type";

    // Pole hodnot pro spinner
    protected String[] codeValues;
    // Pole textů pro zobrazení v UI
    protected String[] displayNames;

    // Konstanty pro typy tiskáren
    public static final String PRINTER_TYPE_RECEIPT = "receipt";
    public static final String PRINTER_TYPE_ZEBRA = "zebra";

    public interface PrintLabelDialogListener {
        // Výchozí implementace tiskne na samolepkovou tiskárnu
        default void onPrintLabelConfirmed(int numberOfLabels, String codeType) {
            onPrintLabelConfirmed(numberOfLabels, codeType, PRINTER_TYPE_ZEBRA);
        }

        // Metoda s podporou výběru tiskárny
        void onPrintLabelConfirmed(int numberOfLabels, String codeType, String printerType);
    }

    public PrintLabelDialog(Context context, PrintLabelDialogListener listener) {
        super(context);
        this.listener = listener;

        // Zjistíme, jaké tiskárny máme k dispozici
        PrintersHelper invoicePrinter = MyApplication.getInvoicePrinter();
        hasReceiptPrinter = invoicePrinter != null;
        hasLabelPrinter = MyApplication.getPrinterForLabel() != null;

        // Načteme uložené preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "32x25" is the last entry of codeValues, so a first run preselects index 3.
        String lastCodeType = preferences.getString(PREF_LAST_CODE_TYPE, "32x25"); // Výchozí hodnota
        String lastPrinterType = preferences.getString(PREF_LAST_PRINTER_TYPE, PRINTER_TYPE_ZEBRA);

        materialDialog
                .title(context.getString(R.string.print_label_title))
                .customView(R.layout.dialog_print_label, false)
                .positiveText(context.getString(R.string.Print))
                .negativeText(context.getString(R.string.Cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int numberOfLabels;
                        try {
                            // Any integer text passes, for example "3" gives 3. Empty text or
                            // "2.5" shows the toast and returns before anything is saved or the
                            // listener is called.
                            numberOfLabels = Integer.parseInt(etNumberOfLabels.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, context.getString(R.string.invalid_number_of_labels), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Získání vybraného typu tiskárny
                        String selectedPrinterType = getSelectedPrinterType();
                        // Získání hodnoty formátu z spinneru podle indexu
                        String selectedCodeType = codeValues[spCodeType.getSelectedItemPosition()];

                        // Uložení výběru uživatele do SharedPreferences
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(PREF_LAST_CODE_TYPE, selectedCodeType);
                        editor.putString(PREF_LAST_PRINTER_TYPE, selectedPrinterType);
                        // apply() writes in the background; the values return through the reads at
                        // the top of the constructor the next time a dialog is built.
                        editor.apply();

                        if (listener != null) {
                            listener.onPrintLabelConfirmed(numberOfLabels, selectedCodeType, selectedPrinterType);
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        dialog = materialDialog.build();
        View customView = dialog.getCustomView();

        etNumberOfLabels = customView.findViewById(R.id.et_number_of_labels);
        spCodeType = customView.findViewById(R.id.sp_code_type);
        rgPrinterType = customView.findViewById(R.id.rg_printer_type);
        rbReceiptPrinter = customView.findViewById(R.id.rb_receipt_printer);
        rbLabelPrinter = customView.findViewById(R.id.rb_label_printer);
        printerSelectionLayout = customView.findViewById(R.id.printer_selection_layout);
        formatSelectionLayout = customView.findViewById(R.id.format_selection_layout);

        // Inicializace hodnot
        etNumberOfLabels.setText("1");

        // Máme 4 hodnoty pro formát
        codeValues = new String[] {
                "57x32",
                "49x38",
                "49x22.5",
                "32x25"
        };

        // Zobrazované hodnoty v UI (v mm)
        displayNames = new String[] {
                "57mm x 32mm",
                "49mm x 38mm",
                "49mm x 22,5mm",
                "32mm x 25mm"
        };

        // Nastavení adaptéru s displayNames, ne codeValues
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, displayNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCodeType.setAdapter(adapter);

        // Nastavení výchozího formátu podle uloženého stavu - hledáme podle codeValues
        int position = 0; // Výchozí index
        // A saved code not found in codeValues leaves position 0, which is "57x32".
        for (int i = 0; i < codeValues.length; i++) {
            if (codeValues[i].equals(lastCodeType)) {
                position = i;
                break;
            }
        }
        spCodeType.setSelection(position);

        // Nastavení UI pro volbu tiskárny
        setupPrinterSelection(lastPrinterType);
    }

    /**
     * Nastavení UI pro výběr tiskárny
     */
    private void setupPrinterSelection(String lastUsedPrinter) {
        // With neither printer available, no branch runs and both layouts keep their inflated
        // visibility, while getSelectedPrinterType still reports the receipt printer.
        if (hasReceiptPrinter && hasLabelPrinter) {
            // Máme obě tiskárny - zobrazíme výběr a nastavíme poslední použitou
            printerSelectionLayout.setVisibility(View.VISIBLE);

            // Any stored value other than "receipt", including the default "zebra", checks the
            // label printer.
            if (lastUsedPrinter.equals(PRINTER_TYPE_RECEIPT)) {
                rbReceiptPrinter.setChecked(true);
            } else {
                // Výchozí volba je samolepková tiskárna
                rbLabelPrinter.setChecked(true);
            }

            // Přidáme listener pro změnu výběru tiskárny
            rgPrinterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Re-runs on every radio change so the format choice is shown only while the
                    // label printer is selected.
                    updateFormatVisibility();
                }
            });

            // Nastavíme viditelnost formátu podle výchozí volby
            updateFormatVisibility();
        }
        else if (hasLabelPrinter) {
            // Máme pouze samolepkovou tiskárnu
            printerSelectionLayout.setVisibility(View.GONE);
            formatSelectionLayout.setVisibility(View.VISIBLE);
        }
        else if (hasReceiptPrinter) {
            // Máme pouze účtenkovou tiskárnu
            printerSelectionLayout.setVisibility(View.GONE);
            formatSelectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Aktualizace viditelnosti výběru formátu podle vybrané tiskárny
     */
    private void updateFormatVisibility() {
        // Format sizes apply only to the label printer, so the choice is hidden for the receipt
        // printer.
        if (rbLabelPrinter.isChecked()) {
            // Samolepková tiskárna - zobrazíme výběr formátu
            formatSelectionLayout.setVisibility(View.VISIBLE);
        } else {
            // Účtenková tiskárna - skryjeme výběr formátu
            formatSelectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Získá vybraný typ tiskárny
     */
    private String getSelectedPrinterType() {
        // Follows the same availability branches as setupPrinterSelection, because the radio
        // buttons only matter when both printers exist; the final else also covers having no
        // printer at all.
        if (hasReceiptPrinter && hasLabelPrinter) {
            // Máme obě tiskárny - použijeme vybranou
            return rbReceiptPrinter.isChecked() ? PRINTER_TYPE_RECEIPT : PRINTER_TYPE_ZEBRA;
        } else if (hasLabelPrinter) {
            // Máme pouze samolepkovou tiskárnu
            return PRINTER_TYPE_ZEBRA;
        } else {
            // Máme pouze účtenkovou tiskárnu
            return PRINTER_TYPE_RECEIPT;
        }
    }
}
