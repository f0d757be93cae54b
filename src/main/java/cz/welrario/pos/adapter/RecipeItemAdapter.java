/*
 * Binds a list of recipe entries to rows that show the ingredient name, the quantity with its
 * unit, and a cost taken from the matching stock item's price. The constructor keeps the caller's
 * list by reference, and getItems returns that same list. Removals therefore change the caller's
 * list, and saved quantity edits change the entry objects themselves. In edit mode, the quantity
 * label opens a stepper dialog and the delete button asks for confirmation before removeItem runs.
 * Both paths then call the change listener if one is set. The cost query runs on every bind and
 * again after each saved quantity.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.RecipeEntry;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;

/**
 * RecipeItemAdapter — displays a list of recipe ingredient rows using
 * {@code recipe_item_row.xml}.
 * <p>
 * Two modes:
 * <ul>
 *   <li><b>View mode</b> ({@code editable = false}): read-only text labels.</li>
 *   <li><b>Edit mode</b> ({@code editable = true}): tapping the quantity label
 *       opens a quantity dialog for in-place editing, and a delete button is visible.</li>
 * </ul>
 */
public class RecipeItemAdapter extends RecyclerView.Adapter<RecipeItemAdapter.ViewHolder> {

    private final ArrayList<RecipeEntry> items;
    private boolean editable;
    /**
     * This value is appended after every cost. A null is stored as empty so the text never shows
     * "null". The setter does not notify the adapter, so a change appears only on rows bound after
     * it.
     */
    private String currencySymbol = "";

    /** Callback fired after a quantity change or a removal in edit mode. */
    public interface OnRecipeChangedListener {
        void onRecipeChanged();
    }

    /**
     * This listener is optional, and every call site checks it for null first.
     */
    private OnRecipeChangedListener listener;

    public RecipeItemAdapter(ArrayList<RecipeEntry> items, boolean editable) {
        this.items = items;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Every row is rebound so that the quantity click handler and the delete button's
        // visibility switch at once.
        notifyDataSetChanged();
    }

    public void setOnRecipeChangedListener(OnRecipeChangedListener listener) {
        this.listener = listener;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol != null ? currencySymbol : "";
    }

    /** Removes the entry at the given position. */
    public void removeItem(int position) {
        // Positions outside the list are ignored and the listener is not called for them. This
        // includes -1, which getAdapterPosition returns for a holder that is no longer bound.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
            // The second argument is a count. Using the size after removal covers every row from
            // the removed index onward, so rows that shifted up show fresh content.
            notifyItemRangeChanged(position, items.size());
            if (listener != null) {
                listener.onRecipeChanged();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recipe_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RecipeEntry entry = items.get(position);

        holder.name.setText(entry.getElement().getName());

        // A null unit shortcut becomes empty, so the label reads, for example, "2 " with a
        // trailing space.
        String unitLabel = entry.getElement().getUnitShortcut() != null ? entry.getElement().getUnitShortcut() : "";
        holder.quantity.setText(formatQuantity(entry.getQuantity()) + " " + unitLabel);

        // This takes the first Items row whose element column matches the ingredient's id.
        Items stockItem = new Select().from(Items.class).where("element = ?", entry.getElement().getId()).executeSingle();
        // Cost is price times quantity; for example, a price of 12.5 with a quantity of 2 passes
        // 25.0 to normalizeMoney. A missing stock item, a null price, or a price of zero or less
        // clears the text, so a recycled row never shows a stale cost.
        if (stockItem != null && stockItem.getPrice() != null && stockItem.getPrice() > 0) {
            double totalCost = stockItem.getPrice() * entry.getQuantity();
            holder.cost.setText(Utils.normalizeMoney(totalCost) + " " + currencySymbol);
        } else {
            holder.cost.setText("");
        }

        if (editable) {
            final String unitShortcut = unitLabel;
            // Tapping the quantity row opens the dialog
            holder.quantity.setOnClickListener(v -> showQuantityDialog(v.getContext(), entry, holder, unitShortcut));

            // Show delete button
            holder.deleteBtn.setVisibility(View.VISIBLE);
            // The position is read when the user confirms, not when the row is bound, so a row
            // that moved after earlier removals still deletes its own entry.
            holder.deleteBtn.setOnClickListener(v -> {
                new MaterialDialog.Builder(v.getContext())
                        .title(entry.getElement().getName())
                        .content(R.string.YesDelete)
                        .positiveText(R.string.Yes)
                        .negativeText(R.string.No)
                        .positiveColorRes(R.color.md_red_500)
                        .onPositive((dialog, which) -> removeItem(holder.getAdapterPosition()))
                        .show();
            });
        } else {
            // Views are recycled, so a row bound earlier in edit mode would otherwise keep opening
            // the quantity dialog.
            holder.quantity.setOnClickListener(null);
            holder.deleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the recipe quantity dialog inline and updates the entry on save.
     */
    private void showQuantityDialog(Context context, final RecipeEntry entry, ViewHolder holder, String unitShortcut) {
        // With autoDismiss(false), the buttons do not close the dialog by themselves, so each
        // callback calls dismiss explicitly.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(entry.getElement().getName())
                .customView(R.layout.dialog_recipe_quantity, false)
                .positiveText(R.string.Save)
                .negativeText(R.string.Back)
                .autoDismiss(false)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .onPositive((materialDialog, dialogAction) -> {
                    EditText editText = (EditText) materialDialog.getCustomView().findViewById(R.id.recipeQtyAmount);
                    try {
                        String val = editText.getText().toString();
                        // An empty field falls back to the hint, which holds the current quantity
                        // or the last value set by minus or plus. Saving without typing therefore
                        // keeps the value shown.
                        if (val.isEmpty()) {
                            val = editText.getHint().toString();
                        }
                        double qty = Double.parseDouble(val);
                        // A quantity of zero or less leaves the entry unchanged, but the dialog
                        // still closes.
                        if (qty > 0) {
                            entry.setQuantity(qty);
                            // The holder captured when the dialog opened is updated directly,
                            // without going through a notify call.
                            holder.quantity.setText(formatQuantity(qty) + " " + unitShortcut);

                            // Update cost display based on stock item price
                            Items stockItem = new Select().from(Items.class).where("element = ?", entry.getElement().getId()).executeSingle();
                            if (stockItem != null && stockItem.getPrice() != null && stockItem.getPrice() > 0) {
                                double totalCost = stockItem.getPrice() * qty;
                                holder.cost.setText(Utils.normalizeMoney(totalCost) + " " + currencySymbol);
                            } else {
                                holder.cost.setText("");
                            }

                            if (listener != null) {
                                listener.onRecipeChanged();
                            }
                        }
                    } catch (NumberFormatException e) {
                        // invalid input — keep old value
                    }
                    // This runs on every path, including a parse failure, so Save always closes
                    // the dialog.
                    materialDialog.dismiss();
                })
                .build();

        dialog.setCanceledOnTouchOutside(false);
        // The soft keyboard stays hidden when the dialog appears, so the minus and plus buttons
        // are the first way to change the value.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View customView = dialog.getCustomView();

        final EditText amount = (EditText) customView.findViewById(R.id.recipeQtyAmount);
        Button minus = (Button) customView.findViewById(R.id.recipeQtyMinus);
        Button plus = (Button) customView.findViewById(R.id.recipeQtyPlus);

        // Replace commas with dots
        amount.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dStart, int dEnd) {
                        // Each inserted chunk has its commas turned into dots, so "1,5" typed key
                        // by key ends up as "1.5", which Double.parseDouble accepts. Returning
                        // null keeps the typed text unchanged.
                        if (cs != null && cs.toString().contains(",")) {
                            return cs.toString().replace(",", ".");
                        }
                        return null;
                    }
                }
        });

