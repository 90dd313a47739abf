/*
 * Shows the details of one biology analysis, received as a serialized extra built by newIntance,
 * and keeps it across recreation through onSaveInstanceState. onCreate fills fixed views from the
 * analysis: each optional field hides its view when null. addTubes then builds a row of tube
 * images, separated by "and"/"or" labels, keeping only tubes whose form matches the current
 * sampler. Each tube image starts as a 32dp-high placeholder. A TubeImageSync task downloads its
 * enclosure and, on success, decodes the file and hands the bitmap to Glide. openDocumentation
 * opens the documentary URL in an external viewer.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.CurrencySymbolConverter;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.io.File;
import java.util.Locale;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Activité de consultation d'une analyse.
 */
public class AnalysisDetailActivity extends ThuitActivity {

    private static final String TAG = "fr.raldario";

    /**
     * The same key is used for the launch extra in newIntance and for the saved state, so onCreate
     * can read either bundle the same way.
     */
    private static final String EXTRA_BIOLOGY_ANALYSIS =
            "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.BiologyAnalysis";

    /**
     * The analysis on display; set in onCreate, saved again in onSaveInstanceState and read later
     * by openDocumentation.
     */
    private BiologyAnalysisBeans mBiology;
    /**
     * Horizontal container that addTubes fills with tube images and labels; it must be looked up
     * before addTubes runs.
     */
    private LinearLayout mTubes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init view
        setContentView(R.layout.activity_analysis_detail);

