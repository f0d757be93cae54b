/*
 * A wizard slide that asks whether the sales channel is taxable and, if it is, which of four VAT
 * rates it uses. The yes/no radio group shows or hides the rate checkboxes and records the answer
 * in nontaxable. Before moving on, the wizard asks isPolicyRespected, and when that returns false
 * onUserIllegallyRequestedNextPage shows a toast asking for at least one VAT rate.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

public class CreateSalesChannel2 extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {
    /**
     * Starts false, so until no is picked the slide passes only with at least one rate checked.
     */
    private boolean nontaxable = false;
    private RadioGroup radioGroup;
    private LinearLayout isTaxable;
    private CheckBox sales_channel_tax_0, sales_channel_tax_10, sales_channel_tax_15,sales_channel_tax_21;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_create_sc_wizard_2, container, false);


        isTaxable = (LinearLayout) view.findViewById(R.id.isTaxable);
        sales_channel_tax_0 = (CheckBox) view.findViewById(R.id.sales_channel_tax_0);
        sales_channel_tax_10 = (CheckBox) view.findViewById(R.id.sales_channel_tax_10);
        sales_channel_tax_15 = (CheckBox) view.findViewById(R.id.sales_channel_tax_15);
        sales_channel_tax_21 = (CheckBox) view.findViewById(R.id.sales_channel_tax_21);

        radioGroup = (RadioGroup) view.findViewById(R.id.taxable);
        // Any other checkedId, such as the value for a cleared group, leaves visibility and
        // nontaxable unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.yes) {
                    isTaxable.setVisibility(View.VISIBLE);
                    nontaxable = false;
                }
                else if(checkedId == R.id.no){
                    isTaxable.setVisibility(View.GONE);
                    nontaxable = true;
                }
            }
        });
        return view;
    }


    @Override
    public boolean isPolicyRespected() {
        // Reads the checkboxes bound in onCreateView, so it needs the view to have been created.
        // Example: yes picked with only the 21 box checked passes, yes with no box checked fails,
        // and no passes even if boxes stay checked while hidden.
        return this.nontaxable || this.sales_channel_tax_0.isChecked() || this.sales_channel_tax_10.isChecked() || this.sales_channel_tax_15.isChecked() || this.sales_channel_tax_21.isChecked();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Musíte vybrat alespoň jednu sazbu DPH",Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
