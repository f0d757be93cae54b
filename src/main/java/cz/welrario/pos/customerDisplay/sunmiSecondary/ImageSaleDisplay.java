/*
 * Secondary-screen presentation that shows a picture beside the current order: the order's items
 * in a list, an optional discount line and the total in the base currency. onCreate picks a
 * compact or full layout through ScreenManager, binds the views in initView and loads the picture
 * with Picasso. After that, update stores an order and redraws the order panel from it through
 * initData. Because initData writes straight into the views that initView found, update may only
 * be called after onCreate, and from the UI thread.
 */
package cz.welrario.pos.customerDisplay.sunmiSecondary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.Constant;
import cz.welrario.pos.R;
import cz.welrario.pos.customerDisplay.player.MPlayer;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.presentations.BasePresentation;
import cz.welrario.pos.presentations.PresentMenusAdapter;
import cz.welrario.pos.customerDisplay.ScreenManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSaleDisplay extends BasePresentation {

    private String path;
    private LinearLayout container;
    private ImageView imageView;
    private SurfaceView mPlayerView;

    private MPlayer player;
    private LinearLayout llyRight;
    private PresentMenusAdapter menusAdapter;
    private ListView mLv;
    private TextView mTitle;

    private TextView tvMenusLeft1;
    private TextView tvMenusLeft2;
    private TextView tvMenusRight1;
    private TextView tvMenusRight2;

    private final String TAG = "SUNMI";
    private Base base;

    /**
     * Set by update just before initData reads it; initData assumes it is not null.
     */
    private Orders order = null;

    protected SharedPreferences preferences;

    protected Context context;

    private String store_name = "";

    private List<ItemsInOrder> menus = new ArrayList<>();

    public ImageSaleDisplay(Context outerContext, Base base, Display display, String path, String store_name) {
        super(outerContext, display);
        this.path = path;
        this.base = base;
        this.store_name = store_name;
    }

    /**
     * Each call replaces the stored order and rebuilds the whole panel, so the display always
     * matches the last order passed in.
     */
    public void update(Orders order, String jsonString){
        this.order = order;
        this.initData(jsonString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must define every id that initView looks up, because the views are used
        // later without null checks.
        if (ScreenManager.getInstance().isMinScreen()){
            setContentView(R.layout.vice_image_menu_min_layout);
        }else {
            setContentView(R.layout.vice_image_menu_layout);
        }
        initView();

        Picasso.get().load(this.path).fit().into(imageView);
    }

    private void initView(){
        imageView = findViewById(R.id.mImageView);
        mPlayerView = (SurfaceView) findViewById(R.id.mPlayerView);
        container = (LinearLayout) findViewById(R.id.playerContainer);
        llyRight = findViewById(R.id.lly_right);
        mTitle = findViewById(R.id.title);
        mLv = findViewById(R.id.lv);
        tvMenusLeft1 = findViewById(R.id.tv_menus_left1);
        tvMenusRight1 = findViewById(R.id.tv_menus_right1);
        tvMenusLeft2 = findViewById(R.id.tv_menus_left2);
        tvMenusRight2 = findViewById(R.id.tv_menus_right2);
    }

    private void initData(String jsonString) {
        // A new adapter is built over order.getItems() on every update, and the base currency is
        // passed to it along with the items.
        menusAdapter = new PresentMenusAdapter(this.getContext(), R.layout.vice_item_in_order, order.getItems(), base.getBasedCurrency());
        menusAdapter.notifyDataSetChanged();
        mLv.setAdapter(menusAdapter);
        // All four summary fields are cleared first, so a discount line left from an earlier order
        // disappears when the new order has no discount.
        tvMenusLeft1.setText("");
        tvMenusRight1.setText("");
        tvMenusLeft2.setText("");
        tvMenusRight2.setText("");

        mTitle.setText(store_name);
        // The discount is printed with %s followed by a literal percent sign, so a discount of 15
        // shows as 15%; a discount of 0 or less leaves the first line blank.
        if (order.getDiscount() > 0) {
            tvMenusLeft1.setText(order.getDiscount_reason());
            tvMenusRight1.setText(String.format("%s%%", order.getDiscount()));
        }
        tvMenusLeft2.setText(getContext().getResources().getString(R.string.Total));
        // The rounded cost is used only when rounding is on and the currency code is
        // Constant.ISO_CZK. Otherwise the total is divided by the rate, e.g. total 250 at rate 25
        // shows 10.00.
        double price = (!base.iscPref_rounded_price() || base.getCurrencyMode().getCurrency_code() != Constant.ISO_CZK) ?
                (order.getCostTotal() / base.getCurrencyMode().getRate()) : order.getRoundedCost().doubleValue();
        // String.format without a locale uses the device default, so a price of 10 may appear as
        // 10.00 or as 10,00.
        final String str = String.format("%.2f", price);
        // The currency symbol is appended after the amount with one space between them, e.g. 10.00
        // followed by the symbol.
        tvMenusRight2.setText(str + " " + base.getCurrencyMode().getCurrency_symbol());
    }


    //获得json中的所有values
    private ArrayList<String> getValueListByJsonObject(JSONObject jsonObject) {
        // Collects each value as a string in the object's key iteration order, so an empty object
        // gives an empty list. If one value fails, the loop stops and the values gathered so far
        // are returned.
        ArrayList<String> values = new ArrayList<String>();
        try {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                values.add(jsonObject.getString(keys.next().toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    private void setlistView(JSONArray itemsInOrder) {
        // Does nothing until initData has created an adapter; otherwise it refreshes the list,
        // jumps to the last row and then scrolls smoothly to it, so the newest item is in view.
        if (menusAdapter != null) {
            menusAdapter.notifyDataSetChanged();
            mLv.setSelection(menusAdapter.getCount() - 1);
            mLv.smoothScrollToPosition(menusAdapter.getCount()-1);
        }
    }

    /**
     * Entries are placed by their index: 0 fills the right side of the first line, 2 the left side
     * of the first line, and 3 both the label and the value of the second line. Index 1 and
     * anything after 3 are ignored, and a malformed entry skips only that index.
     */
    private void setSMView(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject jsonObject = array.getJSONObject(i);
                switch (i) {
                    case 0:
                        tvMenusRight1.setText(jsonObject.getString("name") + ":    " + jsonObject.getString("value"));
                        break;
                    case 1:
                        break;
                    case 2:
                        tvMenusLeft1.setText(jsonObject.getString("name") + ":    " + jsonObject.getString("value"));
                        break;
                    case 3:
                        tvMenusLeft2.setText(jsonObject.getString("name") + ":    ");
                        final SpannableString spannableString = new SpannableString(jsonObject.getString("value"));
                        // Only the first character of the value is shrunk to 65% of the text size;
                        // the rest keeps the normal size.
                        spannableString.setSpan(new RelativeSizeSpan(0.65f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        tvMenusRight2.setText(spannableString);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDisplayRemoved() {
        super.onDisplayRemoved();
    }

    @Override
    public void onSelect(boolean select) {

    }
}
