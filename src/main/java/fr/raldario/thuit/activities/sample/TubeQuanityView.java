/*
 * Binds a list cell whose minus and plus buttons change the appointment's sample number directly,
 * keeping it within 0 to 9 and showing the value after each press.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

public class TubeQuanityView extends TubeView<TubeQuanityView.TubeQuanityViewHolder> {

    public TubeQuanityView(Context pContext, Environment pEnvironment) {
        super(pContext, pEnvironment);
    }

    @Override
    public void configCell(TubeQuanityViewHolder pViewHolder, TubeBeans pTube, SampleRecord pSampleRecord, SelectedListener pSelectedListener) {
        // The cell starts from the appointment's current sample number; the buttons then change
        // that value in place.
        pViewHolder.increment.setText(String.valueOf(pSampleRecord.getAppointment().getSampleNumber()));

        pViewHolder.minus.setOnClickListener(v -> TubeQuanityView.this.valueChanged(pViewHolder.increment, pSampleRecord, true));

        pViewHolder.plus.setOnClickListener(v -> TubeQuanityView.this.valueChanged(pViewHolder.increment, pSampleRecord, false));
    }

    /**
     * plusDeleteNumber true means decrement (minus button). The value goes down only from above 0
     * and up only from below 9, so pressing plus at 9 leaves 9; the text is refreshed even when
     * the value does not change.
     */
    private void valueChanged(TextView pTextViewSampleNumber, SampleRecord pSampleRecord, boolean plusDeleteNumber){
        if(plusDeleteNumber){
            if(pSampleRecord.getAppointment().getSampleNumber() > 0){
                pSampleRecord.getAppointment().setSampleNumber(pSampleRecord.getAppointment().getSampleNumber() - 1);
            }
        }
        else{

            if(pSampleRecord.getAppointment().getSampleNumber() < 9){
                pSampleRecord.getAppointment().setSampleNumber(pSampleRecord.getAppointment().getSampleNumber() + 1);
            }
        }

        pTextViewSampleNumber.setText(String.valueOf(pSampleRecord.getAppointment().getSampleNumber()));
    }


    @Override
    public Class<TubeQuanityViewHolder> getViewHolderClass() {
        return TubeQuanityViewHolder.class;
    }

    public static class TubeQuanityViewHolder extends TubeAdapter.TubeViewHolder {
        TextView increment;
        Button minus;
        Button plus;

        public TubeQuanityViewHolder(View itemView) {
            super(itemView);

            this.increment = (TextView) itemView.findViewById(R.id.tube_label_increment);
            this.minus = (Button) itemView.findViewById(R.id.tube_button_minus);
            this.plus = (Button) itemView.findViewById(R.id.tube_button_plus);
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
