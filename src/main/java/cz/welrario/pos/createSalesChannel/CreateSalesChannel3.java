/*
 * Payment method slide of the sales point wizard. It gathers six checkboxes from the layout into
 * one array, and the ISlidePolicy check lets the pager move on only if at least one is ticked;
 * otherwise it shows a toast. The array follows the layout ids, with cash first. The background
 * colour is fixed and colours from the pager are ignored.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

/**
 * Wizard step for the payment methods. Intro reads the checkboxes when the user moves on; the user
 * cannot move on until at least one is checked.
 */
public class CreateSalesChannel3 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {
    /**
     * Each of the six ids must exist in the layout, because isPolicyRespected calls isChecked on
     * every element without a null check.
     */
    private CheckBox[] payments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_3, container, false);

        payments = new CheckBox[]{view.findViewById(R.id.payment_cash), view.findViewById(R.id.payment_mpos), view.findViewById(R.id.payment_sumup),
                view.findViewById(R.id.payment_othercct), view.findViewById(R.id.payment_loyalty_card), view.findViewById(R.id.payment_damejidlo)};
        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Stops at the first ticked box. If only the third is ticked, the result is true after
        // three checks; if none is ticked, the result is false after all six.
        for (CheckBox payment : payments) {
            if (payment.isChecked()) return true;
        }
        return false;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Musíte vybrat alespoň jednu platební metodu",Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    /**
     * Left empty, so colours from the pager are not applied.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
