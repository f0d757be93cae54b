/*
 * Shows an editable detail dialog for one stored printer and drives that printer through a
 * PrintersHelper created for it. The constructor registers this object as the helper's listener
 * and then calls init, which builds the dialog, binds its views and attaches the handlers, so show
 * must come after construction. Save copies the name and paper width into the Printers record,
 * pushes it to the backoffice and stores it locally. Delete pushes an inactive state before
 * removing the record, then tells the optional listener. Helper messages and errors appear as
 * short toasts.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.Base;
import cz.welrario.pos.PrintersHelper;
import cz.welrario.pos.R;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Printers;

import fr.ganfra.materialspinner.MaterialSpinner;

public class PrinterDialog extends CustomDialog implements PrintersHelper.EpsonInterface{


    /**
     * Helper bound to the same Printers instance as this dialog; it reports back to this dialog,
     * which the constructor registers as its listener.
     */
    protected PrintersHelper printerDevice;
    protected LoadingDialog pDialog;
    protected Base base;

    /**
     * Labels for the clip-to spinner, filled in init from string resources plus one fixed entry;
     * their order is the order of the spinner's entries.
     */
    protected String[] clipToStrings;

    protected Printers printer;
    protected TextView name;
    protected TextView paperWidth;
    protected Button connect;
    protected Button disconnect;
    protected Button calibrate;
    protected Button delete;

    protected MaterialSpinner clipTo;

    /**
     * Optional; when null, deleting a printer just closes the dialogs without notifying anyone.
     */
    protected OnPrinterDeletedListener onPrinterDeletedListener;

    public interface OnPrinterDeletedListener {
        void onPrinterDeleted();
    }

    public PrinterDialog(Context context, Printers printer, Base base) {
        super(context);

        this.printer = printer;
        this.base = base;

        pDialog = new LoadingDialog(context);
        printerDevice = new PrintersHelper(printer, context);
        // Must happen before any button can reach the helper, so that its messages arrive at
        // printerMessage and EpsonSnack and show as toasts.
        printerDevice.setOnExecuteListner(this);

        init();
    }

    public void setOnPrinterDeletedListener(OnPrinterDeletedListener onPrinterDeletedListener) {
        this.onPrinterDeletedListener = onPrinterDeletedListener;
    }

    /**
     * Keeps the shown dialog in the dialog field, which the delete handler later dismisses, and
     * gives its window a white background.
     */
    @Override
    public MaterialDialog show() {
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        return dialog;
    }

    protected void init() {
        clipToStrings = new String[] {
                context.getResources().getString(R.string.InvoiceAndReport),
                context.getResources().getString(R.string.Kitchen),
                context.getResources().getString(R.string.Bar),
                "Labels",
        };

        // autoDismiss is off, so no button closes the dialog by itself; each callback dismisses
        // explicitly, which lets Save keep the dialog open when the input is invalid.
        materialDialog
                .customView(R.layout.dialog_printer_detail, true)
                .neutralText(context.getResources().getString(R.string.Back))
                .positiveText(context.getResources().getString(R.string.Save))
                .negativeText(context.getResources().getString(R.string.Print))
                .positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        printer.setDevice_name(name.getText().toString());

                        // A width that is not a whole number, for example "58mm", throws here; the
                        // error text is shown and the method returns before anything is synced or
                        // saved, leaving the dialog open for correction.
                        try {
                            printer.setWidth_of_paper(Integer.parseInt(paperWidth.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A failed backoffice sync is only reported to Sentry; the record is still
                        // saved locally and the dialog closes.
                        try {
                            printer.syncWithBackoffice(context.getApplicationContext(), base);
                        } catch (BackofficeException e) {
                            io.sentry.Sentry.captureException(e);
                        }
                        printer.save();

                        dialog.dismiss();
                    }
                })
        ;

        dialog = materialDialog.build();
        // Keeps the on-screen keyboard hidden when the dialog opens; it appears only once the user
        // taps a text field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View v = dialog.getCustomView();

        name = (EditText) v.findViewById(R.id.item_dialog___name);
        paperWidth = (EditText) v.findViewById(R.id.item_dialog___paperwidth);
        clipTo = (MaterialSpinner) v.findViewById(R.id.item_dialog___clipto);
        connect = (Button) v.findViewById(R.id.item_dialog___connect);
        disconnect = (Button) v.findViewById(R.id.item_dialog___disconnect);
        calibrate = (Button) v.findViewById(R.id.item_dialog___calibrate);
        delete = (Button) v.findViewById(R.id.item_dialog___delete);

        // The clip-to spinner is hidden, so the user never sees or changes its selection in this
        // dialog.
        clipTo.setVisibility(View.GONE);

        clipTo.setSelection(0);
        int index = 1;
        for (String clip : clipToStrings) {
            if (clip.equals(printer.getClip_to())) {
                clipTo.setSelection(index);
            }
            index++;
        }

        name.setText(printer.getDeviceName());
        paperWidth.setText(String.valueOf(printer.getWidth_of_paper()));

        // Connect, disconnect and calibrate each pass straight to the helper; any exception it
        // throws is caught and its text shown as a toast rather than escaping the click handler.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    printerDevice.connect();
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    printerDevice.destroy();
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        calibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    printerDevice.calibrate();
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title(R.string.Delete)
                        .content(printer.getDeviceName())
                        .positiveText(R.string.Delete)
                        .negativeText(R.string.Back)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The printer is first saved as inactive and synced, so the
                                // backoffice receives the inactive state before the local row is
                                // removed; a sync failure is reported to Sentry and deletion still
                                // goes ahead.
                                printer.setActive(false);
                                printer.save();

                                try {
                                    printer.syncWithBackoffice(context.getApplicationContext(), base);
                                } catch (BackofficeException e) {
                                    io.sentry.Sentry.captureException(e);
                                }

                                printer.delete();
                                dialog.dismiss();
                                // Closes this detail dialog too, since its printer no longer
                                // exists, and only then notifies the listener.
                                PrinterDialog.this.dialog.dismiss();
                                if (onPrinterDeletedListener != null) {
                                    onPrinterDeletedListener.onPrinterDeleted();
                                }
                            }
                        })
                        .show();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, clipToStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clipTo.setAdapter(adapter);

    }

    /**
     * Helper status messages are shown as short toasts on this dialog's context.
     */
    @Override
    public void EpsonSnack(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void EpsonCloseSnack() {

    }

    @Override
    public void printerConnected(String printerName, Printers printer) {

    }

    @Override
    public void printerDisconnected(String printerName, Printers printer) {

    }

    @Override
    public void printerMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
