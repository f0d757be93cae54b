/*
 * Lets the user build a recipe as an ordered list of elements with quantities, and reports the
 * final list with its total cost. Elements come from a debounced text search, an immediate
 * Done/Enter search, or a scanned barcode. show() builds the dialog, finds its views and wires the
 * adapters, and addElement and updateUI rely on those fields, so handleScannedBarcode and any
 * search must run only after show(). Each addition goes through addElement, which raises a
 * quantity or prepends an entry, notifies the recipe adapter and calls updateUI. Cost is
 * recomputed from each element's stored item price on every refresh and again on Save.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.ElementSearchAdapter;
import cz.welrario.pos.adapter.RecipeItemAdapter;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.RecipeEntry;
import cz.welrario.pos.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a dialog itself: it wraps a MaterialDialog created in show() and keeps its own working list
 * of entries for that dialog's lifetime.
 */
public class RecipeBuilderDialog {

    /**
     * onRecipeConfirmed receives the edited list and its summed cost on Save; onScanRequested asks
     * the host for a scan, and a result can be fed back through handleScannedBarcode.
     */
    public interface RecipeBuilderListener {
        void onRecipeConfirmed(ArrayList<RecipeEntry> entries, double totalCost);
        void onScanRequested();
    }

    private final Context context;
    /**
     * Working copy made in the constructor, so edits leave the caller's list untouched; new or
     * re-added entries are moved to index 0.
     */
    private ArrayList<RecipeEntry> recipeEntries;
    private String currencySymbol = "";
    private RecipeBuilderListener listener;
    private RecipeItemAdapter recipeAdapter;
    private ElementSearchAdapter searchAdapter;

    private RecyclerView searchResultsList;
    private View divider;
    private RecyclerView recipeListView;
    private TextView emptyText;
    private LinearLayout costBar;
    private TextView costText;
    private TextView countText;
    /**
     * Main-thread handler used to delay searches; searchRunnable holds the pending search so a
     * newer keystroke can cancel it.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;

    public RecipeBuilderDialog(Context context, ArrayList<RecipeEntry> existingEntries, String currencySymbol) {
        this.context = context;
        this.recipeEntries = new ArrayList<>(existingEntries);
        // A null currency becomes empty so the cost label never shows the text "null".
        this.currencySymbol = currencySymbol != null ? currencySymbol : "";
    }

    public void setListener(RecipeBuilderListener listener) {
        this.listener = listener;
    }

    /**
     * Matches the barcode as a substring (LIKE with % on both sides), so a partial code can still
     * hit; with several matches only the row executeSingle returns is added, and no match does
     * nothing. The adapters and views must already exist, so show() has to run first.
     */
    public void handleScannedBarcode(String barcode) {
        if (barcode == null || barcode.isEmpty()) return;
        Element element = new Select().from(Element.class)
                .where("barcode LIKE ?", "%" + barcode + "%")
                .executeSingle();
        if (element != null) {
            addElement(element);
        }
    }

