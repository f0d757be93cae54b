/*
 * Lists exchange-rate entries as payment-option rows and highlights the one whose position equals
 * selected. Each row first shows the entry's name, then a switch on its cloud id replaces the icon
 * and the label with a fixed one for known ids. The selected row uses a teal background with white
 * text and white icons. Every other row uses a white background with black text and black icons.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;

import java.util.ArrayList;

public class CurrencyOptionsAdapter extends ArrayAdapter<ExchangeRates> {
    /**
     * Public and shared with the caller, which passes the list in the constructor; getCount and
     * getView read it directly.
     */
    public ArrayList<ExchangeRates> data = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * selected is a row position, not a cloud id, and the row at that index is drawn highlighted.
     */
    public long selected = 0;

    public CurrencyOptionsAdapter(Context context, int resource, ArrayList<ExchangeRates> data, long selected) {
        super(context, resource, data);
        this.mContext = context;
        this.data = data;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView text;
        ImageView image;
        LinearLayout payment_linear;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        LayoutInflater inflator = mInflater;

        if (convertView == null) {
            convertView = inflator.inflate(R.layout.payment_options_list, parent, false);
            view = new ViewHolder();
            view.image = convertView.findViewById(R.id.payment_options_image);
            view.text = convertView.findViewById(R.id.payment_options_text);
            view.payment_linear = convertView.findViewById(R.id.payment_linear);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }
        // The name is set first so that a cloud id with no case in the switch below keeps the
        // entry's own name as its label.
        ExchangeRates rowItem = data.get(position);
        view.text.setText(rowItem.getName());
        view.image.setVisibility(View.VISIBLE);
        // The int position is widened to long for the comparison, so selected = 2 highlights the
        // third row.
        if (position == selected)
        {
            view.payment_linear.setBackgroundColor(Color.parseColor("#009688"));
            view.text.setTextColor(Color.parseColor("#FFFFFF"));
            // Each known cloud id sets a white icon drawable or a white font icon sized 24dp, plus
            // a fixed label. Cloud ids 7, 9 and anything above 10 fall to default.
            switch ((int) rowItem.getCloudId())
            {
                case 1:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.WHITE).sizeDp(24));
                    view.text.setText("Hotově");
                    break;
                case 2:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards_white));
                    view.text.setText("Kartou");
                    break;
                case 3:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.WHITE).sizeDp(24));
                    view.text.setText("Převod");
                    break;
                case 4:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.WHITE).sizeDp(24));
                    view.text.setText("Kartou");
                    break;
                case 5:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards_white));
                    view.text.setText("mPOS");
                    break;
                case 6:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards_white));
                    view.text.setText("SumUp");
                    break;
                case 8:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_local_taxi_white_24dp));
                    view.text.setText("Dáme jídlo");
                    break;
                case 10:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards_white));
                    view.text.setText("Kartou");
                    break;
                // For an unlisted id the icon background is not set here, so a recycled view keeps
                // whatever icon it showed before.
                default:
                    break;

            }
        }
        else
        {
            // The unselected branch repeats the same id mapping with black or dark icon variants
            // to match the white background.
            view.payment_linear.setBackgroundColor(Color.parseColor("#FFFFFF"));
            view.text.setTextColor(Color.parseColor("#000000"));
            switch ((int) rowItem.getCloudId())
            {
                case 1:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_money).color(Color.BLACK).sizeDp(24));
                    view.text.setText("Hotově");
                    break;
                case 2:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards));
                    view.text.setText("Kartou");
                    break;
                case 3:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_bank).color(Color.BLACK).sizeDp(24));
                    view.text.setText("Převod");
                    break;
                case 4:
                    view.image.setBackground(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_truck).color(Color.BLACK).sizeDp(24));
                    view.text.setText("Kartou");
                    break;
                case 5:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards));
                    view.text.setText("mPOS");
                    break;
                case 6:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards));
                    view.text.setText("SumUp");
                    break;
                case 8:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_local_taxi_black_24dp));
                    view.text.setText("Dáme jídlo");
                    break;
                case 10:
                    view.image.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ic_credit_cards));
                    view.text.setText("Kartou");
                    break;
                default:
                    break;

            }
        }

        return convertView;
    }
}
