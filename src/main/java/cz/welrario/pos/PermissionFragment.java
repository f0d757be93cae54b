/*
 * Checks a set of runtime permissions and tells the host activity once all of them are granted.
 * newInstance stores the permission names in the fragment arguments, and onViewCreated reads them
 * back, wires the grant button and notifies the host at once if nothing is missing. Pressing the
 * button requests the permissions. The result either notifies the host or opens a modal dialog
 * that asks again or closes the activity. The host is notified only when it implements
 * PermissionResultListener.
 */
package cz.welrario.pos;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class PermissionFragment extends Fragment {
    private static final String TAG = "PermissionFragment";
    /**
     * onRequestPermissionsResult handles only results that carry this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final String ARG_REQUIRED_PERMISSIONS = "required_permissions";

    private String[] permissions;

    /**
     * Keeps the array in the fragment arguments, which the framework restores when it recreates
     * the fragment, so the list survives recreation.
     */
    public static PermissionFragment newInstance(String[] permissionsToCheck) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_REQUIRED_PERMISSIONS, permissionsToCheck);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments this gives an empty array; with arguments that lack the key it gives
        // null. hasAllPermissions treats both as all granted.
        permissions = getArguments() != null
                ? getArguments().getStringArray(ARG_REQUIRED_PERMISSIONS)
                : new String[0];

        Button grantButton = view.findViewById(R.id.grant_permissions_button);
        grantButton.setOnClickListener(v -> requestPermissionsSafely());

        // When everything is already granted, the host is told at once without any request being
        // shown.
        if (hasAllPermissions()) {
            notifyPermissionsGranted();
        }
    }

    private boolean hasAllPermissions() {
        // An empty array also returns true, because the loop below never runs.
        if (permissions == null) return true;

        for (String permission : permissions) {
            // Returns false at the first permission that is not granted.
            if (ContextCompat.checkSelfPermission(requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissionsSafely() {
        // A null or empty list sends no request, so the button then does nothing.
        if (permissions != null && permissions.length > 0) {
            Log.d(TAG, "Requesting permissions: " + Arrays.toString(permissions));
            // The fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The permissions parameter shadows the field; only grantResults is examined.
        if (requestCode != PERMISSION_REQUEST_CODE) return;

        // An empty grantResults means the request was interrupted and counts as not granted.
        boolean allGranted = grantResults.length > 0;
        // A single denied result makes the whole request count as failed.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            notifyPermissionsGranted();
        } else {
            // Any denial, or an empty result, leads to the dialog instead of the callback.
            showRationaleDialog();
        }
    }

    private void showRationaleDialog() {
        // The dialog cannot be cancelled, so the user must choose: the positive button requests
        // again, and the negative button finishes the host activity.
        new AlertDialog.Builder(requireContext())
                .setTitle("Potřebujeme oprávnění")
                .setMessage("Bez těchto oprávnění aplikace nebude fungovat správně. Povolíte je, prosím?")
                .setPositiveButton("Povolit", (dialog, which) -> requestPermissionsSafely())
                .setNegativeButton("Ukončit", (dialog, which) -> requireActivity().finish())
                .setCancelable(false)
                .show();
    }

    private void notifyPermissionsGranted() {
        // A host that does not implement the listener, or a null activity when the fragment is
        // detached, fails this check and gets no call.
        if (getActivity() instanceof PermissionResultListener) {
            ((PermissionResultListener) getActivity()).onAllPermissionsGranted();
        }
    }

    /**
     * Can be called once from onViewCreated and again after a later grant.
     */
    public interface PermissionResultListener {
        void onAllPermissionsGranted();
    }
}
