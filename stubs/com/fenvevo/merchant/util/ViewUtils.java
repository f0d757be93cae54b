// Stand-in for the vendor's com.fenvevo.merchant.util.ViewUtils, written from this project's
// callers (KeyboardHelper); the card-reader merchant app it belongs to is not in the commit.
package com.fenvevo.merchant.util;

import android.content.Context;
import android.util.TypedValue;

public class ViewUtils {

    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