        // Init bundle
        Bundle arguments = getIntent().getExtras();
        // After recreation the saved bundle replaces the launch extras, which works because
        // onSaveInstanceState writes mBiology under the same key.
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
        }

        // The activity expects to be started with the intent from newIntance, so that the extras
        // carry this key.
        mBiology = (BiologyAnalysisBeans) arguments.getSerializable(EXTRA_BIOLOGY_ANALYSIS);
        mTubes = (LinearLayout) findViewById(R.id.analysis_detail_tubes);

        // Get view
        TextView label = (TextView) findViewById(R.id.analysis_detail_label);
        TextView synonymous = (TextView) findViewById(R.id.analysis_detail_synonymous);
        ImageView refund = (ImageView) findViewById(R.id.analysis_detail_refund);
        TextView refundValue = (TextView) findViewById(R.id.analysis_detail_refund_value);
        ImageView outSourcing = (ImageView) findViewById(R.id.analysis_detail_outsourcing);
        TextView preanalytic = (TextView) findViewById(R.id.analysis_detail_preanalytic);
        TextView volume = (TextView) findViewById(R.id.analysis_detail_volume);
        TextView delay = (TextView) findViewById(R.id.analysis_detail_delay);
        TextView temperature = (TextView) findViewById(R.id.analysis_detail_temperature);
        TextView result = (TextView) findViewById(R.id.analysis_detail_result_delay);
        TextView comment = (TextView) findViewById(R.id.analysis_detail_comment);
        Button documentation = (Button) findViewById(R.id.analysis_detail_link);

        // Init view
        initRefund(refund);

        // Init data
        setTitle(mBiology.getCode());
        // Relies on mTubes having been assigned above; tubes are appended in the order of
        // getTubeList.
        addTubes();
        label.setText(mBiology.getLabel());
        if (mBiology.getSynonymous() == null) {
            synonymous.setVisibility(View.GONE);
        } else {
            synonymous.setText(mBiology.getSynonymous());
        }
        // Only the exact string "0" hides the refund icon; a null key leaves it visible because
        // "0".equals(null) is false.
        if ("0".equals(mBiology.getRefundPK())) {
            refund.setVisibility(View.GONE);
        } else {
            refund.setVisibility(View.VISIBLE);
        }
        // la sous-traitance est inversée par rapport à la remboursabilité...
        if ("0".equals(mBiology.getSubcontractedAnalysisPK())) {
            outSourcing.setVisibility(View.VISIBLE);
        } else {
            outSourcing.setVisibility(View.GONE);
        }
        if (mBiology.getPrice() == null) {
            refundValue.setVisibility(View.GONE);
        } else {
            // Uses the device locale, so a price of 12.5 shows as "12.50" in an English locale and
            // "12,50" in a French one.
            refundValue.setText(String.format(Locale.getDefault(), "%.2f",
                    mBiology.getPrice().floatValue()));
        }
        if (mBiology.getPreAnalyticAlert() == null) {
            preanalytic.setVisibility(View.GONE);
        } else {
            preanalytic.setText(mBiology.getPreAnalyticAlert());
        }
        if (mBiology.getCollectedVolume() == null) {
            volume.setVisibility(View.GONE);
        } else {
            volume.setText(mBiology.getCollectedVolume());
        }
        if (mBiology.getTechnicalDelay() == null) {
            delay.setVisibility(View.GONE);
        } else {
            delay.setText(mBiology.getTechnicalDelay());
        }
        if (mBiology.getStorageTemperature() == null) {
            temperature.setVisibility(View.GONE);
        } else {
            temperature.setText(mBiology.getStorageTemperature());
        }
        if (mBiology.getResultDelay() == null) {
            result.setVisibility(View.GONE);
        } else {
            result.setText(mBiology.getResultDelay());
        }
        if (mBiology.getPreparationComment() == null) {
            comment.setVisibility(View.GONE);
        } else {
            comment.setText(mBiology.getPreparationComment());
        }
        // openDocumentation reads the URL without a null check, so the button must stay hidden
        // when there is none.
        if (mBiology.getDocumentaryUrl() == null) {
            documentation.setVisibility(View.GONE);
        }
    }

    /**
     * The currency icon resource comes from CurrencySymbolConverter, built on the application
     * context.
     */
    private void initRefund(ImageView image) {
        CurrencySymbolConverter converter = new CurrencySymbolConverter(getApplicationContext());
        image.setImageResource(converter.getImageWithLocal());
    }

    /**
     * With the Greiner sampler only Greiner-form tubes are kept, and with any other sampler only
     * standard-form tubes are kept. Tubes of other forms are skipped in both cases. For kept tubes
     * A, B and C the row becomes A, label(B), B, label(C), C. The labels are taken from the later
     * tube's coordination id.
     */
    private void addTubes() {
        boolean firstTube = true;
        // on ajoute les tubes
        for (BiologicalAnalysisTubeBeans linkTube : mBiology.getTubeList()) {
            // on exclut les tubes d'un type différent de celui du sampler utilisé
            TubeBeans tube = linkTube.getTube();
            // Si le sampler est le Greiner, et le tube est d'un type Greiner
            // ou si le sampler est autre que le Greiner, et que le tube est un standard, on l'inclut.
            if ((!CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler()
                    .getPhoneSamplePK()) &&
                    CatalogDao.TUBE_FORM_STANDARD.equals(tube.getFormId())) ||
                    (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(
                            mEnvironment.getSampler().getPhoneSamplePK()) &&
                            CatalogDao.TUBE_FORM_GREINER.equals(tube.getFormId()))) {
                // on ajoute le label si c'est un tube autre que le premier
                if (firstTube) {
                    // do nothing
                } else {
                    // The separator belongs to the tube it precedes, so its coordination id
                    // decides between "and" and "or".
                    mTubes.addView(createLabel(linkTube));
                }
                ImageView imageView = createTube(tube);
                mTubes.addView(imageView);
                if (firstTube) {
                    firstTube = false;
                }
            }
        }
    }

    /**
     * When the coordination id is neither the AND nor the OR constant, an empty TextView is still
     * returned and added to the row.
     */
    private TextView createLabel(BiologicalAnalysisTubeBeans bioTube) {
        TextView label = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(params);
        if (CatalogDao.TUBE_COORDINATOR_AND.equals(bioTube.getCoordinationId())) {
            label.setText(R.string.analysis_detail_label_and);
        } else if (CatalogDao.TUBE_COORDINATOR_OR.equals(bioTube.getCoordinationId())) {
            label.setText(R.string.analysis_detail_label_or);
        }
        return label;
    }

    /**
     * The ImageView is returned right away with a height of 32dp converted to pixels, for example
     * 64 px at density 2.0. The bitmap arrives later through TubeImageSync, which also resets the
     * height.
     */
    private ImageView createTube(TubeBeans tube) {
        ImageView image = new ImageView(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0F, metrics));
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(true);
        // One task per tube; the activity is passed as context, which onSuccessExecute later casts
        // back to Activity.
        new TubeImageSync(this, mEnvironment, image).execute(tube);

        return image;
    }

    public void openDocumentation(View v) {
        String url;
        if (mBiology.getDocumentaryUrl().startsWith("http://") ||
                mBiology.getDocumentaryUrl().startsWith("https://")) {
            url = mBiology.getDocumentaryUrl();
        } else {
            url = "http://" + mBiology.getDocumentaryUrl();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Only pBio is put in the bundle; the analysis must be Serializable, because it travels
     * through the intent.
     */
    public static Intent newIntance(Context pContext, Environment pEnvironment,
                                    BiologyAnalysisBeans pBio) {
        Intent intent = new Intent(pContext, AnalysisDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_BIOLOGY_ANALYSIS, pBio);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analysis_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The action-bar home button closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that onCreate can rebuild the screen from savedInstanceState.
        outState.putSerializable(EXTRA_BIOLOGY_ANALYSIS, mBiology);
    }

    /**
     * Static nested class, so it holds only the target ImageView and no reference to the activity.
     * The context it works with comes through PadAsyncTask.
     */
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
        protected TubeBeans doIt(TubeBeans... params) throws DaoException, LoginException {
            // Only the first tube is handled; createTube always passes exactly one.
            TubeBeans param = params[0];
            // Without a current file name nothing is downloaded and null is returned, which
            // onSuccessExecute treats by clearing the image.
            if (param.getEnclosure().getCurrentFileName() != null) {
                try {
                    EnclosureDaoImpl dao = new EnclosureDaoImpl(getContext());
                    dao.downloadImage(getEnvironment(), param.getEnclosure(), mImageView);

                    return param;
                } catch (HttpStatusCodeException e) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<TubeBeans> result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccessExecute(TubeBeans result) {
            // The bitmap is read back from the file under getFilesDir() named by the enclosure
            // link. A null result or a missing link clears the image.
            if (result != null && result.getEnclosure().getLink() != null) {
                // load bitmap
                String fullPath = new File(getContext().getFilesDir(),
                        result.getEnclosure().getLink()).getAbsolutePath();
                // A file that cannot be decoded also clears the image instead of keeping the
                // placeholder.
                Bitmap bm = BitmapFactory.decodeFile(fullPath);
                if (bm == null) {
                    mImageView.setImageBitmap(null);
                    return;
                }

                // ImageView max height or current height ?
                int maxHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        32.0F,
                        getContext().getResources().getDisplayMetrics());

                // change ImageView layout
                LinearLayout.LayoutParams params;
                // Height is capped at 32dp: at density 2.0 the cap is 64 px, so a 100 px bitmap
                // gets 64 and a 40 px bitmap keeps 40.
                if (bm.getHeight() > maxHeight) {
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, maxHeight);
                } else {
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, bm.getHeight());
                }
                mImageView.setLayoutParams(params);

                // final update
                if (!((Activity) getContext()).isDestroyed()) {
                    // Glide is asked for the bitmap's own pixel size, and the ImageView's bounds
                    // then scale it into the layout height set above.
                    RequestOptions requestOptions = new RequestOptions()
                            .override(bm.getWidth(), bm.getHeight());
                    Glide.with(getContext().getApplicationContext())
                            .applyDefaultRequestOptions(requestOptions)
                            .load(bm)
                            .into(mImageView);
                }
            } else {
                mImageView.setImageBitmap(null);
            }
        }
    }
}