        // The field starts empty and shows the current quantity as its hint. That hint is the
        // default value for Save and for both step buttons.
        amount.setHint(formatQuantity(entry.getQuantity()));
        amount.setText("");

        // Tapping the field clears any typed text, so the value falls back to the hint.
        amount.setOnClickListener(v -> amount.setText(""));

        minus.setOnClickListener(v -> {
            try {
                String val = amount.getText().toString();
                double qty = val.isEmpty() ? Double.parseDouble(amount.getHint().toString()) : Double.parseDouble(val);
                // The minus button steps down only while the value is above 1. For example, 1.5
                // becomes 0.5, but 1 or 0.8 stays as it is, so the button never reaches zero or
                // below.
                if (qty > 1) {
                    qty -= 1;
                    amount.setText(formatQuantity(qty));
                    // The hint is updated along with the text so that clearing the field later
                    // still falls back to the stepped value.
                    amount.setHint(formatQuantity(qty));
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        });

        plus.setOnClickListener(v -> {
            try {
                String val = amount.getText().toString();
                double qty = val.isEmpty() ? Double.parseDouble(amount.getHint().toString()) : Double.parseDouble(val);
                // Plus has no upper bound.
                qty += 1;
                amount.setText(formatQuantity(qty));
                amount.setHint(formatQuantity(qty));
            } catch (NumberFormatException e) {
                // ignore
            }
        });

        dialog.show();
    }

    /**
     * Formats a quantity value: shows no decimals for whole numbers, otherwise the plain double value.
     */
    private String formatQuantity(double qty) {
        // Casting to long drops any fraction, so the two values are equal only for whole numbers.
        // For example, 3.0 gives "3" and 2.5 gives "2.5".
        if (qty == (long) qty) {
            return String.valueOf((long) qty);
        }
        return String.valueOf(qty);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<RecipeEntry> getItems() {
        return items;
    }

    /**
     * This holder caches the row's child views, which are looked up once when the view holder is
     * created.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout content;
        TextView name;
        TextView quantity;
        TextView cost;
        View deleteBtn;

        ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.iiiWrapper);
            name = itemView.findViewById(R.id.recipe_row___name);
            quantity = itemView.findViewById(R.id.recipe_row___quantity);
            cost = itemView.findViewById(R.id.recipe_row___cost);
            deleteBtn = itemView.findViewById(R.id.recipe_row___delete);
        }
    }
}
