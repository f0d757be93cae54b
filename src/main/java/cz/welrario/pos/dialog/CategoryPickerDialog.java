/*
 * Shows a single-choice list of categories inside the shared material dialog: a "None" row first,
 * then one row per category, and an optional create-new button. The constructor builds every row
 * immediately and checks the row whose id equals selectedCategoryId, or the "None" row when that
 * id is null. Any row or button tap reports to the listener and closes the dialog. The listener is
 * read at tap time, so it may be set after construction but must be set before the user taps.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Tabs;

import java.util.List;

/**
 * Dialog for selecting a category/tab with radio button selection.
 */
public class CategoryPickerDialog extends CustomDialog {
    
    /**
     * Listener interface for category selection.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(Tabs category);
        void onCreateNewCategory();
    }
    
    /**
     * Categories as passed in; a null list yields only the "None" row.
     */
    private List<Tabs> categories;
    /**
     * Null means no category. Ids are compared with Long.equals, so a different boxed object with
     * the same value still matches.
     */
    private Long selectedCategoryId;
    private OnCategorySelectedListener listener;
    
    public CategoryPickerDialog(Context context, List<Tabs> categories, Long selectedCategoryId) {
        super(context);
        
        this.categories = categories;
        this.selectedCategoryId = selectedCategoryId;
        
        // Inflated without a parent because the material dialog attaches it as its custom view
        // below; all rows are added before the dialog is configured.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_category_picker, null);
        setupView(view);
        
        materialDialog
                .title(R.string.category_picker_title)
                .customView(view, false)
                .negativeText(R.string.Back);
    }
    
    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }
    
    private void setupView(View view) {
        // Rows are appended in order: first the "None" row, which carries a null category so that
        // onCategorySelected(null) means clearing the selection, then one row per category in list
        // order.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.category_picker_container);
        
        // Add "None" option first
        addCategoryItem(container, null, 
                context.getString(R.string.item_editor_none), 
                selectedCategoryId == null);
        
        // Add all categories
        if (categories != null) {
            for (Tabs category : categories) {
                // The null check avoids calling equals on null; with selected id 3 and categories
                // 1, 3, 7 only the second category row is checked.
                boolean isSelected = selectedCategoryId != null && 
                        selectedCategoryId.equals(category.getId());
                addCategoryItem(container, category, category.getName(), isSelected);
            }
        }
        
        // Setup "Create new" button
        View createNewBtn = view.findViewById(R.id.category_picker_create_new);
        // The create-new button is optional in the layout; without it no create callback can fire.
        if (createNewBtn != null) {
            createNewBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCreateNewCategory();
                }
                dismiss();
            });
        }
    }
    
    /**
     * Inflates one row with attachToRoot false and adds it explicitly at the end, so it gets the
     * container's layout params. Each radio is checked once here and is not grouped with the
     * others; a tap closes the dialog instead of moving the check.
     */
    private void addCategoryItem(LinearLayout container, Tabs category, String name, boolean isSelected) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_category_picker, container, false);
        
        RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.category_item_radio);
        TextView nameText = (TextView) itemView.findViewById(R.id.category_item_name);
        
        nameText.setText(name);
        radioButton.setChecked(isSelected);
        
        // Set text color based on selection
        if (isSelected) {
            // Only the checked row gets the primary color; the others keep the layout's default
            // text color.
            nameText.setTextColor(ContextCompat.getColor(context, R.color.primary));
        }
        
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCategorySelected(category);
            }
            dismiss();
        });
        
        container.addView(itemView);
    }
}
