/*
 * Lists tubes, one row each, with a sub-row for every sample scanned for that tube's colour and
 * placeholder sub-rows up to the count the SampleRecord computes. A scanned sample shows its
 * number and, when the tube has a life in days, a month-and-year date built from two characters of
 * the sample number plus that life; a date not after the reference date is red. The tube list and
 * the record are set separately, and setSampleRecord must run before the first bind because
 * binding reads the record's appointment. Each bind also starts a task that downloads the tube's
 * enclosure image and fits it into the row.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.web.client.HttpStatusCodeException;

public class TubeScanGreinerAdapter extends RecyclerView.Adapter<TubeScanGreinerAdapter.ViewHolder> {

    private Context mContext;
    private Environment mEnvironment;

    private List<TubeBeans> mTubes;
    private SampleRecord mSampleRecord;

    public TubeScanGreinerAdapter(Context pContext, Environment pEnvironment, List<TubeBeans> pTubes) {
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
        this.mTubes = pTubes;
    }

    /**
     * Both setters redraw every row, since the sub-rows depend on the tube list and on the record.
     */
    public void setTubes(List<TubeBeans> pTubes) {
        this.mTubes = pTubes;
        notifyDataSetChanged();
    }

    public void setSampleRecord(SampleRecord pSampleRecord) {
        this.mSampleRecord = pSampleRecord;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private ImageView sampleImage;
        private TextView sampleNumber;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.sampleNumber = itemView.findViewById(R.id.tube_scan_adapter_sample_number);
            this.sampleImage = itemView.findViewById(R.id.tube_scan_adapter_sample_image);
            this.linearLayout = itemView.findViewById(R.id.tube_scan_adapter_sample_linear);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_tube_scan_greiner_adapter, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Sub-rows are rebuilt on every bind; without clearing, a recycled row would keep the
        // previous tube's sub-rows.
        holder.linearLayout.removeAllViews();
        TubeBeans tube = this.mTubes.get(position);
        List<SampleBeans> beans = new ArrayList<SampleBeans>();
        // A sample belongs to this tube when its colour key equals the tube's server key written
        // as a string.
        for (SampleBeans sample : this.mSampleRecord.getAppointment().getSampleList()) {
            if (sample.getColorPK().equals(String.valueOf(tube.getServerPK()))) {
                beans.add(sample);
            }
        }

        int theoricalSampleNumber = this.mSampleRecord.getTheoricalSampleNumber(tube);

        int colorText;
        // Sample numbers turn red while fewer samples are scanned than the computed count: 2
        // scanned against 3 gives red, 3 or more gives black.
        if (beans.size() >= theoricalSampleNumber) {
            colorText = this.mContext.getResources().getColor(android.R.color.black);
        } else {
           colorText = this.mContext.getResources().getColor(android.R.color.holo_red_light);

        }


         // Builds max(scanned, computed, 1) sub-rows. With 2 scanned and 3 computed, sub-rows 0
         // and 1 show samples and sub-row 2 is a placeholder; with neither, one placeholder still
         // appears.
         for (int i = 0; i < beans.size() || i < theoricalSampleNumber || i < 1; i++) {
             SampleBeans bean = null;
             if (i < beans.size()) {
                 bean = beans.get(i);
             }

             TextView sampleNumber = new TextView(this.mContext);
             TextView date = new TextView(this.mContext);


                       RelativeLayout.LayoutParams sampleNumberParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                 // Each sub-row's RelativeLayout resolves this rule among its own two children, so
                 // reusing the same pair of ids in every sub-row keeps each number paired with its
                 // own date.
                 sampleNumberParams.addRule(RelativeLayout.START_OF, R.id.personnalized_tube_scan_greiner_textview_date);
                 sampleNumberParams.addRule(RelativeLayout.ALIGN_PARENT_START);

            sampleNumber.setId(R.id.personnalized_tube_scan_greiner_textview_sample);
            sampleNumber.setLayoutParams(sampleNumberParams);

           RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
          dateParams.addRule(RelativeLayout.ALIGN_PARENT_END);
          // 10dp margins on both sides, converted to pixels for the display density.
          int dpI = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.mContext.getResources().getDisplayMetrics());
          dateParams.setMarginEnd(dpI);
         dateParams.setMarginStart(dpI);

            date.setId(R.id.personnalized_tube_scan_greiner_textview_date);
         date.setLayoutParams(dateParams);

             Calendar c = Calendar.getInstance();
             // The reference date is now moved to the Sunday of the current week, as the default
             // Calendar defines the week.
             c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
             Date currentDate = c.getTime();
             Date peremptionDate = null;

            if (bean == null) {
                 // A placeholder shows the tube code followed by three dots and no date.
                 sampleNumber.setText(tube.getCode().concat("..."));
                 date.setVisibility(View.GONE);
             } else {
                sampleNumber.setText(bean.getSampleNumber());
                 // May be null when the tube has no life days or too few characters remain; the
                 // date view then shows nothing.
                 peremptionDate = getPeremptionDateFromString(bean, tube);
                 date.setVisibility(View.VISIBLE);
                date.setText(getDateWithFormat(peremptionDate));

           }
           sampleNumber.setTextColor(colorText);

                        if (peremptionDate != null) {
                 // These views are created fresh on each bind, so only the red case needs setting;
                 // a later date keeps the default colour.
                 if (!peremptionDate.after(currentDate)) {
                    date.setTextColor(this.mContext.getResources().getColor(R.color.holo_red_light));
                 }
            }

            sampleNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            RelativeLayout relativeLayout = new RelativeLayout(this.mContext);
        LinearLayout.LayoutParams relativeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeParam);
        relativeLayout.addView(sampleNumber);
        relativeLayout.addView(date);

          holder.linearLayout.addView(relativeLayout);
      }


        // The header shows the record's computed count for this tube, whatever number of samples
        // was found.
        holder.sampleNumber.setText(String.valueOf(this.mSampleRecord.getTheoricalSampleNumber(tube)));

        TubeImageSync sync = new TubeImageSync(this.mContext, this.mEnvironment, holder.sampleImage);
        // Tagging before execute lets an older task for this recycled image view see it was
        // replaced and skip its result.
        holder.sampleImage.setTag(R.id.tube_scan_adapter_sample_image, sync);
        sync.execute(tube);
    }

    @Override
    public long getItemId(int position) {
        return this.mTubes.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mTubes.size();
    }

    private static String getDateWithFormat(Date pDate) {
        if (pDate == null) {
            return null;
        }
        // The pattern is localized from month and year, so order and separator follow the default
        // locale and no day is shown.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/yyyy");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
       return format.format(pDate);
    }

    private Date getPeremptionDateFromString(SampleBeans pSample, TubeBeans pTube) {
        if (pTube.getLifeDay() == null)  {
            return null;
        }

        // Removes every occurrence of the tube code from the sample number. Only the first two
        // remaining characters are read, and fewer than two means no date. Example: number
        // AB1C0042 with code AB leaves 1C0042, read as 1 then C.
        String lastFourDigit = pSample.getSampleNumber().replace(pTube.getCode(), "");
        if (lastFourDigit.length() >= 2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.generatePeremptionDate(lastFourDigit));
            // Adds the tube's life in days to the month start from generatePeremptionDate; a life
            // of 30 days lands 30 days into that month.
            calendar.add(Calendar.DAY_OF_YEAR, pTube.getLifeDay());
            return calendar.getTime();
        }
        return null;
    }

    private Date generatePeremptionDate(String pResult) {
        int numberMonth = this.getNumberOfMonthToAdd(pResult);
        Calendar calendar = Calendar.getInstance();
        // Sets year, month and day but keeps the current time of day; the result is the first of
        // the month that lies numberMonth months after this base.
        calendar.set(2009, Calendar.JANUARY, 1);
        calendar.add(Calendar.MONTH, numberMonth);
        return calendar.getTime();
    }

    private int getNumberOfMonthToAdd(String pResut) {
        // Reads the two characters as a base-36 number with the first as the high digit: 1C gives
        // 1 × 36 + 12 = 48 months.
        return (this.getLifeCycle(pResut.charAt(1))) + this.getLifeCycle(pResut.charAt(0)) * 36;
    }

    private int getLifeCycle(char pChar) {
        // Digits map to 0–9 and uppercase letters to 10–35; anything else, lowercase included,
        // counts as 0.
        if (pChar >= '0' && pChar <= '9') {
            return pChar - '0';
        } else if (pChar >= 'A' && pChar <= 'Z') {
            return (pChar - 'A') + 10;
        } else {
            return 0;
        }
    }

    /**
     * Attribu l'image de l'enclosure au tube
     *
     */
    private static class TubeImageSync extends PadAsyncTask<TubeBeans, Void, TubeBeans> {

        /**
         * Held strongly, so the task keeps the view alive until it finishes.
         */
        private final ImageView mImageView;

        public TubeImageSync(Context pContext, Environment pEnvironment, ImageView pImageView) {
            super(pContext, pEnvironment);
            this.mImageView = pImageView;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Zero width hides the previous image until the result sizes the view again.
            this.mImageView.getLayoutParams().width = 0;
        }

        @Override
        protected TubeBeans doIt(TubeBeans... pArray) throws DaoException, LoginException {
            TubeBeans tube = pArray[0];
            // The tube must have an enclosure; without a current file name there is nothing to
            // download.
            if (tube.getEnclosure().getCurrentFileName() != null) {
                try {
                    EnclosureDaoImpl dao = new EnclosureDaoImpl(this.getContext());
                    dao.downloadImage(this.getEnvironment(), tube.getEnclosure(), this.mImageView);
                    return tube;
                } catch (HttpStatusCodeException e) {
                    // An HTTP error status is handled as no image instead of failing the task.
                    return null;
                }
            } else {
                return null;
            }
        }


        protected void onSuccessExecute(TubeBeans pBean) {
                // A recycled row belongs to a newer task; this result is for another tube.
                if (this.mImageView.getTag(R.id.tube_scan_adapter_sample_image) != this) {
                    return;
                }

                // A null result, or an enclosure without a link, clears the image.
                if (pBean != null && pBean.getEnclosure().getLink() != null) {
                    // Chargement de l'image
                    File file = new File(this.getContext().getFilesDir(), pBean.getEnclosure().getLink());
                    // The link is relative to the app's files directory; a missing or undecodable
                    // file gives null and clears the image.
                    Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (imageBitmap == null) {
                        this.mImageView.setImageBitmap(null);
                        return;
                    }
                    // At density 3 the cap is 96px: a 120px-tall bitmap gets 96, and a 50px one
                    // keeps 50.
                    int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, this.getContext().getResources().getDisplayMetrics());
                    // Fixer la hauteur de l'image au maximum a 32dp
                    if (imageBitmap.getHeight() > dpHeight) {
                        this.mImageView.getLayoutParams().height = dpHeight;
                    } else {
                        this.mImageView.getLayoutParams().height = imageBitmap.getHeight();
                    }
                    this.mImageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Glide is not started once the activity is destroyed; the task's context must
                    // be an Activity for this cast.
                    if (!((Activity) this.getContext()).isDestroyed()) {
                        Glide.with(this.getContext().getApplicationContext())
                                .applyDefaultRequestOptions(new RequestOptions().override(imageBitmap.getWidth(), imageBitmap.getHeight()))
                                .load(imageBitmap)
                                .into(this.mImageView);
                    }
                } else { // AucuneImage
                    this.mImageView.setImageBitmap(null);
                }
            }

    }
}