    /**
     * autoDismiss(false) and cancelable(false) mean the dialog closes only through Save or a
     * confirmed discard from the Back button or Back key.
     */
    public void show() {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.recipe)
                .customView(R.layout.dialog_recipe_builder, false)
                .positiveText(R.string.Save)
                .positiveColorRes(R.color.primary)
                .negativeText(R.string.Back)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The total is summed afresh for Save: each entry's linked Items row adds
                        // price × quantity, and a missing item or a null, zero or negative price
                        // adds nothing. Example: price 12.5 with quantity 2 adds 25.
                        double costTotal = 0;
                        for (RecipeEntry entry : recipeEntries) {
                            Items items = new Select().from(Items.class)
                                    .where("element = ?", entry.getElement().getId())
                                    .executeSingle();
                            if (items != null && items.getPrice() != null && items.getPrice() > 0) {
                                costTotal += items.getPrice() * entry.getQuantity();
                            }
                        }
                        if (listener != null) {
                            // The working list itself is handed over together with the total.
                            listener.onRecipeConfirmed(recipeEntries, costTotal);
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only Yes in this confirmation closes the builder, and the listener is
                        // not called, so the edits are dropped.
                        new MaterialDialog.Builder(context)
                                .title(R.string.Back)
                                .content(R.string.recipe_discard_confirm)
                                .positiveText(R.string.Yes)
                                .negativeText(R.string.No)
                                .onPositive((d, w) -> dialog.dismiss())
                                .show();
                    }
                })
                .cancelable(false)
                .build();

        // The hardware Back key gets the same confirmation; acting only on ACTION_UP opens it once
        // per press, and returning true stops the default cancel.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                new MaterialDialog.Builder(context)
                        .title(R.string.Back)
                        .content(R.string.recipe_discard_confirm)
                        .positiveText(R.string.Yes)
                        .negativeText(R.string.No)
                        .onPositive((d2, w) -> dialog.dismiss())
                        .show();
                return true;
            }
            return false;
        });

        View customView = dialog.getCustomView();

        EditText searchInput = customView.findViewById(R.id.recipe_builder___search);
        View scanButton = customView.findViewById(R.id.recipe_builder___scan);

        // The scan button shows only on the phone layout; other layouts still accept codes typed
        // into the search field with Enter.
        if (context.getResources().getBoolean(R.bool.is_phone)) {
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onScanRequested();
                }
            });
        } else {
            scanButton.setVisibility(View.GONE);
        }

        searchResultsList = customView.findViewById(R.id.recipe_builder___search_results);
        divider = customView.findViewById(R.id.recipe_builder___divider);
        recipeListView = customView.findViewById(R.id.recipe_builder___recipe_list);
        emptyText = customView.findViewById(R.id.recipe_builder___empty);
        costBar = customView.findViewById(R.id.recipe_builder___cost_bar);
        costText = customView.findViewById(R.id.recipe_builder___cost);
        countText = customView.findViewById(R.id.recipe_builder___count);

        // Setup recipe list
        recipeAdapter = new RecipeItemAdapter(recipeEntries, true);
        recipeAdapter.setCurrencySymbol(currencySymbol);
        recipeListView.setLayoutManager(new LinearLayoutManager(context));
        recipeListView.setAdapter(recipeAdapter);
        // Changes reported by the recipe adapter rerun updateUI so the count and cost stay
        // current.
        recipeAdapter.setOnRecipeChangedListener(this::updateUI);

        // Setup search results
        searchAdapter = new ElementSearchAdapter(element -> {
            // Clearing the field afterwards fires afterTextChanged, which hides the results
            // because the query is now under 2 characters.
            addElement(element);
            searchInput.setText("");
        });
        searchAdapter.setCurrencySymbol(currencySymbol);
        searchResultsList.setLayoutManager(new LinearLayoutManager(context));
        searchResultsList.setAdapter(searchAdapter);

        // Search text watcher with debounce
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Cancels any search still waiting, so only the last edit within 250 ms triggers a
                // query.
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                String query = s.toString().trim();
                // Queries of 0 or 1 characters after trimming clear and hide the results instead
                // of searching.
                if (query.length() < 2) {
                    searchAdapter.clear();
                    searchResultsList.setVisibility(View.GONE);
                    return;
                }
                // The query is captured when posted, so the delayed search uses the text as it was
                // at that edit.
                searchRunnable = () -> performSearch(query, searchInput);
                searchHandler.postDelayed(searchRunnable, 250);
            }
        });

        // Enter key for barcode scanner
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Done or Enter searches at once, skipping the 250 ms delay and allowing a single
            // character; true is returned even for an empty query, so the key is always consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String query = searchInput.getText().toString().trim();
                if (query.length() >= 1) {
                    performSearch(query, searchInput);
                }
                return true;
            }
            return false;
        });

        // Sets the empty state, cost and count for any existing entries before the dialog appears.
        updateUI();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Non-phone layouts widen the dialog to 85% of the display width, e.g. 1280 px gives 1088
        // px, with height wrapping the content.
        if (!context.getResources().getBoolean(R.bool.is_phone)) {
            Window window = dialog.getWindow();
            if (window != null) {
                Point size = new Point();
                window.getWindowManager().getDefaultDisplay().getSize(size);
                window.setLayout((int) (size.x * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Matches the keyword anywhere in name, ascii or barcode and keeps at most 15 rows.
     */
    private void performSearch(String keyword, EditText searchInput) {
        String wildcard = "%" + keyword + "%";
        List<Element> results = new Select().from(Element.class)
                .where("name LIKE ? OR ascii LIKE ? OR barcode LIKE ?", wildcard, wildcard, wildcard)
                .limit(15)
                .execute();

        if (results.isEmpty()) {
            searchAdapter.clear();
            searchResultsList.setVisibility(View.GONE);
            return;
        }

        // Exact barcode match → add directly
        if (results.size() == 1 && results.get(0).getBarcode() != null &&
                results.get(0).getBarcode().equalsIgnoreCase(keyword.trim())) {
            addElement(results.get(0));
            searchInput.setText("");
            return;
        }

        // Several hits, or one hit whose barcode is not equal to the trimmed keyword ignoring
        // case, are listed for the user to pick.
        searchAdapter.setItems(results);
        searchResultsList.setVisibility(View.VISIBLE);
    }

    /**
     * Entries are matched by the element's cloud id, so adding an element already present raises
     * its quantity by 1 instead of adding a second row.
     */
    private void addElement(Element element) {
        boolean found = false;
        for (int i = 0; i < recipeEntries.size(); i++) {
            RecipeEntry entry = recipeEntries.get(i);
            if (entry.getElement().getCloudId() == element.getCloudId()) {
                double newQty = entry.getQuantity() + 1;
                entry.setQuantity(newQty);
                found = true;
                // Move to top if not already there
                if (i != 0) {
                    recipeEntries.remove(i);
                    recipeEntries.add(0, entry);
                }
                break;
            }
        }
        // A new element goes to the top with quantity 1, so one inserted row is notified; a found
        // one may have moved and changed, so the whole list is refreshed. Example: [A, B, C] plus
        // B gives [B with quantity +1, A, C].
        if (!found) {
            recipeEntries.add(0, new RecipeEntry(element, 1));
            recipeAdapter.notifyItemInserted(0);
        } else {
            recipeAdapter.notifyDataSetChanged();
        }

        updateUI();
        // The search results are cleared and hidden after every addition, whichever path made it.
        searchAdapter.clear();
        searchResultsList.setVisibility(View.GONE);
    }

    /**
     * Toggles the empty message against the divider and cost bar; the cost and count labels are
     * rewritten only when entries exist, so they keep old text while hidden.
     */
    private void updateUI() {
        boolean isEmpty = recipeEntries.isEmpty();

        emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        divider.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        costBar.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (!isEmpty) {
            // Calculate total cost
            double costTotal = 0;
            for (RecipeEntry entry : recipeEntries) {
                Items items = new Select().from(Items.class)
                        .where("element = ?", entry.getElement().getId())
                        .executeSingle();
                if (items != null && items.getPrice() != null && items.getPrice() > 0) {
                    costTotal += items.getPrice() * entry.getQuantity();
                }
            }
            // A zero total, for instance when no entry has a priced item, blanks the cost text
            // instead of showing zero.
            if (costTotal > 0) {
                costText.setText(context.getString(R.string.recipe_cost_total,
                        Utils.normalizeMoney(costTotal) + " " + currencySymbol));
            } else {
                costText.setText("");
            }

            // Counts entries, not quantities: two entries of quantity 3 each show 2.
            countText.setText(recipeEntries.size() + " pol.");
        }
    }
}
