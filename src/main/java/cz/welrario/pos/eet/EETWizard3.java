/*
 * Wizard slide that asks for a certificate file and its password. The button opens the system
 * content picker for any type. The chosen content is streamed into a fixed private file, replacing
 * any earlier one, and the button label then shows whether that file exists. Leaving the slide
 * depends only on the file being there and the password being non-blank, so a certificate copied
 * on an earlier visit still counts.
 */
package cz.welrario.pos.eet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlidePolicy;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Third slide of the EET wizard: the certificate and its password. The chosen file is copied to
 * cert.p12 in the app-private "eet" directory, where EetUpload reads it for the upload and Base
 * for offline signing. The user continues once a certificate is there and a password is given.
 */
public class EETWizard3 extends Fragment implements ISlidePolicy {

    /**
     * Read only by isPolicyRespected; this slide does not store the password itself.
     */
    private TextView eet_password;
    private Button eet_certificate;
    /**
     * Used by both the picker callback and isPolicyRespected, so both rely on onCreateView having
     * already set it.
     */
    private File certFile;

    /**
     * Registered as a field initialiser because the activity result API needs registration before
     * the fragment is created. A cancelled pick delivers null and leaves any existing file
     * untouched.
     */
    private final ActivityResultLauncher<String> pickCertificate = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                try {
                    InputStream in = getActivity().getContentResolver().openInputStream(uri);
                    // FileOutputStream truncates, so a new pick overwrites the previous
                    // certificate instead of appending to it.
                    OutputStream out = new FileOutputStream(certFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Each read takes up to 8192 bytes and the loop ends when read returns -1, so
                    // a 20000-byte file needs at least three reads.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    in.close();
                    out.close();
                } catch (IOException | SecurityException e) {
                    // Deleting on failure means a partly written file never counts as a chosen
                    // certificate, so the slide stays blocked.
                    certFile.delete();
                    Toast.makeText(MyApplication.getAppContext(), "Certifikát nelze načíst", Toast.LENGTH_SHORT).show();
                }
                // Runs after both success and failure, so the label always matches whether the
                // file exists.
                showCertificate();
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eet_upload_step_3, container, false);
        // getDir creates the directory when it is missing, so the path is valid before the first
        // pick.
        certFile = new File(getActivity().getDir("eet", Context.MODE_PRIVATE) + "/cert.p12");

        eet_password = (TextView) view.findViewById(R.id.eet_password);
        eet_certificate = (Button) view.findViewById(R.id.eet_certificate);
        eet_certificate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCertificate.launch("*/*");
            }
        });
        showCertificate();

        return view;
    }

    private void showCertificate() {
        eet_certificate.setText(certFile.exists() ? "Certifikát vybrán (změnit)" : "Vybrat certifikát (.p12)");
    }

    @Override
    public boolean isPolicyRespected() {
        // Example: with the file present, a password of "  " trims to empty and blocks, while any
        // non-space character passes.
        return certFile.exists() && eet_password.getText().toString().trim().length() > 0;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(MyApplication.getAppContext(), "Vyberte certifikát a zadejte heslo", Toast.LENGTH_SHORT).show();
    }
}
