/*
 * Presents a list of exchange rates in a material dialog and returns the tapped rate through
 * OnCurrencySelected. The constructor calls init to build the dialog once and look up its
 * ListView, then attaches an adapter over a copy of the rates. show and dismiss are overridden to
 * act on that built dialog.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CurrencyPickerAdapter;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;
import java.util.List;

public class CurrencyPickerDialog extends CustomDialog {

    public interface OnCurrencySelected {
        void onCurrencySelected(ExchangeRates exchangeRate);
    }

    protected ListView listView;
    protected MaterialDialog dialog;

    public CurrencyPickerDialog(final Context context,
        List<ExchangeRates> ExchangeRates,
        ExchangeRates selectedExchangeRate,
        ExchangeRates exchangeRateBase,
        final OnCurrencySelected listener) {

        super(context);

        // The copy keeps click positions indexing the same list the adapter shows, even if the
        // caller's list changes later.
        final ArrayList<ExchangeRates> data = new ArrayList<>(ExchangeRates);
        // -1 tells the adapter that no rate is preselected.
        final int selectedCurrencyCode = selectedExchangeRate != null ? selectedExchangeRate.getCurrency_code() : -1;

        // Must run before the adapter is set, since listView is only assigned inside init.
        init();
        final CurrencyPickerAdapter adapter = new CurrencyPickerAdapter(context, data,
                selectedCurrencyCode,
                exchangeRateBase);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (listener != null) {
                    listener.onCurrencySelected(data.get(position));
                }
                dismiss();
            }
        });
    }

    protected void init() {

        materialDialog.customView(R.layout.dialog_currency_picker, false);
        materialDialog.title(context.getString(R.string.CurrencyText));
        materialDialog.backgroundColor(context.getResources().getColor(R.color.sm_background));
        materialDialog.neutralText(context.getString(R.string.Back));

        // The dialog is built here so findViewById can reach the custom layout; show later
        // displays this same instance.
        dialog = materialDialog.build();
        listView = (ListView) dialog.findViewById(R.id.currency_listview);
    }

    @Override
    public MaterialDialog show() {
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {

        // The guard makes dismiss a no-op when init has not built the dialog or it is already
        // closed, so the click handler can call it freely.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
