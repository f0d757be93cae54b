/*
 * Asks for a category name and saves it as a new Tabs row. Both the Save button and the keyboard
 * Done action run createCategory, which checks the trimmed name and shows an error on the field
 * when it is empty or already taken. A valid name gets the next ordinal number, a fixed color and
 * an unsynced flag, is saved and passed to the optional listener, and the dialog closes. Typing
 * clears any error shown.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.activeandroid.query.Select;
import com.rengwuxian.materialedittext.MaterialEditText;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Tabs;

/**
 * Dialog for creating a new category
 */
public class NewCategoryDialog extends CustomDialog {

    public interface OnCategoryCreatedListener {
        void onCategoryCreated(Tabs tab);
    }

    private MaterialEditText nameInput;
    private OnCategoryCreatedListener listener;

    public NewCategoryDialog(Context context) {
        super(context);

        // Create custom view
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_new_category, null);

        setupView(dialogView);

        // Auto dismiss is off, so Save leaves the dialog open on a validation error and
        // createCategory closes it only after saving.
        materialDialog
            .title(R.string.new_category_title)
            .customView(dialogView, false)
            .positiveText(R.string.Save)
            .negativeText(R.string.Back)
            .positiveColorRes(R.color.primary)
            .cancelable(true)
            .autoDismiss(false)
            .onNegative((dialog, which) -> dialog.dismiss())
            .onPositive((dialog, which) -> createCategory());
    }

    public void setOnCategoryCreatedListener(OnCategoryCreatedListener listener) {
        this.listener = listener;
    }

    private void setupView(View view) {
        nameInput = (MaterialEditText) view.findViewById(R.id.new_category_name_input);

        // Hide error when typing
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the shown error, so it stays only until the user changes the
                // name.
                nameInput.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Handle IME action
        nameInput.setOnEditorActionListener((v, actionId, event) -> {
            // Done runs the same check and save as the Save button; any other action is left to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createCategory();
                return true;
            }
            return false;
        });
    }

    private void createCategory() {
        // A null text counts as empty, and surrounding spaces are cut, so "  Drinks " is stored as
        // "Drinks".
        String name = nameInput.getText() != null ? nameInput.getText().toString().trim() : "";

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(context.getString(R.string.new_category_error_empty));
            return;
        }

        // Check for duplicate name
        Tabs existing = new Select()
            .from(Tabs.class)
            .where("name = ?", name)
            .executeSingle();

        if (existing != null) {
            nameInput.setError(context.getString(R.string.new_category_error_exists));
            return;
        }

        // Get highest ordinal number
        Tabs lastTab = new Select()
            .from(Tabs.class)
            .orderBy("ordinal_number DESC")
            .executeSingle();

        // The new tab goes after the highest ordinal, e.g. highest 4 gives 5; with no tabs at all
        // it starts at 1.
        int newOrdinal = lastTab != null ? lastTab.getOrdinal_number() + 1 : 1;

        // Create tab, not yet synced
        Tabs tab = new Tabs();
        tab.setName(name);
        tab.setOrdinal_number(newOrdinal);
        tab.setColor("#607D8B"); // Default blue-grey color
        // Marked unsynced so it is known not to have been synced yet.
        tab.setSynced(false);
        tab.save();

        // Notify listener
        if (listener != null) {
            listener.onCategoryCreated(tab);
        }

        // Reached only after a successful save, so the dialog closes only when a category was
        // created.
        dismiss();
    }
}
