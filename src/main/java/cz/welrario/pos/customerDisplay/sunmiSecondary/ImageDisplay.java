/*
 * Secondary-screen presentation that shows one image in the vice_image_layout layout, loaded with
 * Picasso into mImageView when the presentation is created. The constructor keeps the path and the
 * outer context. onCreate also looks up a SurfaceView and a container frame from the same layout,
 * but only the image view is filled here. onDisplayRemoved defers to the base class, and onSelect
 * does nothing.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.R;
import cz.welrario.pos.presentations.BasePresentation;

public class ImageDisplay extends BasePresentation {

    private String path;
    public static int positon = 0;
    private FrameLayout container;
    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private Handler myHandle = new Handler(Looper.getMainLooper());
    private final String TAG = "SUNMI";
    private Context context;
    private SurfaceView mPlayerView;


    public ImageDisplay(Context outerContext, Display display, String path) {
        super(outerContext, display);
        this.path = path;
        this.context = outerContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vice_image_layout);
        mPlayerView = (SurfaceView) findViewById(R.id.mPlayerView);
        container = findViewById(R.id.playerContainer);
        imageView = findViewById(R.id.mImageView);
        Picasso.get().load(this.path).fit().into(imageView);
    }

    @Override
    public void onDisplayRemoved() {
        super.onDisplayRemoved();
    }

    @Override
    public void onSelect(boolean select) {

    }
}
