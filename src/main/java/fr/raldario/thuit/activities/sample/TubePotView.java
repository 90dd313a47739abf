/*
 * Binds a list cell for one tube, showing its label, a count of "0" or "1" for whether the tube
 * has a sample, and colors that depend on the record's theoretical sample number. While the
 * appointment is not over, tapping the cell opens TubePotDialog for that tube. Because the dialog
 * edits the record's sample list in place, the dismiss listener recomputes the count and colors
 * from that list.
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

public class TubePotView extends TubeView<TubePotView.TubePotViewHolder> {

    public TubePotView(Context pContext, Environment pEnvironment) {
        super(pContext, pEnvironment);
    }

    @Override
    public void configCell(TubePotViewHolder pViewHolder, TubeBeans pTube, SampleRecord pSampleRecord, SelectedListener pSelectedListener) {
        this.updateColor(pViewHolder, pTube, pSampleRecord);
        this.valueChanged(this.getSample(pSampleRecord, pTube), pViewHolder.increment);
        pViewHolder.name.setText(pTube.getLabel());

        // Over appointments get no click listener, so their cells cannot open the dialog.
        if(!pSampleRecord.getAppointment().isOver()){
            pViewHolder.itemView.setOnClickListener(v -> {
                TubePotDialog dialog = new TubePotDialog(TubePotView.this.getContext(), TubePotView.this.getEnvironment(), pSampleRecord, pTube);
                // Refreshes from the record after any exit from the dialog, because save, delete
                // and cancel all dismiss it.
                dialog.setOnDismissListener(pDialogInterface -> {
                    TubePotView.this.valueChanged( TubePotView.this.getSample(pSampleRecord, pTube), pViewHolder.increment);

                    TubePotView.this.updateColor(pViewHolder, pTube, pSampleRecord);
                });

                dialog.show();

            });
        }
    }

    /**
     * When the theoretical number is above zero, red means no sample or a color sample count below
     * it, and green otherwise; e.g. theoretical 1 with a saved sample (count 1) gives green, and
     * no sample (count 0) gives red. Zero or less gives the neutral color. colorSecret first holds
     * the count, then the color resource id.
     */
    private void updateColor(TubePotViewHolder pViewHolder, TubeBeans pTube, SampleRecord pSampleRecord){
        SampleBeans lSample = this.getSample(pSampleRecord, pTube);
        int colorSecret = 0;
        int theoricalSampleNumber = pSampleRecord.getTheoricalSampleNumber(pTube);
        if(theoricalSampleNumber > 0){
            if(lSample != null){
                colorSecret = lSample.getColorSampleCount();
            }
            if(colorSecret < theoricalSampleNumber){
                colorSecret = android.R.color.holo_red_light;
            }
            else{
                colorSecret = android.R.color.holo_green_light;
            }
        }
        else{
            colorSecret = R.color.neutral;
        }

        pViewHolder.increment.setTextColor(this.getContext().getResources().getColor(colorSecret));
        pViewHolder.name.setTextColor(this.getContext().getResources().getColor(colorSecret));
    }


    @Override
    public Class<TubePotViewHolder> getViewHolderClass() {
        return TubePotViewHolder.class;
    }

    public static class TubePotViewHolder extends TubeAdapter.TubeViewHolder {
        TextView increment;
        TextView name;

        public TubePotViewHolder(View itemView) {
            super(itemView);

            this.increment = (TextView) itemView.findViewById(R.id.tube_label_increment);
            this.name = (TextView) itemView.findViewById(R.id.tube_label_name);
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

    /**
     * The last sample whose color key equals the tube's server key, or null when none matches.
     */
    private SampleBeans getSample(SampleRecord pSampleRecord, TubeBeans pTube){
        SampleBeans lSample = null;

        for(SampleBeans sample : pSampleRecord.getAppointment().getSampleList()){
            if(sample.getColorPK().equals(pTube.getServerPK())){
                lSample = sample;
            }
        }

        return lSample;
    }

    /**
     * Shows "1" when the tube has a sample and "0" otherwise.
     */
    private void valueChanged(SampleBeans pSample, TextView increment){
        if(pSample == null){
            increment.setText("0");
        }
        else{
            increment.setText("1");
        }
    }
}
