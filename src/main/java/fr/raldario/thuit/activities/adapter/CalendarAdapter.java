/*
 * Shows one row per date from a map of dates to counts, newest date first. Each row shows the date
 * in the device's long format with its count beside it. The constructor copies the map's keys into
 * mCounts and sorts them once, and mCountsMap is kept to look up each count at bind time. Today's
 * date is drawn in bold italic light blue, and a row tap reports the row's adapter position to the
 * SelectedListener.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder> {

    private static final String TAG = "fr.raldario";

    protected Activity           mContext;
    protected Environment        mEnvironment;
    /**
     * Kept by reference, so later changes to its values show up at bind time. The list of dates is
     * fixed at construction.
     */
    protected Map<Date, Integer> mCountsMap;
    protected List<Date>         mCounts;
    private SelectedListener mSelectedListener;

    public CalendarAdapter(Activity pContext, Environment pEnvironment, Map<Date, Integer> pCounts) {
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
        this.mCountsMap = pCounts;
        this.mCounts = new ArrayList<Date>();
        for (Map.Entry<Date, Integer> entry : pCounts.entrySet()) {
            mCounts.add(entry.getKey());
        }
        // Reverse order puts the latest date at position 0; keys for Monday, Wednesday and Tuesday
        // of one week become Wednesday, Tuesday, Monday.
        Collections.sort(mCounts, Collections.reverseOrder());

    }

    public Date getItem(int pI) {
        return mCounts.get(pI);
    }

    @Override
    public CalendarAdapter.CalendarViewHolder onCreateViewHolder(ViewGroup pViewGroup, int pI) {
        View view = LayoutInflater.from(pViewGroup.getContext()).inflate(R.layout.row_calendar_detail, pViewGroup, false);
        return new CalendarAdapter.CalendarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CalendarAdapter.CalendarViewHolder pResultViewHolder, final int pI) {
        Date date = mCounts.get(pI);
        // Unboxes the count of a date that came from the map's own keys.
        int count = mCountsMap.get(date);
        // getLongDateFormat follows the user's locale and date settings and is fetched again on
        // every bind.
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
        pResultViewHolder.textCalendarDate.setText(dateFormat.format(date));

        // isToday compares against the current day in the default time zone. Both branches set
        // colour and typeface, so a recycled row loses today's styling.
        if (DateUtils.isToday(date.getTime())) {
            pResultViewHolder.textCalendarDate.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
            pResultViewHolder.textCalendarDate.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            pResultViewHolder.textCalendarDate.setTextColor(mContext.getResources().getColor(android.R.color.black));
            pResultViewHolder.textCalendarDate.setTypeface(null, Typeface.NORMAL);
        }

        pResultViewHolder.textCalendarCount.setText(Integer.toString(count));

        pResultViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedListener != null){
                    // The adapter position is read at click time, so it stays right after items
                    // move.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, pResultViewHolder.itemView, pResultViewHolder.getAdapterPosition());
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mCounts.size();
    }

    public SelectedListener getSelectedListener() {
        return this.mSelectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        this.mSelectedListener = pSelectedListener;
    }


    class CalendarViewHolder extends RecyclerView.ViewHolder {
        TextView textCalendarDate;
        TextView textCalendarCount;

        public CalendarViewHolder(View pItemView) {
            super(pItemView);
            textCalendarDate  = (TextView) pItemView.findViewById(R.id.row_calendar_date);
            textCalendarCount = (TextView) pItemView.findViewById(R.id.row_calendar_count);
        }
    }
}
