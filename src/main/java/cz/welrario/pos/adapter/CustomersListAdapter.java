/*
 * Shows a list of customers, each row with full name, email and an avatar loaded through Picasso,
 * and narrows that list by a search text. The constructor keeps the caller's list as origdata and
 * starts data pointing at the same list. The filter builds a new list from origdata, and
 * publishResults swaps data to it; getCount and getView read only data. A tap on a row or on its
 * detail icon passes the customer's id to the ListInterface given through setOnItemClickListner.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Customers;

import io.sentry.core.Sentry;

import java.util.ArrayList;

public class CustomersListAdapter extends ArrayAdapter<Customers> implements Filterable {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * origdata is the full list the filter always searches; data is what is shown, either that
     * same list or the last filter result.
     */
    public ArrayList<Customers> origdata = new ArrayList<>();
    public ArrayList<Customers> data  = new ArrayList<Customers>();
    private int resourceId;
    ListInterface onItemClickListner;
    public String charAZ = "0";


    public CustomersListAdapter(Context context, int resource, ArrayList<Customers> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.resourceId = resource;
        // No copy is made, so the adapter works on the caller's own list and shows changes to it
        // after the next refresh.
        this.origdata = objects;
        this.data = origdata;
        this.mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * One filter serves every getFilter call. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Customers> tempList=new ArrayList<Customers>();
            // A null constraint leaves values null, and publishResults turns that into the full
            // origdata list.
            if(constraint != null && origdata!=null) {
                int length=origdata.size();
                int i=0;
                while(i<length){
                    Customers item=origdata.get(i);
                    // Matching is a case-insensitive substring test on the ascii field first, then
                    // on email; the else-if keeps a customer that matches both from being added
                    // twice. Example: constraint "RA" matches an ascii value "kral" or an email
                    // containing "ra".
                    if(item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(item);
                    } else if(item.getEmail().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(item);
                    }
                    i++;
                }
                //publish result can only take FilterResults objects
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Reassigning data changes which list getCount and getView read. origdata is
            // untouched, so a later, wider search still sees every customer.
            data = results.values != null ? (ArrayList<Customers>) results.values : origdata;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        // A new row and a fresh holder are inflated on every call, and the holder is stored as the
        // row's tag.
        View rowView = mInflater.inflate(resourceId, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.fullname = (TextView) rowView.findViewById(R.id.fullname);
        viewHolder.avatar = (CircularImageView) rowView.findViewById(R.id.avatar);
        viewHolder.email = (TextView) rowView.findViewById(R.id.email);
        viewHolder.detail = (ImageView) rowView.findViewById(R.id.detail);
        viewHolder.customer_wrapper = (LinearLayout) rowView.findViewById(R.id.customer_wrapper);

        rowView.setTag(viewHolder);

        Customers item = data.get(position);
        viewHolder.fullname.setText(item.getFullName());
        viewHolder.email.setText(item.getEmail());

        // position is captured when the row is built, and at tap time data.get(position) reads
        // whatever list data holds then. setOnItemClickListner must have been called before any
        // tap.
        viewHolder.customer_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnItemClicked(data.get(position).getId());
            }
        });

        viewHolder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.OnAvatarClicked(data.get(position).getId());
            }
        });

        // Picasso shows the person icon while loading and when the load fails. An
        // IllegalArgumentException thrown while starting the load is sent to Sentry, and the row
        // is still returned without an avatar image.
        try{
            Picasso.get().load(item.getAvatar())
                .placeholder(R.drawable.ic_person_black_24dp)
                .error(R.drawable.ic_person_black_24dp)
                .into(viewHolder.avatar);
        } catch (IllegalArgumentException e){
            Sentry.captureException(e);
        }
        return rowView;
    }

    static class ViewHolder {
        TextView fullname;
        TextView email;
        CircularImageView avatar;
        ImageView detail;
        LinearLayout customer_wrapper;
    }

    /**
     * Both callbacks receive the customer's id, not the row position.
     */
    public interface ListInterface {
        void OnItemClicked(long id);
        void OnAvatarClicked(long id);
    }

    public void setOnItemClickListner(ListInterface listInterface){
        onItemClickListner = listInterface;
    }
}
