/*
 * Secondary-screen presentation that shows one image in the present_getupdates layout, loaded with
 * Picasso from the path given to the constructor. The path is only read in onCreate, so it must be
 * set before the presentation is created, and changing it afterwards would not reload the image.
 * onSelect does nothing.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.R;
import cz.welrario.pos.presentations.BasePresentation;

public class HelloDisplay extends BasePresentation {

    private LinearLayout root;
    private LinearLayout llPresentChoosePayMode;
    private ProgressBar presentProgress;
    private LinearLayout llPresentPayFail;
    private TextView presentFailOne;
    private TextView presentFailTwo;
    private TextView presentFailThree;
    private TextView tvPaySuccess;
    private TextView paymodeOne;
    private TextView paymodeTwo;
    private TextView paymodeThree;
    private LinearLayout llPresentInfo;
    private TextView tv;
    public int state;

    private String path;
    private TextView tvTitle;
    private ImageView ivLogo;

    public HelloDisplay(Context outerContext, Display display, String path) {
        super(outerContext, display);
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.present_getupdates);
        ivLogo = findViewById(R.id.iv_logo);

        // fit() scales the image to the ImageView's measured size, so Picasso waits until the view
        // has been laid out before it loads.
        Picasso.get().load(this.path).fit().into(ivLogo);
    }

    @Override
    public void onSelect(boolean select) {
    }
}
