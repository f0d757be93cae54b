/*
 * Inflates the layout for the fourth wizard slide and nothing else, so any progress display or
 * button handling has to live in the layout or in whatever hosts this fragment.
 */
package cz.welrario.pos.eet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.welrario.pos.R;

/**
 * Fourth slide of the EET wizard, shown while EetUpload sends the settings and the certificate;
 * a refused upload takes the wizard back to the first slide.
 */
public class EETWizard4 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the returned view to container itself;
        // passing true as well would add the same view twice.
        return inflater.inflate(R.layout.eet_upload_step_4, container, false);
    }
}
