/*
 * A printer wizard slide that shows the printer choice and holds the user on the slide while
 * either the sunmiv1 or the sgt button is checked but Bluetooth is missing or switched off. The
 * intro library consults isPolicyRespected before moving on, and when it returns false it calls
 * onUserIllegallyRequestedNextPage, which shows a toast.
 */
package cz.welrario.pos.printer_wizard;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

public class PrinterWizard1 extends Fragment implements ISlidePolicy {

    private LinearLayout layoutContainer;
    private RadioGroup radioGroup;
    RadioButton sgt = null;
    RadioButton sunmiv1 = null;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_print_wizard_0, container, false);
        layoutContainer = (LinearLayout) v.findViewById(R.id.printer_wizard1);
        radioGroup = v.findViewById(R.id.printer);
        sgt = v.findViewById(R.id.smablebt);
        sunmiv1 = v.findViewById(R.id.sunmiV1);

        return v;

    }

    @Override
    public boolean isPolicyRespected() {
        // This relies on onCreateView having already set both buttons. Bluetooth is only checked
        // for these two choices, so any other selection passes.
        if (sunmiv1.isChecked() || sgt.isChecked()) {
            // getDefaultAdapter returns null on a device with no Bluetooth, so such a device can
            // never pass with these choices.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The toast asks the user to turn on Bluetooth. It uses the application context, so it
        // does not depend on the fragment's host.
        Toast.makeText(MyApplication.getAppContext(),"Zapněte bluetooth",
                Toast.LENGTH_SHORT).show();
    }
}
