/*
 * Renders ButtonsKeeper entries as grid tiles with one shared layout and bold labels. An image row
 * shows its picture loaded through Picasso, uses its own color as the background with white text,
 * and falls back to a white background with dark text. A text row hides the image and shows white
 * text on its own color. Rows are read from data, which points to the list passed to the
 * constructor.
 */
package cz.welrario.pos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.ImageLoader;
import cz.welrario.pos.R;
import cz.welrario.pos.object.ButtonsKeeper;

import java.util.ArrayList;

public class CashdeskGridViewAdapterItems extends ArrayAdapter<ButtonsKeeper> {

    int resourceId;
    int resourceIdWi;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Only data is read when building rows; this adapter has no filter that would make data differ
     * from origdata.
     */
    ArrayList<ButtonsKeeper> origdata = new ArrayList<ButtonsKeeper>();
    ArrayList<ButtonsKeeper> data = new ArrayList<ButtonsKeeper>();
    private Base base;
    Activity activity;

    Boolean submenu;
    String language;

    public CashdeskGridViewAdapterItems(Context context, int resourceId, ArrayList<ButtonsKeeper> data,  Base base) {
        super(context, resourceId, data);
        this.mContext = context;
        this.resourceId = resourceId;
        this.origdata = data;
        this.data = this.origdata;
        this.base = base;
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView txtItem;
        ImageView imgItem;
        FrameLayout layout;
        LinearLayout textWrapper;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        LayoutInflater inflator = mInflater;
        ButtonsKeeper rowItem = data.get(position);

        // All rows share the single resourceId layout, so any recycled view can be rebound for any
        // row.
        if (convertView == null) {
            convertView = inflator.inflate(resourceId, parent, false);

            view = new ViewHolder();
            view.imgItem = convertView.findViewById(R.id.imageView);
            view.txtItem = convertView.findViewById(R.id.category_name);
            // The bold typeface is applied once when the view is inflated, and recycled views keep
            // it.
            view.txtItem.setTypeface(null, Typeface.BOLD);
            view.layout = convertView.findViewById(R.id.itembox);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }
        // A recycled view may still have a visible image from an earlier row, so the image is
        // hidden first and shown again only for image rows.
        view.imgItem.setVisibility(View.GONE);
        if(rowItem.isimage())
        {
            view.imgItem.setVisibility(View.VISIBLE);
            // A null color lands in the catch block and gives the white background with dark text.
            try
            {
                view.layout.setBackgroundColor(Color.parseColor(rowItem.getColor()));
                view.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            }
            catch (NullPointerException e)
            {
                view.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                view.txtItem.setTextColor(Color.parseColor("#333333"));
            }

            // For every layout setting other than 1, the image is scaled and cropped to fill the
            // view; with setting 1 it loads at its own size.
            if(base.getImageScreenTypePosLayout() != 1)
                Picasso.get().load(rowItem.getImage()).fit().centerCrop().into(view.imgItem);
            else
                Picasso.get().load(rowItem.getImage()).into(view.imgItem);
        }
        else
        {
            // Text rows have no fallback here, so they expect a color string that can be parsed.
            view.layout.setBackgroundColor(Color.parseColor(rowItem.getColor()));
            view.imgItem.setVisibility(View.GONE);
            view.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
        }

        view.txtItem.setText(rowItem.getName());
        return convertView;
    }

    public ImageLoader imageLoader;
}
