/*
 * RecyclerView adapter for element search results; setItems swaps in a new list and redraws. Each
 * bound row shows the element name, its quantity with unit shortcut, a price looked up from the
 * Items table, and a small oval dot coloured from the element's colour string. Taps go to the
 * OnElementClickListener given to the constructor. The currency symbol is read at bind time, so it
 * should be set before rows are bound.
 */
package cz.welrario.pos.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import cz.welrario.pos.R;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ElementSearchAdapter extends RecyclerView.Adapter<ElementSearchAdapter.ViewHolder> {

    private List<Element> items = new ArrayList<>();
    /**
     * Never null, because the setter maps null to the empty string.
     */
    private String currencySymbol = "";
    private OnElementClickListener listener;

    public interface OnElementClickListener {
        void onElementClick(Element element);
    }

    public ElementSearchAdapter(OnElementClickListener listener) {
        this.listener = listener;
    }

    public void setCurrencySymbol(String symbol) {
        this.currencySymbol = symbol != null ? symbol : "";
    }

    /**
     * Stores the given list object itself, so a later clear() empties that same list.
     */
    public void setItems(List<Element> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_search_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Runs one Items query per bound row, matching on the element column. A missing item, a
        // null price or a price of zero or less leaves the price text blank.
        Element el = items.get(position);
        holder.name.setText(el.getName());

        // Set quantity with unit shortcut
        String qtyText = "";
        // A null quantity leaves the text empty; otherwise quantity 2.5 with shortcut "kg" shows
        // the normalizeMoney form of 2.5 followed by " kg".
        if (el.getQuantity() != null) {
            qtyText = Utils.normalizeMoney(el.getQuantity().doubleValue()) + " " +
                    (el.getUnitShortcut() != null ? el.getUnitShortcut() : "");
        }
        holder.quantity.setText(qtyText);

        // Get price from Items model
        Items item = new Select()
                .from(Items.class)
                .where("element = ?", el.getId())
                .executeSingle();

        String priceText = "";
        if (item != null && item.getPrice() != null && item.getPrice().doubleValue() > 0.0) {
            priceText = Utils.normalizeMoney(item.getPrice().doubleValue()) + " " + currencySymbol;
        }
        holder.cost.setText(priceText);

        // Set stock indicator dot color
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setSize(10, 10);
        dot.setColor(Color.parseColor(el.getColor()));
        holder.stockDot.setBackground(dot);

        // The listener is checked at tap time, so a null listener simply ignores taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onElementClick(el);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View stockDot;
        TextView name, quantity, cost;

        ViewHolder(View v) {
            super(v);
            stockDot = v.findViewById(R.id.element_search___stock_dot);
            name = v.findViewById(R.id.element_search___name);
            quantity = v.findViewById(R.id.element_search___quantity);
            cost = v.findViewById(R.id.element_search___cost);
        }
    }
}
