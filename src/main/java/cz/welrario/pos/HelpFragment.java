/*
 * Shows the help layout and, when its manual entry is tapped, asks the system to open a fixed
 * manual document through an ACTION_VIEW intent, so whichever installed app handles that link does
 * the viewing.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Help screen opened from DiagFragment: a link to the user manual, which opens in the device's
 * PDF viewer as on the login screen.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        rootView.findViewById(R.id.help_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a fresh intent; the fragment keeps no state between taps, and
                // coming back from the viewer shows this screen again.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.posapp.example/img/manual.pdf")));
            }
        });

        return rootView;
    }
}
