/*
 * RecyclerView adapter that draws one row per analysis: tube images with and/or joiners, a label,
 * a refund icon, a comment and a detail button. It records which positions are selected and
 * forwards row and detail clicks to an optional listener. A missing analysis definition is looked
 * up in the local SQL DAO while the row is bound. Each tube image is fetched by its own background
 * task, decoded from the app's files directory, limited to 32dp in height and shown through Glide.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.CurrencySymbolConverter;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.web.client.HttpStatusCodeException;

public class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.BiologyViewHolder>{

    private Context mContext;
    private Environment mEnvironment;

    /**
     * Stays null until setAnalysises is called, and getItemCount dereferences it, so the list must
     * be set before the RecyclerView asks for a count.
     */
    private List<AnalysisBeans> mAnalysises;
    /**
     * Holds adapter positions rather than item identities. setAnalysises does not clear it, so
     * after a new list is set the same indexes point at whatever rows now sit there.
     */
    private Set<Integer> mSelectedIndexes;

    private AnalysisSelectedListerner mSelectedListener;

    public AnalysisAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;

        mSelectedIndexes = new HashSet<>();
    }

    public void setAnalysises(Collection<AnalysisBeans> pAnalysises) {
        // Copies the collection, so later changes to the caller's collection do not affect the
        // rows.
        mAnalysises = new ArrayList<>(pAnalysises);
        notifyDataSetChanged();
    }

    public AnalysisBeans getItem(int pPosition) {
        return mAnalysises.get(pPosition);
    }

    /**
     * Toggles the position: calling it twice with 2 leaves the set unchanged. Nothing is redrawn
     * here, and the highlight changes only at the next bind of that row.
     */
    public void cellSelected(int pPosition) {
        if (mSelectedIndexes.contains(pPosition))
            mSelectedIndexes.remove(pPosition);
        else
            mSelectedIndexes.add(pPosition);
    }

    public boolean hasRowSelected() {
        return !mSelectedIndexes.isEmpty();
    }

    /**
     * Returns the live set, so changes a caller makes to it change the selection.
     */
    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    @Override
    public BiologyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis, parent, false);
        return new BiologyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BiologyViewHolder pHolder, final int pPosition) {
        AnalysisBeans analysisBeans = mAnalysises.get(pPosition);

        // The bean's analysis is loaded by analysisPK on the binding thread and cached on the
        // bean, so later binds skip the query. On failure the error is logged and the row is drawn
        // as empty below.
        if (analysisBeans.getAnalysis() == null) {
            try {
                analysisBeans.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, analysisBeans.getAnalysisPK()));
            }
            catch (DaoException e) {
                Log.e("AnalysisAdapter", "Analysis lookup failed", e);
            }
        }

        initImgRefund(pHolder.imgRefund);
        BiologyAnalysisBeans analysis = analysisBeans.getAnalysis();

        pHolder.checkbox.setVisibility(View.GONE);

        // Recycled holders may carry tubes, text, listeners and a highlight from an earlier row,
        // so each of these is reset before returning.
        if (analysis == null) {
            pHolder.tubes.removeAllViews();
            pHolder.label.setText(null);
            pHolder.imgRefund.setVisibility(View.INVISIBLE);
            pHolder.comment.setVisibility(View.GONE);
            pHolder.detail.setOnClickListener(null);
            pHolder.itemView.setOnClickListener(null);
            pHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            return;
        }

        addTubes(pHolder.tubes, analysis.getTubeList());
        pHolder.label.setText(analysis.getLabel());

        // The icon is hidden only when the refund key is exactly "0". Any other value, including
        // null, shows it.
        if ("0".equals(analysis.getRefundPK()))
            pHolder.imgRefund.setVisibility(View.INVISIBLE);
        else
            pHolder.imgRefund.setVisibility(View.VISIBLE);

        // The delay, temperature and pre-analytic sections are always hidden in this adapter.
        pHolder.delay.setVisibility(View.GONE);
        pHolder.temperature.setVisibility(View.GONE);
        pHolder.preAnalytic.setVisibility(View.GONE);

        if (analysisBeans.getComment() == null)
            pHolder.comment.setVisibility(View.GONE);
        else
            pHolder.comment.setVisibility(View.VISIBLE);

        // Text is set even when null so that a recycled row does not keep the previous comment.
        pHolder.comment.setText(analysisBeans.getComment());

        if (analysis.getPreparationComment() == null) {
            // mutate() gives this row its own drawable state, so the red tint for a preparation
            // comment does not spread to other rows that share the same drawable.
            pHolder.detail.getDrawable().mutate().setColorFilter(null);
        }
        else {
            pHolder.detail.getDrawable().mutate().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);

        }
        // The detail click is wired whenever the analysis exists. The listener is checked at click
        // time, and the position is the one captured when the row was bound.
        pHolder.detail.setOnClickListener((v) -> {
            if (mSelectedListener != null)
                mSelectedListener.onSelectedDetailItem(mContext, mEnvironment, pHolder.itemView, pPosition);
        });

        boolean dmdivFound = false;
        // Looks for a DMDIV result of the same appointment whose analysis id equals this
        // analysis's server id.
        for (DmdivResultBeans dmdivResultBeans : analysisBeans.getAppointment().getDmdivResultList()) {
            if (dmdivResultBeans.getAnalysisId().equals(analysisBeans.getAnalysis().getServerId())) {
                dmdivFound = true;
                break;
            }
        }

        // The row is clickable only when no matching DMDIV result was found and the assignment id
        // is not CatalogDao.YES. Otherwise its click listener is cleared.
        if (!dmdivFound && ! CatalogDao.YES.equals(analysisBeans.getRdvAssignId())) {
            View.OnClickListener listener = (view) -> {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, pHolder.itemView, pPosition);
                }
            };

            pHolder.itemView.setOnClickListener(listener);
        }
        else {
            pHolder.itemView.setOnClickListener(null);
        }

        if (mSelectedIndexes.contains(pPosition)) {
            pHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_light));
        }
        else {
            pHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }
    }

    private void initImgRefund(ImageView pManager) {
        CurrencySymbolConverter currencySymbolConverter = new CurrencySymbolConverter(mContext);
        
        pManager.setImageResource(currencySymbolConverter.getImageWithLocal());
    }

    private void addTubes(LinearLayout pView, Collection<BiologicalAnalysisTubeBeans> pTubes) {
        pView.removeAllViews();
        boolean firstAdded = true;

        // With the Greiner phone-sample setting only Greiner-form tubes are kept, and otherwise
        // only standard-form tubes. Each kept tube gets its own horizontal container, and every
        // tube after the first gets a joiner label before its image. firstAdded changes only when
        // a tube is kept, so kept tubes A, B and C give A, joiner+B, joiner+C, even if an earlier
        // tube was skipped.
        for (BiologicalAnalysisTubeBeans bioTube : pTubes) {
            TubeBeans tube = bioTube.getTube();

            if ((

                    ! CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK())
                            && CatalogDao.TUBE_FORM_STANDARD.equals(tube.getFormId()))
                    || (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK())
                    && CatalogDao.TUBE_FORM_GREINER.equals(tube.getFormId()))
            ) {

                LinearLayout l = new LinearLayout(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                l.setLayoutParams(params);
                l.setOrientation(LinearLayout.HORIZONTAL);

                if (!firstAdded) {
                    TextView labelTextView = createLabel(bioTube);
                    l.addView(labelTextView);
                }

                ImageView imageView = createTube(tube);
                l.addView(imageView);
                pView.addView(l);

                if (firstAdded)
                    firstAdded = false;
            }
        }
    }

    private TextView createLabel(BiologicalAnalysisTubeBeans pBioTube) {
        TextView label = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(params);

        // The label stays empty when the coordination id matches neither the and nor the or
        // constant.
        if (CatalogDao.TUBE_COORDINATOR_AND.equals(pBioTube.getCoordinationId()))
            label.setText(R.string.analysis_detail_label_and);
        else if (CatalogDao.TUBE_COORDINATOR_OR.equals(pBioTube.getCoordinationId()))
            label.setText(R.string.analysis_detail_label_or);

        return label;
    }

    private ImageView createTube(TubeBeans pTube) {
        ImageView imageView = new ImageView(mContext);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // The width wraps the image and the height is fixed at 32dp converted to pixels for the
        // current density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics));
        params.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);

        // One background download per tube. The empty ImageView is returned at once and filled
        // when the task completes.
        TubeImageSync imageSync = new TubeImageSync(mContext, mEnvironment, imageView);
        imageSync.execute(pTube);

        return imageView;
    }

    @Override
    public int getItemCount() {
        return mAnalysises.size();
    }


    public AnalysisSelectedListerner getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(AnalysisSelectedListerner pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    class BiologyViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView checkbox;
        LinearLayout tubes;
        TextView label;
        ImageView imgRefund;
        RelativeLayout delay;
        TextView delayValue;
        RelativeLayout temperature;
        TextView temperatureValue;
        TextView preAnalytic;
        TextView comment;
        ImageButton detail;

        public BiologyViewHolder(View itemView) {
            super(itemView);

            checkbox = itemView.findViewById(R.id.row_analysis_checkbox);
            tubes = itemView.findViewById(R.id.row_analysis_tubes);
            label = itemView.findViewById(R.id.row_analysis_label);
            imgRefund = itemView.findViewById(R.id.row_analysis_refund);
            delay = itemView.findViewById(R.id.row_analysis_delay);
            delayValue = itemView.findViewById(R.id.row_analysis_delay_value);
            temperature = itemView.findViewById(R.id.row_analysis_temperature);
            temperatureValue = itemView.findViewById(R.id.row_analysis_temperature_value);
            preAnalytic = itemView.findViewById(R.id.row_analysis_preanalytic);
            comment = itemView.findViewById(R.id.row_analysis_comment);
            detail = itemView.findViewById(R.id.row_analysis_detail);
        }
    }

    private static class TubeImageSync extends PadAsyncTask<TubeBeans, Void, TubeBeans> {

        private final ImageView mImageView;


        public TubeImageSync(Context pContext, Environment pEnvironment, ImageView pImageView) {
            super(pContext, pEnvironment);
            mImageView = pImageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TubeBeans doIt(TubeBeans... pTubeBeans) throws DaoException, LoginException {

            // Only the first bean passed to execute is used.
            TubeBeans bean = pTubeBeans[0];

            // A download is tried only when the tube has an enclosure with a current file name.
            // Without one, or on an HTTP error status, null is returned and the image is cleared
            // on success.
            if (bean.getEnclosure() != null
                    && bean.getEnclosure().getCurrentFileName() != null) {
                try {
                    new EnclosureDaoImpl(getContext()).downloadImage(getEnvironment(), bean.getEnclosure(), mImageView);
                    
                    return bean;
                }
                catch (HttpStatusCodeException e) {
                    // HTTP error status: no image
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<TubeBeans> pTubeBeansAsyncTaskResult) {
            super.onPostExecute(pTubeBeansAsyncTaskResult);

        }

        @Override
        protected void onSuccessExecute(TubeBeans bean) {
            if (bean == null || bean.getEnclosure().getLink() == null) {
                mImageView.setImageBitmap(null);

            }
            else {
                // The enclosure link is resolved against the app's files directory, and an
                // unreadable or undecodable file clears the image.
                File img = new File(getContext().getFilesDir(), bean.getEnclosure().getLink());
                Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                if (bitmap == null) {
                    mImageView.setImageBitmap(null);
                    return;
                }
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);
                // The height is capped at 32dp. At density 2.0 the cap is 64px, so a 100px bitmap
                // is shown 64px high and a 40px bitmap keeps its 40px.
                LinearLayout.LayoutParams params = (bitmap.getHeight() > dp) ?
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bitmap.getHeight());

                mImageView.setLayoutParams(params);

                // The cast assumes the context is an Activity. Once that activity is destroyed,
                // Glide is not called, so nothing loads into a view of a finished screen. The
                // override keeps Glide at the bitmap's own pixel size.
                Activity activity = (Activity)getContext();

                if (! activity.isDestroyed()) {
                    Glide
                            .with(getContext().getApplicationContext())
                            .applyDefaultRequestOptions(
                                    new RequestOptions()
                                    .override(bitmap.getWidth(), bitmap.getHeight())
                            )
                            .load(bitmap)
                            .into(mImageView);
                }
            }
        }

    }

    /**
     * onSelectedItem, called for row clicks, comes from SelectedListener. This interface adds the
     * callback for the detail button.
     */
    public interface AnalysisSelectedListerner extends SelectedListener {
        void onSelectedDetailItem(Context pContext, Environment pEnvironment, View pView, int pPosition);
    }
}
