/*
 * Secondary-screen presentation for the payment stage. It lists the payment options that can be
 * used, can rebuild that list with one option marked, and switches its views by a state number.
 * onCreate inflates vice_payment_layout, loads the options from the database through ActiveAndroid
 * and binds them in a one-row grid. update sets the three texts and then chooses the views and
 * background for states 0 to 3, and setPayment swaps in an adapter built with a given option. Both
 * update and setPayment use views found in onCreate, so the presentation must be created before
 * either is called.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.activeandroid.query.Select;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CustomerDisplayPaymentsAdapterItems;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.presentations.BasePresentation;
import cz.welrario.pos.customerDisplay.ScreenManager;

import io.sentry.core.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class TextDisplay extends BasePresentation {

    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvAdded;
    private TextView tvSafeTree;
    private ImageView imageView;

    /**
     * Holds the last state passed to update; only values 0 to 3 change the screen beyond the
     * common reset.
     */
    public int state;

    private LinearLayout root;
    /**
     * Filled once in onCreate, and setPayment reuses this same list for every new adapter.
     */
    protected ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    private CustomerDisplayPaymentsAdapterItems gridviewAdapterItems;

    private RecyclerView paymentSelect;
    protected ImageView animationDone;
    protected SharedPreferences preferences;
    AnimatedVectorDrawableCompat avd;
    AnimatedVectorDrawable avd2;

    /**
     * Static, so this field is shared by all TextDisplay instances and replaced each time one is
     * created.
     */
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    public TextDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ScreenManager.getInstance().isMinScreen()){
            setContentView(R.layout.vice_payment_layout);
        }else {
            setContentView(R.layout.vice_payment_layout);
        }
        // The default shared preferences of the presentation's own context.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        root = (LinearLayout)findViewById(R.id.root);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSubTitle = (TextView) findViewById(R.id.tv_subtitle);

        tvAdded = (TextView) findViewById(R.id.tv_Added);
        tvSafeTree = (TextView) findViewById(R.id.tv_safetree);
        imageView = (ImageView)findViewById(R.id.imageView);
        paymentSelect = (RecyclerView)findViewById(R.id.payment_select);

        animationDone = (ImageView)findViewById(R.id.avdDone);
        // Only rows where used is true and internal is 0 are listed, in the order the query
        // returns them.
        List<PaymentOptions> p =  new Select().from(PaymentOptions.class).where("used AND internal = 0"
        ).execute();
        ArrayList<String> paymentName = new ArrayList<>();
        for (PaymentOptions x : p) {
            paymentName.add(x.getName());
            paymentOptionses.add(x);
        }

        new GridAutofitLayoutManager(getContext(), 80);
        mLayoutManager = new LinearLayoutManager(getContext());
        // One grid column per option, so all options sit in a single row. With no options the span
        // count stays at 1, since GridLayoutManager rejects 0.
        paymentSelect.setLayoutManager(new GridLayoutManager(getContext(), Math.max(1, paymentOptionses.size())));
        // Drags start on a long press only, never on move, with material_shadow_z3 as the dragged
        // item's shadow; that drawable must be a nine-patch, or the cast throws.
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);

        // No option is marked at first, so null is passed as the selection.
        gridviewAdapterItems = new CustomerDisplayPaymentsAdapterItems(paymentOptionses,
                getContext(), R.layout.vice_payment_grid, null);
        paymentSelect.setAdapter(gridviewAdapterItems);

    }

    /**
     * The marked option reaches the adapter only through its constructor, so a new adapter over
     * the same options is built and installed rather than the old one being notified.
     */
    public void setPayment(PaymentOptions paymentOptions) {
        gridviewAdapterItems = new CustomerDisplayPaymentsAdapterItems(paymentOptionses,
                getContext(), R.layout.vice_payment_grid, paymentOptions);
        paymentSelect.swapAdapter(gridviewAdapterItems, false);
        paymentSelect.setAdapter(gridviewAdapterItems);
    }

    /**
     * Every call first resets the screen to a common base: tvAdded shown, tvSafeTree, the grid and
     * the icon hidden, and the gradient background restored. Each state then turns on only its own
     * views. A state outside 0 to 3 keeps that base with the new texts.
     */
    public void update(int state, String title, String subTitle, String added){
        this.state = state;
        tvTitle.setText(title);
        tvSubTitle.setText(subTitle);
        tvAdded.setText(added);

        tvAdded.setVisibility(View.VISIBLE);
        tvSafeTree.setVisibility(View.GONE);
        paymentSelect.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        root.setBackground(getContext().getDrawable(R.drawable.background_gradient));

        // States 0 and 1 look the same: both only bring back the payment grid.
        if (state == 0) {
            paymentSelect.setVisibility(View.VISIBLE);
        }else if (state == 1){
            paymentSelect.setVisibility(View.VISIBLE);
        }else if (state == 2){
            // In state 2 the added text moves from tvAdded into tvSafeTree, which is shown in its
            // place.
            tvAdded.setVisibility(View.GONE);
            tvSafeTree.setVisibility(View.VISIBLE);
            tvSafeTree.setText(added);
            try{
                // The background comes from a file under the app's data directory. If the file is
                // missing or too large to decode, the error is sent to Sentry and the gradient set
                // during the reset stays.
                File file = new File("/data/data/cz.welrario.pos"  + "/app_receipt", "cudi_payment_receive");
                Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file));
                Drawable drawable = new BitmapDrawable(getResources(), bm);
                root.setBackground(drawable);
            }catch (FileNotFoundException e){
                Sentry.captureException(e);
            }catch (OutOfMemoryError error){
                Sentry.captureException(error);
            }
            // The check icon is drawn white at 128dp as the image view's background, on top of the
            // file background.
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackground(new IconicsDrawable(getContext()).icon(FontAwesome.Icon.faw_check)
                    .color(Color.WHITE)
                    .sizeDp(128));
        }else if (state == 3){
            try{
                // Same handling as state 2 but with a different background file, and a smile icon
                // instead of the check.
                File file = new File("/data/data/cz.welrario.pos"  + "/app_receipt", "cudi_thanks_you");
                Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file));
                Drawable drawable = new BitmapDrawable(getResources(), bm);
                root.setBackground(drawable);
            }catch (FileNotFoundException e){
                Sentry.captureException(e);
            }catch (OutOfMemoryError error){
                Sentry.captureException(error);
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackground(new IconicsDrawable(getContext()).icon(FontAwesome.Icon.faw_smile_o)
                    .color(Color.WHITE)
                    .sizeDp(128));
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onSelect(boolean select) {

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
