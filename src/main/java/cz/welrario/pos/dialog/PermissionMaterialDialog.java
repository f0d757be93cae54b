/*
 * Asks the user for a set of Android runtime permissions. The constructor lists one explanatory
 * line per requested permission and wires a button that requests them all from the activity with
 * request code 100. The result comes back through handlePermissionsResult, which the activity has
 * to call with its own permission result. Only when every permission is granted is the dialog
 * dismissed and onPermissionsGranted called; otherwise onPermissionsDenied is called and the
 * non-cancelable dialog stays up for another try.
 */
package cz.welrario.pos.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import cz.welrario.pos.R;

public class PermissionMaterialDialog extends CustomDialog {

    private PermissionDialogListener listener;
    private Activity activity;
    private String[] permissionsToRequest;

    public interface PermissionDialogListener {
        void onPermissionsGranted();
        void onPermissionsDenied();
    }

    public PermissionMaterialDialog(Activity activity, String[] permissionsToRequest, PermissionDialogListener listener) {
        super(activity);
        this.activity = activity;
        this.permissionsToRequest = permissionsToRequest;
        this.listener = listener;

        // Vytvoření obsahu dialogu
        View customView = LayoutInflater.from(activity).inflate(R.layout.fragment_permission, null);

        LinearLayout permissionsListContainer = customView.findViewById(R.id.permissions_list_container);
        Button grantPermissionsButton = customView.findViewById(R.id.grant_permissions_button);

        // Dynamické přidání textů popisujících chybějící práva
        if (this.permissionsToRequest != null) {
            for (String permission : this.permissionsToRequest) {
                TextView permissionText = new TextView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the gap below each line is 8 px, whereas
                // setTextSize(14) is in sp.
                params.setMargins(0, 0, 0, 8);
                permissionText.setLayoutParams(params);
                permissionText.setTextSize(14);
                permissionText.setTextColor(activity.getResources().getColor(android.R.color.black));
                permissionText.setText(getPermissionExplanation(activity, permission));
                permissionsListContainer.addView(permissionText);
            }
        }

        grantPermissionsButton.setOnClickListener(v -> requestPermissions());

        // Nastavení obsahu do MaterialDialogu
        materialDialog.customView(customView, false);
        materialDialog.cancelable(false); // Zabráníme zavření dialogu kliknutím mimo
    }

    private String getPermissionExplanation(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return context.getString(R.string.permission_camera_explanation);
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_read_external_storage_explanation);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return context.getString(R.string.permission_write_external_storage_explanation);
            case Manifest.permission.POST_NOTIFICATIONS:
                return context.getString(R.string.permission_post_notifications_explanation);
            default:
                // Permissions without a dedicated string get the general explanation followed by a
                // space and the raw permission string.
                return context.getString(R.string.permission_explanation_general) + " " + permission;
        }
    }

    private void requestPermissions() {
        // A null or empty array sends no request; no result then arrives from this call and
        // neither listener method runs.
        if (permissionsToRequest != null && permissionsToRequest.length > 0) {
            ActivityCompat.requestPermissions(activity, permissionsToRequest, 100);
        }
    }

    public void handlePermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results with other request codes are ignored, so the activity can forward every
        // permission result here.
        if (requestCode == 100) {
            // An empty grantResults array means the request was interrupted and counts as not granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                dismiss();
                if (listener != null) listener.onPermissionsGranted();
            } else {
                if (listener != null) listener.onPermissionsDenied();
            }
        }
    }

}
