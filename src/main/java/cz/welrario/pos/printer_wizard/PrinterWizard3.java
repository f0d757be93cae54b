/*
 * A printer wizard slide that inflates the printer settings layout and keeps references to its
 * controls: the clipping and characters-per-line radio groups, the active and without-accent
 * checkboxes, and the code page text field.
 */
package cz.welrario.pos.printer_wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

public class PrinterWizard3 extends Fragment {
    private LinearLayout layoutContainer;
    private RadioGroup clip_to;
    private CheckBox active;
    private RadioGroup printer_amount_char_on_line;
    private CheckBox without_accent;
    private EditText codepage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_print_wizard_2, container, false);
        // The container id is the same one the first wizard slide looks up in its own layout.
        layoutContainer = (LinearLayout) v.findViewById(R.id.printer_wizard1);
        // Each cast must match the view type declared in the layout, or inflation succeeds but
        // this throws ClassCastException.
        clip_to = (RadioGroup) v.findViewById(R.id.clip_to);
        printer_amount_char_on_line = (RadioGroup) v.findViewById(R.id.printer_amount_char_on_line);
        active = (CheckBox) v.findViewById(R.id.active);
        without_accent = (CheckBox) v.findViewById(R.id.without_accent);
        codepage = (EditText) v.findViewById(R.id.printerCodepage);
        return v;
    }
}
