/*
 * Lists barcode scan results by name and type, and when the user taps one, passes that result to
 * the listener and closes. The labels are built in onCreate from the list given to the
 * constructor, and a tapped position indexes straight back into that same list.
 */
package cz.welrario.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.welrario.pos.R;
import cz.welrario.pos.models.BarcodeScanResult;

import java.util.ArrayList;
import java.util.List;

public class SelectItemDialog extends Dialog {

    public interface SelectItemDialogInterface {
        void onItemSelected(BarcodeScanResult result);
    }
    
    private List<BarcodeScanResult> results;
    private SelectItemDialogInterface listener;

    /**
     * The list is kept as given; the click handler indexes into it, so it must keep the same order
     * and size after onCreate builds the labels.
     */
    public SelectItemDialog(@NonNull Context context, List<BarcodeScanResult> results) {
        super(context);
        this.results = results;
    }

    public void setOnEventListner(SelectItemDialogInterface listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since Android requires window features to be set before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_item);

        ListView listView = findViewById(R.id.select_item_listview);
        TextView titleView = findViewById(R.id.select_item_title);
        titleView.setText(getContext().getString(R.string.select_item_dialog_title));

        ArrayList<String> names = new ArrayList<>();
        for (BarcodeScanResult result : results) {
            // Labels use the enum constant name of the type, so a result named Milk whose type
            // constant is X shows "Milk (X)".
            names.add(result.getName() + " (" + result.getType().name() + ")");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // With no listener set, a tap only closes the dialog.
                    listener.onItemSelected(results.get(position));
                }
                dismiss();
            }
        });
    }
}
