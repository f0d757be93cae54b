/*
 * Renders a picker list of ExchangeRates rows, each showing symbol, name and its rate against a
 * base currency. The row whose currency code equals selectedCode is marked with the activated
 * state, a visible check and an accent name colour. Row views are recycled, with their child views
 * cached in a ViewHolder stored in the view tag.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;
import java.util.Locale;

public class CurrencyPickerAdapter extends ArrayAdapter<ExchangeRates> {

    private final Context context;
    private final ArrayList<ExchangeRates> data;
    /**
     * Compared by value with each item's currency code; if no item matches, no row is marked.
     */
    private final int selectedCode;
    /**
     * May be null, in which case the rate line ends with an empty symbol.
     */
    private final ExchangeRates baseCurrency;
    private final LayoutInflater inflater;

    public CurrencyPickerAdapter(Context context, ArrayList<ExchangeRates> data,
                                 int selectedCode, ExchangeRates baseCurrency) {
        super(context, R.layout.item_currency_option, data);
        this.context = context;
        this.data = data;
        this.selectedCode = selectedCode;
        this.baseCurrency = baseCurrency;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_currency_option, parent, false);
            holder = new ViewHolder();
            holder.symbol = convertView.findViewById(R.id.currency_symbol);
            holder.name = convertView.findViewById(R.id.currency_name);
            holder.rate = convertView.findViewById(R.id.currency_rate);
            holder.check = convertView.findViewById(R.id.currency_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExchangeRates item = data.get(position);

        holder.symbol.setText(item.getCurrency_symbol());
        holder.name.setText(item.getName());

        // Show exchange rate relative to base currency
        if (item.getRate() == 1.0) {
            holder.rate.setText("Základní měna");
        } else {
            String baseSymbol = baseCurrency != null ? baseCurrency.getCurrency_symbol() : "";
            holder.rate.setText("1 " + item.getCurrency_symbol() + " = "
                    + formatRate(item.getRate()) + " " + baseSymbol);
        }

        // Selected state
        boolean isSelected = item.getCurrency_code() == selectedCode;
        // Activated state, check visibility and colour are set for every row, selected or not,
        // because a recycled view keeps whatever the previous row left on it.
        convertView.setActivated(isSelected);
        holder.check.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // Name text color for selected
        holder.name.setTextColor(ContextCompat.getColor(context,
                isSelected ? R.color.sm_accent_dark : R.color.sm_text_primary));

        return convertView;
    }

    private String formatRate(double rate) {
        // Whole numbers print without decimals, so 25.0 gives "25". Others get two decimals with
        // the German locale's comma, so 24.756 gives "24,76".
        if (rate == Math.floor(rate)) {
            return String.valueOf((long) rate);
        }
        return String.format(Locale.GERMAN, "%.2f", rate);
    }

    static class ViewHolder {
        TextView symbol;
        TextView name;
        TextView rate;
        ImageView check;
    }
}
