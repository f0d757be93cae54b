/*
 * Shows caller-supplied strings in a simple ListView and, on tap, hands back the item at the same
 * position from a parallel list of objects.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.welrario.pos.R;

import java.util.List;

public class ListDialog<T> extends CustomDialog {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private OnItemClickListener<T> listener;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private List<T> originalItems;
    

    /**
     * items and data must line up index by index, because the tapped position in data is used
     * directly to index items.
     */
    public ListDialog(Context context, List<T> items, List<String> data, String title, OnItemClickListener<T> listener) {
        super(context);
        this.originalItems = items;
        this.listener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_listview, null);
        listView = view.findViewById(R.id.dialog_listview);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, data);
        listView.setAdapter(adapter);

        // Dismissal happens only when a listener is set, so without one a tap leaves the dialog
        // open.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (listener != null) {
                listener.onItemClick(originalItems.get(position));
                dismiss();
            }
        });

        setTitle(title);
        materialDialog.customView(view, false);
    }
}
