/*
 * Base for customer-display screens that keeps the public isShow flag in step with show and
 * dismiss; subclasses implement onSelect, and clicks do nothing unless a subclass overrides
 * onClick.
 */
package cz.welrario.pos.presentations;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.View;

/**
 * A screen of the customer display; isShow tells whether it is on the display now.
 */
public abstract class BasePresentation extends Presentation implements View.OnClickListener {
    public boolean isShow = false;

    public BasePresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    public abstract void onSelect(boolean select);

    @Override
    public void show() {
        super.show();
        // Set only after super.show returns, so a show that throws leaves the flag false.
        isShow = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShow = false;
    }

    @Override
    public void onClick(View v) {
    }
}
