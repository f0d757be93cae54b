/*
 * Backs a RecyclerView list of discovered cloud printers. Printers are appended one at a time
 * through addData, each row shows the printer's info name, and a tap on a row passes that row's
 * CloudPrinter to the one registered listener.
 */
package cz.welrario.pos.printer_wizard.sunmi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import cz.welrario.pos.R;

import java.util.ArrayList;
import java.util.List;

public class PrinterListAdapter extends RecyclerView.Adapter<PrinterListAdapter.ViewHolder> {

    /**
     * Grows only by appending, so each printer's index here is also its row position in the list.
     */
    private List<CloudPrinter> data = new ArrayList<>();

    private OnItemClickListener listener;

    public void addData(CloudPrinter cloudPrinter){
        data.add(cloudPrinter);
        // After the add, the new printer sits at the last index, so size minus one is its
        // position; notifying only that insertion updates one row instead of rebinding every row.
        // RecyclerView expects this on the UI thread.
        notifyItemInserted(getItemCount() - 1);
    }

    public void setListener(OnItemClickListener listener) {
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
        holder.tvBlueName.setText(data.get(position).getCloudPrinterInfo().name);
    }

    @Override
    public int getItemCount() {
        if (data != null){
            return data.size();
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvBlueName;

        ViewHolder(View itemV) {
            super(itemV);
            tvBlueName = itemV.findViewById(R.id.item_name);
            itemV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // getAdapterPosition maps the tapped row back to its current index in data; with
                // no listener set, a tap does nothing.
                listener.onItemClick(data.get(getAdapterPosition()));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(CloudPrinter cloudPrinter);
    }
}
