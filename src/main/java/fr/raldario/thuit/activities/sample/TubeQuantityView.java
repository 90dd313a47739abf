/*
 * Renders one tube row as a counter: the tube label, the number of samples recorded for that tube
 * in the appointment, and minus and plus buttons that change that number. The count lives in the
 * appointment's sample list, where a tube's entry is found by comparing its color key with the
 * tube's server key. The buttons edit that list in place, so the number shown and the record stay
 * in step. After each change the row is recolored by comparing the count with the number the
 * record expects for the tube.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

public class TubeQuantityView extends TubeView<TubeQuantityView.TubeQuantityViewHolder> {


    public TubeQuantityView(Context context, Environment environment)
    {
        super(context,environment);
    }

    /**
     * Binds a recycled holder to a tube. The count text is read back from the record each time
     * rather than cached, so the row always shows what the sample list holds now.
     */
    @Override
    public void configCell(final TubeQuantityViewHolder viewHolder, final TubeBeans tube, final SampleRecord sampleRecord, SelectedListener pSelectedListener)
    {
        SampleBeans sample = this.getSample(sampleRecord, tube);

        // No entry for the tube means nothing has been counted yet, so the row shows 0.
        if(sample != null)
        {
            viewHolder.increment.setText(String.valueOf(sample.getColorSampleCount()));
        }
        else
        {
            viewHolder.increment.setText(String.valueOf(0));
        }

        updateColor(viewHolder, tube, sampleRecord);

        viewHolder.name.setText(tube.getLabel());
        // When the appointment is over, this method sets no listener, so the buttons get no
        // handler from it and the count cannot be changed from this row.
        if(!sampleRecord.getAppointment().isOver())
        {
            viewHolder.minus.setOnClickListener((View v) ->
            {
                // valueChanged changes the sample list first. updateColor reads that list again,
                // so it must run afterwards to color the new count.
                viewHolder.increment.setText(String.valueOf(valueChanged(sampleRecord, tube, false)));
                updateColor(viewHolder, tube, sampleRecord);
            });
            viewHolder.plus.setOnClickListener((View v) ->
            {
                viewHolder.increment.setText(String.valueOf(valueChanged(sampleRecord, tube, true)));
                updateColor(viewHolder, tube, sampleRecord);
            });
        }
    }

    @Override
    public Class<TubeQuantityViewHolder> getViewHolderClass()
    {
        return TubeQuantityViewHolder.class;
    }

    /**
     * Finds (or creates) the SampleBeans of the tube and increments or decrements its colorSampleCount
     * between 0 and 9; the sample is removed when its count reaches 0.
     */
    private int valueChanged(SampleRecord sampleRecord, TubeBeans tube, boolean isPlus)
    {
        // Example: a count of 9 with plus stays 9; a count of 3 with minus gives 2; a count of 1
        // with minus gives 0 and the entry is removed. A new entry is appended before the step, so
        // minus on a tube with no entry adds it and then removes it again at once if its starting
        // count is 0.
        SampleBeans thisSample = getSample(sampleRecord, tube);

        if(thisSample == null)
        {
            thisSample = new SampleBeans();
            thisSample.setColorPK(tube.getServerPK());
            sampleRecord.getAppointment().getSampleList().add(thisSample);
        }

        if(isPlus)
        {
            if(thisSample.getColorSampleCount() < 9)
            {
                thisSample.setColorSampleCount(thisSample.getColorSampleCount() + 1);
            }
        }
        else
        {
            if(thisSample.getColorSampleCount() > 0)
            {
                thisSample.setColorSampleCount(thisSample.getColorSampleCount() - 1);
            }
        }

        // An entry at 0 is never kept in the list. As a result, getSample returns null for an
        // uncounted tube, and the appointment holds only tubes with at least one sample.
        if(thisSample.getColorSampleCount() <= 0)
        {
            sampleRecord.getAppointment().getSampleList().remove(thisSample);
            return 0;
        }

        return thisSample.getColorSampleCount();
    }

    /**
     * Colors the row from the count against the number expected for the tube. The color is neutral
     * when no number is expected (0 or less), red while the count is short, and green once the
     * number is reached or passed.
     */
    private void updateColor(TubeQuantityViewHolder viewHolder, TubeBeans tube, SampleRecord sampleRecord)
    {
        SampleBeans thisSample = getSample(sampleRecord, tube);
        int theoricalNumber = sampleRecord.getTheoricalSampleNumber(tube);
        @ColorRes int color = R.color.neutral;

        if(theoricalNumber > 0)
        {
            // Example: with 2 expected, no entry or a count of 1 gives red, and a count of 2 or 3
            // gives green.
            int sampleCount = thisSample == null ? 0 : thisSample.getColorSampleCount();

            if (sampleCount < theoricalNumber)
            {
                color = android.R.color.holo_red_light;
            }
            else
            {
                color = android.R.color.holo_green_light;
            }
        }

        viewHolder.increment.setTextColor(getContext().getResources().getColor(color));
        viewHolder.name.setTextColor(getContext().getResources().getColor(color));
        viewHolder.plus.setTextColor(getContext().getResources().getColor(color));
        viewHolder.minus.setTextColor(getContext().getResources().getColor(color));

        // The button borders take the same color, but only when the background is a
        // GradientDrawable shape; other backgrounds keep their look.
        shapeColorSetter(viewHolder.plus.getBackground(), getContext().getResources().getColor(color));
        shapeColorSetter(viewHolder.minus.getBackground(), getContext().getResources().getColor(color));
    }

    /**
     * Searches the appointment's samples in order for the entry whose color key equals the tube's
     * server key, and returns null when none matches.
     */
    private SampleBeans getSample(SampleRecord sampleRecord, TubeBeans tube)
    {
        SampleBeans retour = null;
        for(SampleBeans sample : sampleRecord.getAppointment().getSampleList())
        {
            if(sample.getColorPK().equals(tube.getServerPK()))
            {
                retour = sample;
                // no break: the last matching sample is kept
            }
        }
        return retour;
    }

    private void shapeColorSetter(Drawable backgroundDrawable, int color){
        if(backgroundDrawable instanceof GradientDrawable)
        {
            GradientDrawable shapeDrawable = (GradientDrawable) backgroundDrawable;
            int COLOR = color;
            // The stroke width is in pixels, so the border is 2 px wide at any screen density.
            shapeDrawable.setStroke(2, COLOR);
        }
    }

    /**
     * Holds the label, the count text and both buttons of one row. The views are looked up once
     * per holder, so configCell can rebind the row without further lookups.
     */
    public static class TubeQuantityViewHolder extends TubeAdapter.TubeViewHolder
    {
        TextView name;
        TextView increment;
        Button minus;
        Button plus;

        public TubeQuantityViewHolder(@NonNull View itemView)
        {
            super(itemView);

            name = itemView.findViewById(R.id.tube_label_name);
            increment = itemView.findViewById(R.id.tube_label_increment);

            minus = itemView.findViewById(R.id.tube_button_minus);
            plus = itemView.findViewById(R.id.tube_button_plus);
        }

        /**
         * Supplies layout ids through the overrides declared by TubeAdapter.TubeViewHolder, tying
         * them to this row layout.
         */
        @Override
        @IdRes
        public int getImageSampleId()
        {
            return R.id.tube_image_sample;
        }

        @Override
        @IdRes
        public int getLabelNumberId()
        {
            return R.id.tube_label_number;
        }
    }
}
