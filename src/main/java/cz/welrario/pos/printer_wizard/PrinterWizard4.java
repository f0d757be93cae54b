/*
 * Inflates the last slide's layout and keeps a reference to its printer-name field; no listeners
 * or values are set here.
 */
package cz.welrario.pos.printer_wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

/**
 * Last wizard slide: the name of the printer, which PrintWizardActivity reads on Done.
 */
public class PrinterWizard4 extends Fragment {
    private TextView printer_name;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_print_wizard_3, container, false);
        // Reassigned on each inflation and null until onCreateView has run, so the name can be
        // read only once the view exists.
        printer_name = (TextView) v.findViewById(R.id.printer_name);
        return v;
    }
}
