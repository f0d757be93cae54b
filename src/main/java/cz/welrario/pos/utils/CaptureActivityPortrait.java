/*
 * Barcode scanner screen that inherits all its behaviour from CaptureActivity.
 */
package cz.welrario.pos.utils;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
