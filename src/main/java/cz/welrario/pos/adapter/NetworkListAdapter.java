/*
 * ArrayAdapter over Network entries that shows each host address above its host name. A tap on a
 * row reports that row's host address to the NetworkListInterface. addData appends one entry and
 * refreshes the list. setData replaces the list field without a notify call, and both getCount and
 * getView read that field.
 */
package cz.welrario.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Network;

import java.util.ArrayList;

public class NetworkListAdapter extends ArrayAdapter<Network> {

    protected LayoutInflater mInflater;
    ArrayList<Network> data = new ArrayList<Network>();

    protected int resourceId;

    /**
     * Counts the field rather than the list held by ArrayAdapter, which can differ after setData.
     * getView indexes the same field, so the count and the rows stay consistent.
     */
    @Override
    public int getCount() {
        return data.size();
    }

    public NetworkListAdapter(Context context, int layoutResourceId, ArrayList<Network> data) {
        super(context, layoutResourceId, data);
        this.data = data;
        this.resourceId = layoutResourceId;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the field list, which is the same list the superclass received until setData
     * assigns another.
     */
    public void addData(Network item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Network> data) {
        this.data = data;
    }

    protected NetworkListInterface onItemClickListner;

    public interface NetworkListInterface {
        void onNetworkClicked(String host);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflates a fresh row on each call; convertView is not reused.
        convertView = mInflater.inflate(resourceId, parent, false);

        holder = new ViewHolder();
        holder.listviewWrapper = (LinearLayout) convertView
                .findViewById(R.id.listview_wrapper);
        holder.firstline = (TextView) convertView.findViewById(R.id.firstline);
        holder.secondLine = (TextView) convertView.findViewById(R.id.secondline);


        convertView.setTag(holder);

        final Network item = data.get(position);

        // String.valueOf turns a missing address or name into the text "null" instead of failing.
        holder.firstline.setText(String.valueOf(item.getHostAddress()));
        holder.secondLine.setText(String.valueOf(item.getHostName()));
        holder.listviewWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListner.onNetworkClicked(item.getHostAddress());
            }
        });

        return convertView;
    }

    public void setOnItemClickListner(NetworkListInterface onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    static class ViewHolder {
        LinearLayout listviewWrapper;
        TextView firstline;
        TextView secondLine;
    }
}
