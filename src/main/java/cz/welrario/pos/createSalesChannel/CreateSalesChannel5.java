/*
 * Closing slide of the sales point wizard, which only inflates a static layout and reports a fixed
 * background colour. It does not implement ISlidePolicy, so the pager never stops on it, and
 * setBackgroundColor ignores the colour it is given.
 */
package cz.welrario.pos.createSalesChannel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import cz.welrario.pos.R;

/**
 * Last wizard step: nothing to fill in; Done (Intro's onDonePressed) creates the sales point.
 */
public class CreateSalesChannel5 extends Fragment implements ISlideBackgroundColorHolder {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_create_sc_wizard_5, container, false);
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

    }
}
