/*
 * Wraps Picasso's shared instance so callers can put a remote image into an ImageView at a bounded
 * size; the constructor does nothing, and all the work happens per call in DisplayImage.
 */
package cz.welrario.pos;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images from URLs into image views in the background, with Picasso's memory and disk
 * cache. A view reused for another row gets the newest request only.
 */
public class ImageLoader {

    /**
     * Picasso's shared instance does the work, so the context is not kept.
     */
    public ImageLoader(Context context) {
    }

    /**
     * Shows the image at url in imageView, scaled down to fit width x height pixels. A missing url
     * clears the view.
     */
    public void DisplayImage(String url, ImageView imageView, int width, int height) {
        // Cancelling first keeps an earlier request for this view, still running, from filling the
        // view after it was cleared.
        if (url == null || url.isEmpty()) {
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        // centerInside keeps the aspect ratio within width x height, and onlyScaleDown never
        // enlarges, so a 200x100 image asked into 400x400 stays 200x100.
        Picasso.get().load(url).resize(width, height).centerInside().onlyScaleDown().into(imageView);
    }
}
