/*
 * Inflates the slide's layout and keeps references to its auto checkbox and device-name field; no
 * listeners are set and nothing in this class reads the views.
 */
package cz.welrario.pos.printer_wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

/**
 * Wizard slide for finding the printer: accept the first printer found, or only the one whose
 * device name is given. PrintWizardActivity reads both views while discovery runs.
 */
public class PrinterWizard2 extends Fragment {
    private CheckBox auto;
    private TextView device_name;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_print_wizard_1, container, false);
        // Both fields are assigned on every inflation and stay null until onCreateView has run, so
        // any reader must wait until the view exists.
        auto = (CheckBox) v.findViewById(R.id.auto);
        device_name = (TextView) v.findViewById(R.id.device_name);
        return v;
    }
}
