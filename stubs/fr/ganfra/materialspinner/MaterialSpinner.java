// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (library fr.ganfra:material-spinner), which
// no registry serves, written from this project's callers (ItemDialog, ItemDetailFragment,
// PrinterDialog, PrinterSettingsDialog, AddPrinterDialog). A Spinner whose position 0 is a hint row
// (the android:prompt text, or the error set with setError): the caller's items sit at positions
// 1..n for setSelection/getSelectedItemPosition, while the OnItemSelectedListener gets the item's
// own index (-1 for the hint). A selection made before setAdapter is kept for the adapter.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends Spinner {
    private static final Object HINT = new Object();

    private HintAdapter hintAdapter;
    private CharSequence error;
    private int pendingSelection = -1;
    private OnItemSelectedListener listener;

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && error != null) {
                    setError(null);
                }
                if (listener != null) {
                    listener.onItemSelected(parent, view, position - 1, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        hintAdapter = new HintAdapter(adapter);
        super.setAdapter(hintAdapter);
        if (pendingSelection >= 0 && pendingSelection < hintAdapter.getCount()) {
            super.setSelection(pendingSelection);
        }
        pendingSelection = -1;
    }

    @Override
    public void setSelection(int position) {
        if (hintAdapter == null) {
            pendingSelection = position;
        } else {
            super.setSelection(position);
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the text in the hint row in red; null takes it away. Selecting an item clears it.
     */
    public void setError(CharSequence error) {
        this.error = error;
        if (hintAdapter != null) {
            hintAdapter.notifyDataSetChanged();
        }
    }

    public CharSequence getError() {
        return error;
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_item, parent);
            }
            return adapter.getView(position - 1, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            }
            return adapter.getDropDownView(position - 1, reusable(convertView), parent);
        }

        private View reusable(View convertView) {
            return convertView != null && convertView.getTag() == HINT ? null : convertView;
        }

        /**
         * The hint text comes from android:prompt, and the error is written into this row in red.
         * The library instead takes its hint from its own ms_hint attribute and draws the error
         * below the spinner's underline, next to a floating label that this stub lacks.
         */
        private View hintView(int layout, ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            view.setTag(HINT);
            if (error != null) {
                view.setText(error);
                view.setTextColor(Color.RED);
            } else {
                view.setText("");
                view.setHint(getPrompt());
            }
            return view;
        }
    }
}
