/*
 * Shows the sample numbers of an appointment as a list, each row with a button that removes that
 * sample. getItemCount and onBindViewHolder read mAppointment directly, so setAppointment has to
 * be called before the list is laid out. Each row is bound by position against the appointment's
 * sample collection, and the remove button acts on that collection itself, then refreshes every
 * row. When the appointment is over, the button is hidden and nothing can be removed from this
 * list.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.util.ArrayList;
import java.util.Iterator;

public class TubeScanStandartAdapter extends RecyclerView.Adapter<TubeScanStandartAdapter.ViewHolder> {

    private TubeSelectedListener mSelectedListener;
    private Context mContext;

    private AppointmentBeans mAppointment;

    /**
     * Adds a clear callback, carrying the row position, to the generic selection callbacks; the
     * adapter only stores the listener and hands it back.
     */
    public interface TubeSelectedListener extends SelectedListener {
        void onClearItem(Context pContext, Environment pEnvironment, View pV, int pPosition);
    }

    public TubeScanStandartAdapter(Context pContext){
        this.mContext=pContext;

    }

    public void setSelectedListener(TubeSelectedListener pSelectedListener){
        this.mSelectedListener=pSelectedListener;

    }

    /**
     * Replacing the appointment redraws every row.
     */
    public void setAppointment(AppointmentBeans pAppointment) {
        this.mAppointment = pAppointment;
        notifyDataSetChanged();
    }

    public TubeSelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView sampleBarCode;
        private ImageButton sampleButton;

        public ViewHolder(final View itemView) {
            super(itemView);
            sampleBarCode = (TextView) itemView.findViewById(R.id.tube_scan_adapter_sample_barcode);
            sampleButton = (ImageButton) itemView.findViewById(R.id.tube_scan_adapter_sample_button);

        }
    }


    @Override
    public TubeScanStandartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tube_scan_standart_adapter, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(TubeScanStandartAdapter.ViewHolder viewHolder, final int position) {
        // The sample collection is copied into an ArrayList on each bind so it can be read by
        // position, so row order is the collection's iteration order, matching the size used by
        // getItemCount.
        final String sampleNumber=new ArrayList<>(mAppointment.getSampleList()).get(position).getSampleNumber();
        viewHolder.sampleBarCode.setText(sampleNumber);

        if (mAppointment.isOver()) {
            viewHolder.sampleButton.setVisibility(View.GONE);
        } else {
            // The click captures the sample number rather than the position, so removal looks the
            // sample up by value.
            viewHolder.sampleButton.setOnClickListener((v) -> removeElementFromTubes(sampleNumber));
        }
    }

    @Override
    public int getItemCount() {
        return mAppointment.getSampleList().size();
    }

    /**
     * Removal goes through the iterator so the collection can be changed while it is walked. Every
     * sample with a matching number is removed, not just the first. For example, two samples both
     * numbered "X" both disappear, and the list is refreshed after each one.
     */
    private void removeElementFromTubes(String tube) {
        Iterator<SampleBeans> iter = mAppointment.getSampleList().iterator();
        while (iter.hasNext()) {
            SampleBeans sample = iter.next();

            if (sample.getSampleNumber().equals(tube)) {
                iter.remove();
                notifyDataSetChanged();
            }
        }
    }
}
