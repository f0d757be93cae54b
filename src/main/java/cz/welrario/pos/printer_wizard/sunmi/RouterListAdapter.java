/*
 * A RecyclerView adapter over a growing list of cloud-printer Router entries. addData appends one
 * entry and reports that single insertion, each row shows the router's name, and each row's view
 * holder passes taps to the listener if one is set.
 */
package cz.welrario.pos.printer_wizard.sunmi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sunmi.cloudprinter.bean.Router;

import cz.welrario.pos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks a cloud printer sees, in the order they are found; tapping a row passes
 * its position and the list to the listener.
 */
public class RouterListAdapter extends RecyclerView.Adapter<RouterListAdapter.ViewHolder> {

    private List<Router> data = new ArrayList<>();

    private OnItemClickListener listener;

    public void addData(Router router){
        data.add(router);
        // Reports only the new last position: the third router added is inserted at index 2. There
        // is no way to remove or clear entries.
        notifyItemInserted(getItemCount() - 1);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_printer, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvName.setText(data.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvName;

        ViewHolder(View itemV) {
            super(itemV);
            tvName = itemV.findViewById(R.id.item_name);
            // The holder handles its own clicks, so the position is read at tap time rather than
            // fixed at binding.
            itemV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // Passes the adapter's own list, not a copy; the position may be
                // RecyclerView.NO_POSITION (-1) while a layout update is pending.
                listener.onItemClick(getAdapterPosition(), data);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, List<Router> mData);
    }
}
