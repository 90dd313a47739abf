/*
 * Fills a tube row with the number of the appointment's samples whose colour key equals the tube's
 * server key. The label and the count are coloured against the record's theoretical number for
 * that tube. The click handler is set or cleared on every bind.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

/**
 * Cell for a tube whose samples are scanned (management -339): it shows how many scanned samples
 * the appointment holds for the tube. A click, while the appointment is not over, goes to the
 * selection listener, which opens the scanner.
 */
public class TubeScanView extends TubeView<TubeScanView.TubeScanViewHolder> {

    public TubeScanView(Context pContext, Environment pEnvironment) {
        super(pContext, pEnvironment);
    }

    @Override
    public void configCell(final TubeScanViewHolder pViewHolder, TubeBeans pTube, SampleRecord pSampleRecord, final SelectedListener pSelectedListener) {
        pViewHolder.name.setText(pTube.getLabel());

        // Example: theoretical number 3 and two samples with the tube's key shows "2" in red; a
        // third matching sample turns the row green.
        int count = 0;
        for (SampleBeans sample : pSampleRecord.getAppointment().getSampleList()) {
            // The tube's key is the receiver, so it must be set; a sample with no colour key
            // simply does not count.
            if (pTube.getServerPK().equals(sample.getColorPK())) {
                count++;
            }
        }
        pViewHolder.increment.setText(String.valueOf(count));

        // Neutral when the tube expects no sample, red below the theoretical number, green once
        // it is reached.
        int theoricalNumber = pSampleRecord.getTheoricalSampleNumber(pTube);
        int color = R.color.neutral;
        if (theoricalNumber > 0) {
            color = count < theoricalNumber ? android.R.color.holo_red_light : android.R.color.holo_green_light;
        }
        pViewHolder.increment.setTextColor(getContext().getResources().getColor(color));
        pViewHolder.name.setTextColor(getContext().getResources().getColor(color));

        if (!pSampleRecord.getAppointment().isOver() && pSelectedListener != null) {
            // The position is read when the click happens, so a row moved after binding still
            // reports its current place.
            pViewHolder.itemView.setOnClickListener(v -> pSelectedListener.onSelectedItem(getContext(), getEnvironment(), v, pViewHolder.getAdapterPosition()));
        } else {
            // Holders are recycled, so the listener is cleared explicitly; otherwise a row first
            // bound for an open appointment would keep its click.
            pViewHolder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public Class<TubeScanViewHolder> getViewHolderClass() {
        return TubeScanViewHolder.class;
    }

    /**
     * Both view ids must exist in the row layout that this holder is built from.
     */
    public static class TubeScanViewHolder extends TubeAdapter.TubeViewHolder {
        TextView name;
        TextView increment;

        public TubeScanViewHolder(View itemView) {
            super(itemView);

            this.name = itemView.findViewById(R.id.tube_label_name);
            this.increment = itemView.findViewById(R.id.tube_label_increment);
        }

        @Override
        public int getImageSampleId() {
            return R.id.tube_image_sample;
        }

        @Override
        public int getLabelNumberId() {
            return R.id.tube_label_number;
        }
    }
}
