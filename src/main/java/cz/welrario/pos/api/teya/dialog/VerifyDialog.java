/*
 * Builds and shows a non-cancelable verification dialog from a DeviceVerificationResponse. It
 * decodes the response's base64 QR image into the image view and shows the verification URL as
 * text for manual entry. The positive button asks TeyaPay to check the token for the response's
 * device code and leaves the dialog open. The neutral button closes the dialog. The constructor
 * runs init, so the dialog is fully built before show is called.
 */
package cz.welrario.pos.api.teya.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.dialog.CustomDialog;
import cz.welrario.pos.payment.TeyaPay;

/**
 * Dialog pro kompletní verifikaci TEYA terminálu
 */
public class VerifyDialog extends CustomDialog {

    /**
     * Supplies the QR image, the verification URL and the device code that the Verify button sends
     * on.
     */
    DeviceVerificationResponse response;
    TeyaPay teyaPay;

    private ImageView imageViewQrCode;
    private TextView textViewInstructions;
    private TextView textViewAlternative;
    private TextView textViewUrl;

    private String verificationUrlComplete;
    private String qrCodeBase64;

    /**
     * Both fields are assigned before init runs, because init reads response straight away.
     */
    public VerifyDialog(Context context, TeyaPay teyaPay, DeviceVerificationResponse response) {
        super(context);
        this.response = response;
        this.teyaPay = teyaPay;
        init();
    }

    protected void init() {
        // The second argument asks MaterialDialogs to wrap the custom layout in a scroll view.
        materialDialog.customView(R.layout.dialog_teya_verify, true);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        materialDialog.positiveText(context.getResources().getString(R.string.Verify));
        materialDialog.title("Verifikace terminálu");
        // With autoDismiss off the buttons no longer close the dialog, so Back must dismiss it
        // explicitly and Verify keeps it open while the status is checked; cancelable(false) also
        // ignores the back key and outside touches.
        materialDialog.autoDismiss(false);
        materialDialog.cancelable(false);

        // The custom view only exists after build, so every findViewById below must come after
        // this line.
        dialog = materialDialog.build();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();

        // Inicializace UI
        imageViewQrCode = view.findViewById(R.id.imageViewQrCode);
        textViewInstructions = view.findViewById(R.id.textViewInstructions);
        textViewAlternative = view.findViewById(R.id.textViewAlternative);
        textViewUrl = view.findViewById(R.id.textViewUrl);

        // Získat URL pro verifikaci
        verificationUrlComplete = response.getVerificationUrlComplete();

        // Získat QR kód v Base64
        qrCodeBase64 = response.getQrCode();

        // With a null or empty QR string the image view keeps its layout default, and only the URL
        // text is offered.
        if (qrCodeBase64 != null && !qrCodeBase64.isEmpty()) {
            // Dekódovat a zobrazit QR kód
            Bitmap qrBitmap = decodeBase64ToBitmap(qrCodeBase64);
            // decodeBase64ToBitmap can return null, in which case no QR image is shown.
            imageViewQrCode.setImageBitmap(qrBitmap);
        }

        // Zobrazit URL pro manuální zadání
        textViewUrl.setText(response.getVerificationUrlComplete());

        // Tlačítko zpět
        materialDialog.onNeutral((dialog, which) -> {
            // This explicit dismiss is required because autoDismiss is disabled above.
            dialog.dismiss();
        });

        // Tlačítko ověřit (znovu zkontrolovat status)
        materialDialog.onPositive((dialog, which) -> {
            // Each press calls checkToken again with the same device code, while the dialog stays
            // on screen.
            teyaPay.checkToken(response.getDeviceCode());
        });
    }

    /**
     * Shows the dialog built in init, with its QR code and URL.
     */
    @Override
    public MaterialDialog show() {
        // The dialog is non-null here, because the constructor always builds it in init.
        dialog.show();
        return dialog;
    }

    /**
     * Dekóduje Base64 string na Bitmap
     */
    private Bitmap decodeBase64ToBitmap(String base64String) {
        try {
            // Odstranit prefix "data:image/png;base64," pokud existuje
            String base64Image = base64String;
            // For example, "data:image/png;base64,iVBOR..." keeps only "iVBOR...", the part after
            // the first comma.
            if (base64String.contains(",")) {
                base64Image = base64String.split(",")[1];
            }

            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        } catch (Exception e) {
            // Every failure ends in null rather than an exception, so init carries on without a QR
            // image.
            e.printStackTrace();
            return null;
        }
    }
}
