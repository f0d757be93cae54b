/*
 * Shows a settings form for one stored printer, fills it from the Printers record and writes the
 * form back on Save. init builds the dialog once, binds every field and sets the status line from
 * the isOnline flag and the printer model; show then only styles and displays that dialog. save
 * copies each field into the record, deactivates other active printers with the same non-zero
 * clip_to, stores locally and syncs to the backoffice before notifying the listener. Test printing
 * is left to a caller-supplied listener, and printers of type 99 get a read-only form with no
 * Save, Test or Delete.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Printers;

import fr.ganfra.materialspinner.MaterialSpinner;

public class PrinterSettingsDialog extends CustomDialog {

    public interface OnPrinterChangedListener {
        void onPrinterDeleted();
        void onPrinterSaved();
    }

    /**
     * The implementer starts the test print and must run onComplete when it ends, since that is
     * the only thing that re-enables the test button; as onComplete changes views, it has to run
     * on the main thread.
     */
    public interface OnTestPrintListener {
        void onTestPrint(Runnable onComplete);
    }

    private final Printers printer;
    private final Base base;
    /**
     * Only decides the colour and label of the status line; it is read once in init and is not
     * updated while the dialog is open.
     */
    private final boolean isOnline;

    private EditText etName;
    private MaterialSpinner spClipTo;
    private MaterialSpinner spCharsOnLine;
    private EditText etCodepage;
    private EditText etEndLines;
    private CheckBox cbWithoutAccent;
    private CheckBox cbBeeper;
    private CheckBox cbCashDrawer;
    private CheckBox cbCloud;
    private CheckBox cbActive;

    private OnPrinterChangedListener printerChangedListener;
    private OnTestPrintListener testPrintListener;

    /**
     * init and save convert between clip_to and spinner position with an offset of one, so the
     * order of these labels fixes which clip_to value each one stands for.
     */
    private static final String[] CLIP_TO_ITEMS = {"Nepřiřazeno", "Účtenky", "Kuchyně", "Bar"};
    /**
     * CHARS_ITEMS and CHARS_VALUES are parallel: the label at index i shows the value at index i,
     * so both must change together.
     */
    private static final String[] CHARS_ITEMS = {"32", "36", "42", "48"};
    private static final int[] CHARS_VALUES = {32, 36, 42, 48};

    public PrinterSettingsDialog(Context context, Printers printer, Base base, boolean isOnline) {
        super(context);
        this.printer = printer;
        this.base = base;
        this.isOnline = isOnline;
        init();
    }

    public void setOnPrinterChangedListener(OnPrinterChangedListener listener) {
        this.printerChangedListener = listener;
    }

    public void setOnTestPrintListener(OnTestPrintListener listener) {
        this.testPrintListener = listener;
    }

    /**
     * Shows the dialog already built in init rather than building a new one, so the views bound
     * and filled there are the ones displayed.
     */
    @Override
    public MaterialDialog show() {
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        dialog.show();
        return dialog;
    }

    private void init() {
        // autoDismiss is off, so Save closes the dialog only through save(), and Back dismisses
        // explicitly.
        materialDialog
                .customView(R.layout.dialog_printer_settings, true)
                .title(printer.getPrinter_name())
                .positiveText("Uložit")
                .neutralText("Zpět")
                .positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        save();
                    }
                });

        dialog = materialDialog.build();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View v = dialog.getCustomView();

        // Status indicator
        ImageView statusDot = (ImageView) v.findViewById(R.id.printer_settings_status_dot);
        TextView statusText = (TextView) v.findViewById(R.id.printer_settings_status_text);
        int statusColor;
        String statusLabel;
        // Produces a line such as "Online · USB tiskárna" for an online printer whose model is
        // "USB", with the dot green when online and in the table_occupied colour otherwise;
        // mutate() gives the dot its own drawable state so recolouring it leaves other views using
        // that drawable untouched.
        if (isOnline) {
            statusColor = ContextCompat.getColor(context, R.color.app_green);
            statusLabel = "Online";
        } else {
            statusColor = ContextCompat.getColor(context, R.color.table_occupied);
            statusLabel = "Offline";
        }
        statusText.setText(statusLabel + " " + "\u00B7" + " " + getModelDisplayName(printer.getPrinter_model()));
        ((GradientDrawable) statusDot.getDrawable().mutate()).setColor(statusColor);

        // Test print button
        Button btnTest = (Button) v.findViewById(R.id.printer_settings_btn_test);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener the button does nothing; otherwise it stays disabled and
                // relabelled until the listener runs the completion callback, which stops repeated
                // test prints while one is in progress.
                if (testPrintListener != null) {
                    btnTest.setText("Odesílám na tiskárnu...");
                    btnTest.setEnabled(false);
                    testPrintListener.onTestPrint(new Runnable() {
                        @Override
                        public void run() {
                            btnTest.setText("Testovací tisk");
                            btnTest.setEnabled(true);
                        }
                    });
                }
            }
        });

        etName = (EditText) v.findViewById(R.id.printer_settings_name);
        spClipTo = (MaterialSpinner) v.findViewById(R.id.printer_settings_clip_to);
        spCharsOnLine = (MaterialSpinner) v.findViewById(R.id.printer_settings_chars_on_line);
        etCodepage = (EditText) v.findViewById(R.id.printer_settings_codepage);
        etEndLines = (EditText) v.findViewById(R.id.printer_settings_end_lines);
        cbWithoutAccent = (CheckBox) v.findViewById(R.id.printer_settings_without_accent);
        cbBeeper = (CheckBox) v.findViewById(R.id.printer_settings_beeper);
        cbCashDrawer = (CheckBox) v.findViewById(R.id.printer_settings_cash_drawer);
        cbCloud = (CheckBox) v.findViewById(R.id.printer_settings_cloud);
        cbActive = (CheckBox) v.findViewById(R.id.printer_settings_active);

        // Populate fields
        etName.setText(printer.getDeviceName());
        etCodepage.setText(printer.getCodepage());
        etEndLines.setText(String.valueOf(printer.getEnd_lines()));
        cbWithoutAccent.setChecked(printer.isWithout_accent());
        cbBeeper.setChecked(printer.isBeeper());
        cbCashDrawer.setChecked(printer.hasCashDrawer());
        cbCloud.setChecked(printer.isCloud());
        cbActive.setChecked(printer.isActive());

        // Clip to spinner
        ArrayAdapter<String> clipAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, CLIP_TO_ITEMS);
        clipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spClipTo.setAdapter(clipAdapter);
        spClipTo.setSelection(printer.getClip_to() + 1); // spinner position = clip_to + 1

        // Chars on line spinner
        ArrayAdapter<String> charsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, CHARS_ITEMS);
        charsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCharsOnLine.setAdapter(charsAdapter);
        // If the stored width is not one of the four values, charsIndex stays 0, the spinner shows
        // 32 and saving the form then writes 32; for 42 the loop stops at index 2 and selects
        // position 3.
        int charsIndex = 0;
        for (int i = 0; i < CHARS_VALUES.length; i++) {
            if (CHARS_VALUES[i] == printer.getAmount_chars_on_line()) {
                charsIndex = i;
                break;
            }
        }
        spCharsOnLine.setSelection(charsIndex + 1); // spinner position = index + 1

        // Delete button
        Button btnDelete = (Button) v.findViewById(R.id.printer_settings_btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmation();
            }
        });

        // Printers of type 99 are read-only
        if (printer.getPrinter_type() == 99) {
            // Every input is disabled and Test, Delete and Save are hidden, so Back is the only
            // action left and save() can't be reached from this dialog.
            etName.setEnabled(false);
            spClipTo.setEnabled(false);
            spCharsOnLine.setEnabled(false);
            etCodepage.setEnabled(false);
            etEndLines.setEnabled(false);
            cbWithoutAccent.setEnabled(false);
            cbBeeper.setEnabled(false);
            cbCashDrawer.setEnabled(false);
            cbCloud.setEnabled(false);
            cbActive.setEnabled(false);
            btnTest.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Copies every form field into the record, then applies the clip_to uniqueness rule, stores
     * the printer locally, syncs it and closes the dialog; an unparsable field never blocks
     * saving.
     */
    private void save() {
        printer.setDevice_name(etName.getText().toString());

        // Position 0 (nothing selected) gives -1, which is clamped to 0; position 3 gives clip_to
        // 2.
        int clipPos = spClipTo.getSelectedItemPosition();
        int newClipTo = clipPos - 1;
        if (newClipTo < 0) {
            newClipTo = 0;
        }
        printer.setClip_to(newClipTo);

        int charsPos = spCharsOnLine.getSelectedItemPosition();
        // Only positions 1 to 4 map to a value, for example position 4 gives 48; position 0 leaves
        // the stored width unchanged.
        if (charsPos - 1 >= 0 && charsPos - 1 < CHARS_VALUES.length) {
            printer.setAmount_chars_on_line(CHARS_VALUES[charsPos - 1]);
        }

        printer.setCodepage(etCodepage.getText().toString());

        // Empty or non-numeric input, including a number with surrounding spaces since the text
        // isn't trimmed, falls back to 5 end lines.
        try {
            printer.setEnd_lines(Integer.parseInt(etEndLines.getText().toString()));
        } catch (NumberFormatException e) {
            printer.setEnd_lines(5);
        }

        printer.setWithout_accent(cbWithoutAccent.isChecked());
        printer.setBeeper(cbBeeper.isChecked());
        printer.setCashDrawer(cbCashDrawer.isChecked());
        printer.setCloud(cbCloud.isChecked());
        printer.setActive(cbActive.isChecked());

        // Uniqueness: if active and clip_to > 0, deactivate other printers with same clip_to
        if (printer.getClip_to() > 0 && printer.isActive()) {
            // The bulk update runs in the database before this printer is saved and excludes its
            // own Id, so only this printer stays active for that clip_to; clip_to 0 is skipped, so
            // any number of unassigned printers can stay active.
            new Update(Printers.class)
                    .set("active = ?", 0)
                    .where("clip_to = ? AND Id != ?", printer.getClip_to(), printer.getId())
                    .execute();
        }

        printer.save();
        // A failed backoffice sync is reported to Sentry only; the local save stands, and the
        // dialog still closes and notifies the listener.
        try {
            printer.syncWithBackoffice(context.getApplicationContext(), base);
        } catch (BackofficeException e) {
            io.sentry.Sentry.captureException(e);
        }

        dialog.dismiss();
        if (printerChangedListener != null) {
            printerChangedListener.onPrinterSaved();
        }
    }

    /**
     * Asks for confirmation naming the printer; on confirm the record is saved inactive and synced
     * before the local row is deleted, so the backoffice gets the inactive state, and a sync
     * failure only goes to Sentry.
     */
    private void showDeleteConfirmation() {
        new MaterialDialog.Builder(context)
                .title("Smazat tiskárnu")
                .content("Opravdu chcete smazat tiskárnu " + printer.getPrinter_name() + "?")
                .positiveText("Smazat")
                .negativeText("Zpět")
                .positiveColorRes(R.color.table_occupied)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        printer.setActive(false);
                        printer.save();
                        try {
                            printer.syncWithBackoffice(context.getApplicationContext(), base);
                        } catch (BackofficeException e) {
                            io.sentry.Sentry.captureException(e);
                        }
                        printer.delete();
                        dialog.dismiss();
                        // Closes the settings dialog as well, then tells the listener the printer
                        // was deleted.
                        PrinterSettingsDialog.this.dialog.dismiss();
                        if (printerChangedListener != null) {
                            printerChangedListener.onPrinterDeleted();
                        }
                    }
                })
                .show();
    }

    /**
     * Maps known model codes to display labels for the status line, for example "USB" to "USB
     * tiskárna"; null gives an empty string and an unknown code is returned as it is.
     */
    public static String getModelDisplayName(String model) {
        if (model == null) return "";
        switch (model) {
            case "sunmiPrinter": return "Sunmi (vestavěná)";
            case "sunmiv1": return "Sunmi V1 (legacy)";
            case "Welrario BT": return "BT tiskárna (legacy)";
            case "USB": return "USB tiskárna";
            case "TM-T20II": return "Epson TM-T20II";
            case "lanPrinter": return "LAN/IP tiskárna";
            case "ZebraZD200": return "Zebra ZD200";
            case "BT Standalone": return "BT tiskárna";
            case "teyaAio": return "Tiskárna terminálu Teya";
            default: return model;
        }
    }
}
