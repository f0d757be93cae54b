/*
 * Inflates the layout for the closing wizard slide and adds no listeners, so the Done action must
 * be wired by the hosting screen or by the layout.
 */
package cz.welrario.pos.eet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

/**
 * Last slide of the EET wizard: the settings are uploaded, and Done goes to the sync.
 */
public class EETWizard5 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eet_upload_step_5, container, false);
    }
}
