/*
 * Inflates a layout into this RelativeLayout, puts an animated indeterminate progress drawable
 * into its image view and starts the animation when the view is constructed.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.merchant.R;

public class IndeterminateCircularProgress extends RelativeLayout {

    public IndeterminateCircularProgress(Context context) {
        this(context, null);
    }

    public IndeterminateCircularProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndeterminateCircularProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this with attachToRoot true adds the inflated views as children of this layout,
        // which the findViewById call below relies on.
        inflater.inflate(R.layout.indeterminate_circular_progress, this, true);

        // The drawable gets the same attrs as the view, so XML attributes set on this view
        // configure it.
        IndeterminateProgressDrawable drawable = IndeterminateProgressDrawable.newInstance(context, attrs);
        final ImageView imageView = (ImageView) findViewById(R.id.indeterminate_progress);
        imageView.setImageDrawable(drawable);

        // Skipped in the layout editor, so the animation runs only in a live app.
        if (!isInEditMode())
            drawable.start();
    }
}
