/*
 * Shows the cash-desk buttons as a grid of tiles and lets the user narrow the grid with a text
 * filter. Each tile is either an image tile or a text tile, and each kind has its own layout and
 * view type, so recycled views always match their row. The filter builds a new list from the full
 * list and swaps it into data. getCount, getItem and getView all read data, so every row lookup
 * goes through the current filtered list.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.object.ButtonsKeeper;

import io.sentry.core.Sentry;

import java.util.ArrayList;
import java.util.Locale;

public class ButtonsTabletAdapter extends ArrayAdapter<ButtonsKeeper> implements Filterable{

    /**
     * resourceId is the layout for image rows and resourceIdWi is the layout for text-only rows;
     * getView picks one of them by ButtonsKeeper.isimage().
     */
    int resourceId;
    int resourceIdWi;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * origdata keeps the full list given to the constructor and is the source for every filter
     * pass; data is what the adapter shows. Both point to the same list until a filter result
     * replaces data with a new list.
     */
    ArrayList<ButtonsKeeper> origdata = new ArrayList<ButtonsKeeper>();
    ArrayList<ButtonsKeeper> data = new ArrayList<ButtonsKeeper>();
    private Base base;

    public ButtonsTabletAdapter(Context context, int resourceId, int resourceIdWi, ArrayList<ButtonsKeeper> data, Base base) {
        super(context, resourceId, resourceIdWi, data);
        this.mContext = context;
        this.resourceId = resourceId;
        this.resourceIdWi = resourceIdWi;
        this.origdata = data;
        this.data = this.origdata;
        this.base = base;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context.getApplicationContext());
    }

    /**
     * Overridden so that positions index the filtered data list and not the list held by the
     * ArrayAdapter superclass.
     */
    @Override
    public ButtonsKeeper getItem(int position) { return data.get(position);}

    @Override
    public long getItemId(int position) { return position;}

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * There are two view types, 0 for image rows and 1 for text rows, so the list only hands
     * getView a convertView that was inflated from the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isimage() ? 0 : 1;
    }

    /**
     * Returns the list that is currently shown, which is the filtered list after a filter has run.
     */
    public ArrayList<ButtonsKeeper> getItems() {
        return this.data;
    }

    /**
     * Cached in the row view's tag so findViewById runs only once per inflated view; item holds
     * the ButtonsKeeper that was last bound to the row.
     */
    public static class ViewHolder {
        public ButtonsKeeper item;

        ImageView imgItem;
        TextView txtItem;
        TextView priceItem;
        TextView itemidItem;
        FrameLayout layout;
        FrameLayout textWrapper;
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * The match is a case-insensitive substring test against the name or the ascii field. For
     * example, the constraint "KOL" keeps an item named "Kola".
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            final ArrayList<ButtonsKeeper> filteritems = new ArrayList<>();
            // With a null constraint, results.values stays null, and publishResults then restores
            // the full origdata.
            if (constraint != null && origdata != null) {
                int count = origdata.size();
                for (int i = 0; i < count; i++) {
                    ButtonsKeeper item = origdata.get(i);
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteritems.add(item);
                    }
                }
                results.values = filteritems;
                results.count = filteritems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // data is reassigned and not cleared, so origdata is never changed by filtering.
            data = results.values != null ? (ArrayList<ButtonsKeeper>) results.values : origdata;
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        LayoutInflater inflator = mInflater;
        ButtonsKeeper rowItem = data.get(position);
        // The row type decides which layout to inflate; the view holder finds the same ids in both
        // layouts.
        if(rowItem.isimage())
        {
            if (convertView == null) {
                try {
                    convertView = inflator.inflate(resourceId, parent, false);
                } catch (Resources.NotFoundException e) {
                    Sentry.captureException(e);
                }

                view = new ViewHolder();
                view.imgItem = convertView.findViewById(R.id.imageView);
                view.txtItem = convertView.findViewById(R.id.category_name);
                view.priceItem = convertView.findViewById(R.id.product_card_price);
                view.itemidItem = convertView.findViewById(R.id.product_card_item_id);
                view.layout = convertView.findViewById(R.id.itembox);
                view.textWrapper = convertView.findViewById(R.id.textWrapper);
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }
        }
        else
        {
            if (convertView == null) {
                convertView = inflator.inflate(resourceIdWi, parent, false);

                view = new ViewHolder();
                view.imgItem = convertView.findViewById(R.id.imageView);
                view.txtItem = convertView.findViewById(R.id.category_name);
                view.priceItem = convertView.findViewById(R.id.product_card_price);
                view.itemidItem = convertView.findViewById(R.id.product_card_item_id);
                view.layout = convertView.findViewById(R.id.itembox);
                view.textWrapper = convertView.findViewById(R.id.textWrapper);
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }
        }
        // If the button color is null, the catch block gives the text strip the app's accent
        // color.
        try
        {
            view.textWrapper.setBackgroundColor(Color.parseColor(rowItem.getColor()));
        }
        catch (NullPointerException e)
        {
            view.textWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent));
        }
        view.item = data.get(position);
        // The image view ends up GONE here, and only the image branch below makes it visible
        // again.
        view.imgItem.setVisibility(View.VISIBLE);
        view.imgItem.setVisibility(View.GONE);

        if(rowItem.isimage())
        {
            // A white SRC color filter is put on the current background first; when the row has a
            // color, setBackgroundColor then replaces that background with a plain color.
            view.layout.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
            if(rowItem.getColor() != null)
                view.layout.setBackgroundColor(Color.parseColor(rowItem.getColor()));
            view.imgItem.setVisibility(View.VISIBLE);
            // For every layout setting other than 1, Picasso scales and crops the image to fill
            // the view; with setting 1 it loads the image without resizing.
            if(base.getImageScreenTypePosLayout() != 1)
                Picasso.get().load(rowItem.getImage()).fit().centerCrop().into(view.imgItem);
            else
                Picasso.get().load(rowItem.getImage()).into(view.imgItem);
        }
        else
        {
            if(rowItem.getColor() != null)
                view.layout.setBackgroundColor(Color.parseColor(rowItem.getColor()));
            view.imgItem.setVisibility(View.GONE);
        }

        view.txtItem.setText(rowItem.getName());
        // Price and SKU are shown only for text rows whose item is exactly of class Items, because
        // getClass() equality leaves out subclasses. All other rows hide both fields.
        if(rowItem.getItem() != null && rowItem.getItem().getClass() == Items.class && !rowItem.isimage())
        {
            Items item = (Items) rowItem.getItem();
            view.priceItem.setVisibility(View.VISIBLE);
            view.itemidItem.setVisibility(View.VISIBLE);
            // Locale.GERMAN uses a comma as the decimal mark, so a price of 12.5 is shown as
            // "12,50".
            if (item != null && item.getPrice() != null)
                view.priceItem.setText(String.format(Locale.GERMAN, "%.2f", item.getPrice()));
            else
                view.priceItem.setVisibility(View.GONE);

            if (item != null && item.getSku() != null)
            {
                // The SKU is cut to its first 6 characters, so "ABCDEFGH" is shown as "ABCDEF".
                if (item.getSku().length() > 6)
                    view.itemidItem.setText(item.getSku().substring(0,6));
                else
                    view.itemidItem.setText(item.getSku());
            }
            else
                view.itemidItem.setVisibility(View.GONE);
        }
        else
        {
            view.priceItem.setVisibility(View.GONE);
            view.itemidItem.setVisibility(View.GONE);
        }

        return convertView;
    }

    public ImageLoader imageLoader;
}
