/*
 * Shows a grid of product buttons in a RecyclerView and narrows it with a text search. The
 * constructor stores the caller's list as both mProviderOrig, which filtering searches, and
 * mProvider, which is displayed. swap replaces both fields, while publishResults replaces only
 * mProvider with the filtered list. onBindViewHolder reads mProvider by position and tints each
 * tile from the button's color. It then shows either an image or, for plain items, a price and
 * SKU, and forwards taps and long taps to the listener given to setOnItemClickListner. That
 * listener must be set before any tile is tapped, because the click handlers call it without a
 * null check.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.object.ButtonsKeeper;

import io.sentry.core.Sentry;

import java.util.ArrayList;
import java.util.Locale;

public class GridViewAdapterItems extends RecyclerView.Adapter<GridViewAdapterItems.ViewHolder>
        implements Filterable {
    private static final String TAG = "GridViewAdapterItems";

    /**
     * Layout inflated for each tile; the constructor overwrites it with its type argument, and
     * only R.layout.button_keeper_phone turns on the width-based and image-tile adjustments in
     * onBindViewHolder.
     */
    int layout = R.layout.button_keeper_phone;

    public ImageLoader imageLoader;
    PhoneItemsListInterface onItemClickListner;

    /**
     * List currently shown, read by getItemCount, getItemId and onBindViewHolder; after a filter
     * runs it is a new list, separate from mProviderOrig.
     */
    private ArrayList<ButtonsKeeper> mProvider = new ArrayList<>();
    /**
     * Full list that performFiltering searches; filtering itself never modifies it.
     */
    private ArrayList<ButtonsKeeper> mProviderOrig = new ArrayList<>();
    private Context mContext;
    private Base base;
    /**
     * Tile width from the caller; for the phone layout onBindViewHolder matches it only against
     * 126, 157 and 210, and any other value leaves line limits as the layout defines them.
     */
    protected int width;

    public GridViewAdapterItems(ArrayList<ButtonsKeeper> objects, Context c, int type, Base base, int width) {
        mContext = c;
        imageLoader = new ImageLoader(mContext.getApplicationContext());
        // Both fields point at the same list object the caller passed in, not a copy, until a
        // filter or swap changes one of them.
        this.mProviderOrig = objects;
        this.mProvider = objects;
        this.base = base;
        this.width = width;
        this.layout = type;

        // Stable ids come from getItemId, so ButtonsKeeper ids need to be unique within the shown
        // list for RecyclerView to keep tiles apart.
        setHasStableIds(true);

    }

    /**
     * The two clear calls empty whatever lists were held until now, which may be the caller's own
     * list from the constructor or an earlier swap. Both fields then point at the new list, so any
     * active filter result is dropped.
     */
    public void swap(ArrayList<ButtonsKeeper> list) {
        mProvider.clear();
        mProviderOrig.clear();
        mProvider = list;
        mProviderOrig = list;
        notifyDataSetChanged();
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getCount() {
        return mProvider.size();
    }

    @Override
    public long getItemId(int i) {
        return mProvider.get(i).getId();
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Case-insensitive substring search on the name or the getAscii() text, e.g. constraint "COLA"
     * matches the name "Coca-Cola" because both sides are lower-cased first.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            ArrayList<ButtonsKeeper> tempList = new ArrayList<>();
            //constraint is the result from text you want to filter against.
            if (constraint != null && mProviderOrig != null) {
                // performFiltering runs on a background thread under android.widget.Filter, so
                // this loop reads mProviderOrig off the UI thread.
                int length = mProviderOrig.size();
                int i = 0;
                while (i < length) {
                    ButtonsKeeper item = mProviderOrig.get(i);
                    try {
                        // Entries whose getItem() is null never appear in a filter result.
                        if (item.getItem() != null) {
                            // If getName() is null, or the name does not match and getAscii() is
                            // null, the exception is swallowed by the empty catch and only that
                            // entry is skipped.
                            if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                tempList.add(item);
                            }
                        }
                    } catch (Exception e) {
                    }
                    i++;
                }
                //publish result can only take FilterResults objects
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // An empty match list is not null, so a search with no hits shows an empty grid rather
            // than every tile.
            mProvider = results.values != null ? (ArrayList<ButtonsKeeper>) results.values : mProviderOrig;
            notifyDataSetChanged();
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Return a new holder instance
        return new ViewHolder(view);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Get the data model based on position
        final ButtonsKeeper item = mProvider.get(position);

        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured when the tile is bound and indexes mProvider, so it refers
                // to the filtered list while a filter is active.
                onItemClickListner.OnItemClicked(false, position);
            }
        });

        holder.wrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses are reported only for entries that have an item. Returning false
                // leaves the long press unconsumed, so the tap listener above also fires when the
                // finger lifts.
                if (item.getItem() != null) {
                    onItemClickListner.OnItemClicked(true, position);
                }
                return false;
            }
        });

        // Both labels are made visible first because a recycled holder may still have them hidden
        // from an earlier bind.
        holder.priceItem.setVisibility(View.VISIBLE);
        holder.itemidItem.setVisibility(View.VISIBLE);

        if (layout != R.layout.button_keeper_phone){
            // For non-phone layouts, the holder's layout field is pointed at the container view;
            // nothing else in this adapter reads that field.
            holder.layout = holder.mContainer;
        } else {
            // Widths 126 and 157 hide the SKU and allow 2 or 4 name lines; width 210 allows 4
            // lines and keeps the SKU.
            switch (width) {
                case 126:
                    holder.itemidItem.setVisibility(View.GONE);
                    holder.txtItem.setMaxLines(2);
                    break;
                case 157:
                    holder.itemidItem.setVisibility(View.GONE);
                    holder.txtItem.setMaxLines(4);
                    break;
                case 210:
                    holder.txtItem.setMaxLines(4);
                    break;
            }
        }

        if (item.isimage()) {

            try {
                // SRC mode makes the button color fully replace the background drawable. A null
                // color makes parseColor throw NullPointerException, which the catch handles with
                // a white tile and dark text, reported to Sentry.
                holder.wrapper.getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            } catch (NullPointerException e) {
                //nastavim bielu farbu
                Sentry.captureException(e);
                holder.wrapper.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                holder.txtItem.setTextColor(Color.parseColor("#333333"));
            }

            imageLoader.DisplayImage(item.getImage(), holder.imgItem, 300, 180);
            holder.imgItem.setVisibility(View.VISIBLE);
            // Phone image tiles show only the name on one line at 16dp, and the image is also
            // loaded with Picasso.
            if (layout == R.layout.button_keeper_phone){
                holder.priceItem.setVisibility(View.GONE);
                holder.itemidItem.setVisibility(View.GONE);
                holder.txtItem.setMaxLines(1);
                holder.txtItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);

                // Any value other than 1 scales and centre-crops the image to fill the view; 1
                // loads it without fitting.
                if (base.getImageScreenTypePosLayout() != 1) {
                    Picasso.get().load(item.getImage()).fit().centerCrop().into(holder.imgItem);
                } else {
                    Picasso.get().load(item.getImage()).into(holder.imgItem);
                }
            } else {
                imageLoader.DisplayImage(item.getImage(), holder.imgItem, 300, 180);
            }
        } else {
            try {
                holder.wrapper.getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
                holder.imgItem.setVisibility(View.GONE);
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            } catch (NullPointerException e) {
                //nastavim bielu farbu
                Sentry.captureException(e);
                holder.wrapper.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                holder.imgItem.setVisibility(View.GONE);
                holder.txtItem.setTextColor(Color.parseColor("#333333"));
            }
        }
        holder.txtItem.setText(item.getName());
        // Price and SKU appear only when the wrapped object's class is exactly Items (a subclass
        // fails this check) and the tile has no image.
        if (item.getItem() != null && item.getItem().getClass() == Items.class && !item.isimage()){
            Items item1 = (Items) item.getItem();
            if (item1 != null && item1.getPrice() != null) {
                // Locale.GERMAN gives a decimal comma, e.g. a price of 12.5 is shown as "12,50".
                holder.priceItem.setText(String.format(Locale.GERMAN, "%.2f", item1.getPrice()));
            } else {
                holder.priceItem.setVisibility(View.GONE);
            }
            if (item1 != null && item1.getSku() != null) {
                // SKUs longer than six characters are cut to six, e.g. "ABCDEFGH" shows as
                // "ABCDEF".
                if (item1.getSku().length() > 6) {
                    holder.itemidItem.setText(item1.getSku().substring(0, 6));
                } else {
                    holder.itemidItem.setText(item1.getSku());
                }
            } else {
                holder.itemidItem.setVisibility(View.GONE);
            }
        } else {
            holder.priceItem.setVisibility(View.GONE);
            holder.itemidItem.setVisibility(View.GONE);
        }
    }

    private interface Draggable extends DraggableItemConstants {

    }
    @Override
    public int getItemCount() {
        return mProvider.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public ImageView imgItem;
        public TextView txtItem;
        public TextView priceItem;
        public TextView itemidItem;
        /**
         * Found via R.id.textWrapper, then replaced by mContainer in onBindViewHolder for
         * non-phone layouts.
         */
        public FrameLayout layout;
        public FrameLayout mContainer;
        /**
         * Row root that receives the click handlers and whose background is tinted.
         */
        public LinearLayout wrapper;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            imgItem = (ImageView) itemView.findViewById(R.id.imageView);
            txtItem = (TextView) itemView.findViewById(R.id.category_name);
            layout = (FrameLayout) itemView.findViewById(R.id.textWrapper);
            priceItem = (TextView) itemView.findViewById(R.id.product_card_price);
            itemidItem = (TextView) itemView.findViewById(R.id.product_card_item_id);
            mContainer = (FrameLayout) itemView.findViewById(R.id.container);
            wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
        }
    }



    public interface PhoneItemsListInterface {
        /**
         * longClick distinguishes a long press from a tap; position indexes the list currently
         * shown, filtered or not.
         */
        void OnItemClicked(boolean longClick,int position);
    }

    public void setOnItemClickListner(PhoneItemsListInterface listner) {
        onItemClickListner = listner;
    }

}
