/*
 * First slide of the sales point wizard, built on AppIntro's slide interfaces. It inflates the
 * name field and, as an ISlidePolicy, lets the pager move on only when the name passes the length
 * check; otherwise it shows a toast. The background colour is fixed, because setBackgroundColor
 * ignores the value the pager passes.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

/**
 * Wizard step for the name of the new sales point. Intro reads sales_channel_name when the user
 * moves on.
 */
public class CreateSalesChannel1 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {
    /**
     * Assigned in onCreateView, and isPolicyRespected dereferences it, so the policy check relies
     * on the view existing.
     */
    private EditText sales_channel_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_1, container, false);

        sales_channel_name = (EditText) view.findViewById(R.id.sales_channel_name);
        return view;
    }

    /**
     * Example: "  Ab  " trims to "Ab", length 2, so the slide blocks; "Abc" passes.
     */
    @Override
    public boolean isPolicyRespected() {
        // Same rule as the required fields of CreateSalesChannel4: more than 2 characters after trimming.
        return sales_channel_name.getText().toString().trim().length()>2;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Zadejte název prodejního místa",Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    /**
     * Left empty, so colours passed during slide transitions are not applied to this view.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
