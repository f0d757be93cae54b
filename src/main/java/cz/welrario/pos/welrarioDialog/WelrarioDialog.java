/*
 * Shows a cancelable Material dialog with an image and a message, whose colour and icon are picked
 * from an integer type.
 */
package cz.welrario.pos.welrarioDialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;

public class WelrarioDialog {

    private Context mContext;
    private String msg;
    /**
     * Only 3 and 4 change the look; any other value keeps the default cloud-off icon.
     */
    private int type;

    public WelrarioDialog(Context mContext, String msg, int type) {
        this.mContext = mContext;
        this.msg = msg;
        this.type = type;
    }

    public void show() {
        // Built from the dialog_image_text layout with a single neutral Back button; tapping
        // outside or pressing back also dismisses it.
        MaterialDialog alert = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_image_text, false)
                .neutralText(mContext.getResources().getString(R.string.Back))
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .build();

        View dialogView = alert.getCustomView();

        LinearLayout background = dialogView.findViewById(R.id.background);

        TextView img_txt = dialogView.findViewById(R.id.image_text_txt);
        img_txt.setText(msg);

        ImageView img = dialogView.findViewById(R.id.image_text_img);
        // The cloud-off icon is set first as the default and is replaced only by the two cases
        // below.
        img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_cloud_off_white_128dp));

        // Type 3 gives a yellow background and type 4 an indigo one, both with the info icon;
        // other types leave the layout's own background.
        switch (type) {
            case 3:
                background.setBackgroundColor(ContextCompat.getColor(mContext, R.color.md_yellow_700));
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_info_outline_white_128dp));
                break;
            case 4:
                background.setBackgroundColor(ContextCompat.getColor(mContext, R.color.md_indigo_500));
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_info_outline_white_128dp));
                break;
        }

        alert.show();
    }
}
