/*
 * Shows biology analyses in a RecyclerView, grouped into sections and searchable. The constructor,
 * setAnalysis and the filter's publish step all go through loadBiologyAnalysis. That method copies
 * the list, rebuilds the title and subtitle maps from the catalog DAO, sorts the copy and
 * refreshes the view. Each row lists only the tubes that fit the sampler's phone sample type, and
 * a background task per tube fetches its image. The filter always searches mOriginAnalysis, which
 * it never changes, so an empty query brings the whole list back.
 */
package fr.raldario.thuit.activities.analysis.catalog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.CurrencySymbolConverter;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Adapter de liste d'analyses des nomenclatures
 */
public class CatalogAnalysisAdapter extends RecyclerSectionAdapter<CatalogAnalysisAdapter.BiologyHeaderViewHolder, CatalogAnalysisAdapter.BiologyViewHolder> implements Filterable {
    private static final String TAG = "fr.raldario";
    /**
     * Les références des composants graphiques présents dans la vue.
     */
    class BiologyViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView checkbox;
        LinearLayout tubes;
        TextView        label;
        ImageView       imgRefund;
        RelativeLayout  delay;
        TextView        delayValue;
        RelativeLayout  temperature;
        TextView        temperatureValue;
        TextView        preAnalytic;
        ImageButton     detail;

        /**
         * Each sub-view is looked up once here, so binding a row only reads these fields instead
         * of searching the view tree again.
         */
        public BiologyViewHolder(View itemView) {
            super(itemView);
            checkbox            = itemView.findViewById(R.id.row_analysis_checkbox);
            tubes               = itemView.findViewById(R.id.row_analysis_tubes);
            label               = itemView.findViewById(R.id.row_analysis_label);
            imgRefund           = itemView.findViewById(R.id.row_analysis_refund);
            delay               = itemView.findViewById(R.id.row_analysis_delay);
            delayValue          = itemView.findViewById(R.id.row_analysis_delay_value);
            temperature         = itemView.findViewById(R.id.row_analysis_temperature);
            temperatureValue    = itemView.findViewById(R.id.row_analysis_temperature_value);
            preAnalytic         = itemView.findViewById(R.id.row_analysis_preanalytic);
            detail              = itemView.findViewById(R.id.row_analysis_detail);
        }
    }

    /**
     * Holds only the label that onBindHeaderViewHolder fills with the section's title and subtitle
     * text.
     */
    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label           = itemView.findViewById(R.id.row_analysis_header_label);
        }
    }

    /**
     * The Activity given to the constructor. TubeImageSync later casts its context back to
     * Activity to check isDestroyed, so this must stay an Activity.
     */
    private Context mContext;
    /**
     * Passed to the catalog DAO lookups, to the sampler check in addTubes and to every tube image
     * task.
     */
    private Environment mEnvironment;
    /**
     * La liste des analyses biologiques une fois filtré.
     */
    private List<BiologyAnalysisBeans> mBiologyAnalysis;

    /**
     * La liste des analyses biologiques d'origine.
     */
    private List<BiologyAnalysisBeans> mOriginAnalysis;

    /**
     * Listener de clic sur un des enregistrements.
     */
    private SelectedListener mSelectedListener;

    /**
     * Permet de faciliter l'accès au nom des chapitres.
     */
    private Map<Long, CatalogBeans> titlesCache;
    /**
     * Works like titlesCache, but for subtitle catalogs keyed by server id. Both maps are rebuilt
     * on every load.
     */
    private Map<Long, CatalogBeans> subtitlesCache;

    /**
     * Filtre sur les analyses.
     */
    private ArrayFilter mFilter;

    /**
     * The given list becomes the unfiltered source. Only a sorted copy is shown, so the caller's
     * list keeps its own order.
     */
    public CatalogAnalysisAdapter(Activity pActivity, Environment pEnvironment, List<BiologyAnalysisBeans> pAnalysis) {
        super();
        mContext = pActivity;
        mEnvironment = pEnvironment;
        mOriginAnalysis = pAnalysis;
        loadBiologyAnalysis(pAnalysis);
    }

    /**
     * Replaces the source list and shows all of it again sorted, dropping any earlier filter
     * result until the filter runs again.
     */
    public void setAnalysis(List<BiologyAnalysisBeans> pAnalysis) {
        mOriginAnalysis = pAnalysis;
        loadBiologyAnalysis(pAnalysis);
    }

    /**
     * Renvoie le bean à la position donné
     *
     * @param pPosition la position dans la liste
     * @return l'analyse biologique à cette position
     */
    public BiologyAnalysisBeans getItem(int pPosition) {
        // The position indexes the sorted and filtered list, not the list given to the
        // constructor.
        return mBiologyAnalysis.get(pPosition);
    }

    /**
     * Charge les analyses biologiques en prenant en compte l'ordre de tri voulu.
     *
     * @param pUnsortedBiologyAnalysis  la liste non triée
     */
    private void loadBiologyAnalysis(List<BiologyAnalysisBeans> pUnsortedBiologyAnalysis) {
        // Sorting a copy keeps mOriginAnalysis and the caller's list in their own order.
        mBiologyAnalysis = new ArrayList<BiologyAnalysisBeans>(pUnsortedBiologyAnalysis);

        // Both catalog maps are read from the database again on every load, including after each
        // filter publish.
        titlesCache = cacheFromCatalogs(new CatalogDaoImpl(mContext).findByType(mEnvironment, CatalogDao.TYPE_ANALYSIS_TITLE));
        subtitlesCache = cacheFromCatalogs(new CatalogDaoImpl(mContext).findByType(mEnvironment, CatalogDao.TYPE_ANALYSIS_SUBTITLE));

        // Sorts by title, then subtitle, then label, then server id. An analysis whose title id is
        // not in the cache goes after those that have one. If both titles are missing, the
        // subtitles decide. For example, a row with a known title sorts before a row with none,
        // whatever their labels. The server id breaks label ties, so equal labels still get a
        // fixed order.
        Collections.sort(mBiologyAnalysis, (o1, o2) -> {
            int compareValue;
            // Gestion des titres
            CatalogBeans title1 = titlesCache.get(o1.getTitleId());
            CatalogBeans title2 = titlesCache.get(o2.getTitleId());
            if (title1 != null || title2 != null) {
                if (title1 == null) {
                    return 1;
                }
                if (title2 == null) {
                    return -1;
                }
                compareValue = title1.compareTo(title2);
                if (compareValue != 0) {
                    return compareValue;
                }
            }
            // Gestion des sous-titres
            CatalogBeans subtitle1 = subtitlesCache.get(o1.getSubTitleId());
            CatalogBeans subtitle2 = subtitlesCache.get(o2.getSubTitleId());
            if (subtitle1 != null || subtitle2 != null) {
                if (subtitle1 == null) {
                    return 1;
                }
                if (subtitle2 == null) {
                    return -1;
                }
                compareValue = subtitle1.compareTo(subtitle2);
                if (compareValue != 0) {
                    return compareValue;
                }
            }
            // Gestion des labels
            compareValue = o1.getLabel().compareTo(o2.getLabel());
            if (compareValue != 0) {
                return compareValue;
            }
            // Identifiant serveur
            return o1.getServerId().compareTo(o2.getServerId());
        });

        // Tells the RecyclerView to rebind every row and header against the new list.
        notifyDataSetChanged();
    }

    /**
     * Maps server id to catalog. If two catalogs share a server id, the later one in the list
     * replaces the earlier.
     */
    private Map<Long, CatalogBeans> cacheFromCatalogs(List<CatalogBeans> pCatalogs) {
        Map<Long, CatalogBeans> result = new HashMap<Long, CatalogBeans>(pCatalogs.size());
        for (CatalogBeans beans : pCatalogs) {
            result.put(beans.getServerId(), beans);
        }
        return result;
    }

    /**
     * Crée une ligne de la liste.
     *
     * @param parent   le groupe de composants graphique de la liste
     * @param viewType le type de vue de la ligne
     * @return une ligne de la liste
     */
    @Override
    public BiologyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one layout whatever the viewType; section headers are built
        // separately in onCreateHeaderViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis, parent, false);
        return new BiologyViewHolder(view);
    }

    /**
     * Mise à jour des données de la ligne.
     *
     * @param holder   la référence de la ligne.
     * @param position la position de la ligne dans la liste.
     */
    @Override
    public void onBindViewHolder(final BiologyViewHolder holder, int position) {
        // While this flag is set, RecyclerView does not put this holder back into its reuse pool.
        holder.setIsRecyclable(false);
        // The refund icon's drawable id comes from CurrencySymbolConverter and is set again on
        // each bind.
        initImageRefund(holder.imgRefund);
        BiologyAnalysisBeans beans = mBiologyAnalysis.get(position);
        // This list never shows the selection checkbox.
        holder.checkbox.setVisibility(View.GONE);
        addTubes(holder.tubes, beans.getTubeList());
        holder.label.setText(beans.getLabel());
        // A refund key of "0" makes the icon INVISIBLE, so it keeps its space. The delay,
        // temperature and alert views below use GONE and collapse instead.
        if ("0".equals(beans.getRefundPK())) {
            holder.imgRefund.setVisibility(View.INVISIBLE);
        } else {
            holder.imgRefund.setVisibility(View.VISIBLE);
        }
        if (beans.getTechnicalDelay() == null) {
            holder.delay.setVisibility(View.GONE);
        } else {
            holder.delay.setVisibility(View.VISIBLE);
        }
        // The text is set even when it is null, because the enclosing view is already hidden in
        // that case.
        holder.delayValue.setText(beans.getTechnicalDelay());
        if (beans.getStorageTemperature() == null) {
            holder.temperature.setVisibility(View.GONE);
        } else {
            holder.temperature.setVisibility(View.VISIBLE);
        }
        holder.temperatureValue.setText(beans.getStorageTemperature());
        if (beans.getPreAnalyticAlert() == null) {
            holder.preAnalytic.setVisibility(View.GONE);
        } else {
            holder.preAnalytic.setVisibility(View.VISIBLE);
        }
        holder.preAnalytic.setText(beans.getPreAnalyticAlert());
        // mutate() gives this button its own drawable state, so the red tint does not spread to
        // other rows that share the same drawable. The null filter clears a tint left by an
        // earlier bind.
        if (beans.getPreparationComment() == null) {
            holder.detail.getDrawable().mutate().setColorFilter(null);
        } else {
            holder.detail.getDrawable().mutate().setColorFilter(Color.argb(255,255,0,0), PorterDuff.Mode.SRC_ATOP);
        }
        // The position is read at click time with getAdapterPosition. setSelectedListener must be
        // called before any click, because the listener is used without a null check.
        holder.detail.setOnClickListener(view -> {
            mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
        });
    }

    private void initImageRefund(ImageView image) {
        CurrencySymbolConverter symbolConverter = new CurrencySymbolConverter(mContext);
        int drawableId = symbolConverter.getImageWithLocal();
        image.setImageResource(drawableId);
    }

    /**
     * All old tube views are removed first, so binding again does not stack duplicates. With the
     * Greiner phone sample key, only Greiner-form tubes are shown; otherwise only standard-form
     * tubes are. Each kept tube gets its own horizontal layout. The first kept tube has no label,
     * and later ones get an and/or label before them. For example, matching tubes A, B, C show as
     * A, then "and" B, then "or" C, according to each one's coordination id.
     */
    private void addTubes(LinearLayout parent, Collection<BiologicalAnalysisTubeBeans> pTubes) {
        parent.removeAllViews();
        boolean notFirst = false;
        for (BiologicalAnalysisTubeBeans tubeBio : pTubes) {
            TubeBeans tube = tubeBio.getTube();
            if ((!CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) && CatalogDao.TUBE_FORM_STANDARD.equals(tube.getFormId()))
                || (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) && CatalogDao.TUBE_FORM_GREINER.equals(tube.getFormId()))) {

                LinearLayout layout = new LinearLayout(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                layout.setLayoutParams(layoutParams);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                if (notFirst) {
                    layout.addView(createLabel(tubeBio));
                }
                layout.addView(createTube(tube));
                parent.addView(layout);

                // Only a tube that was actually shown counts as the first, so skipped tubes never
                // take the unlabelled slot.
                if (!notFirst) {
                    notFirst = true;
                }
            }
        }
    }

    /**
     * Picks the "and" or "or" string from the coordination id. Any other id leaves the TextView
     * empty, but the caller still adds it.
     */
    private TextView createLabel(BiologicalAnalysisTubeBeans bioTube) {
        TextView view = new TextView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(layoutParams);
        if (CatalogDao.TUBE_COORDINATOR_AND.equals(bioTube.getCoordinationId())) {
            view.setText(R.string.analysis_detail_label_and);
        } else if (CatalogDao.TUBE_COORDINATOR_OR.equals(bioTube.getCoordinationId())){
            view.setText(R.string.analysis_detail_label_or);
        }
        return view;
    }

    /**
     * The height is fixed at 32dp converted to pixels, which is 64px at density 2.0, and the width
     * wraps. A new image task starts for every tube on every bind.
     */
    private ImageView createTube(TubeBeans tube) {
        ImageView image = new ImageView(mContext);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(true);
        new TubeImageSync(mContext, mEnvironment, image).execute(tube);
        return image;
    }

    /**
     * Renvoie le nombre d'analyses biologiques dans la liste.
     *
     * @return le nombre de ligne de la liste.
     */
    @Override
    public int getItemCount() {
        // Counts the filtered list, so the count drops as a search narrows it.
        return mBiologyAnalysis.size();
    }

    @Override
    public long getHeaderId(int position) {
        BiologyAnalysisBeans analysis = mBiologyAnalysis.get(position);
        long result = 0;
        // The header id holds hash(titleId) in the high 32 bits and hash(subTitleId) in the low 32
        // bits, and a null id gives 0. For example, title 3 and subtitle 5 give (3 << 32) | 5. Rows
        // form one section only while this value stays the same across neighbouring positions.
        result = (analysis.getTitleId() != null ? (long) analysis.getTitleId().hashCode() : 0L) << 32;
        result |= (analysis.getSubTitleId() != null ? analysis.getSubTitleId().hashCode() & 0xFFFFFFFFL : 0L);
        return result;
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Header views use their own layout and holder type, separate from the rows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis_header, parent, false);
        return new BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder holder, int position) {
        // Reads the row at the given position. With no subtitle the text is the title alone, and a
        // missing title gives an empty prefix. For example, only subtitle "Sub" gives " - Sub",
        // and neither gives "".
        BiologyAnalysisBeans analysis = mBiologyAnalysis.get(position);
        CatalogBeans title = titlesCache.get(analysis.getTitleId());
        CatalogBeans subtitle = subtitlesCache.get(analysis.getSubTitleId());
        String text;
        if (subtitle == null) {
            text = (title == null ? "" : title.getLabel());
        } else {
            text = (title == null ? "" : title.getLabel()) + " - " + subtitle.getLabel();
        }
        holder.label.setText(text);
    }

    /**
     * Renvoie le listener de clic
     *
     * @return le listener de clic
     */
    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    /**
     * Fixe le listener de clic
     *
     * @param pSelectedListener le listener de clic
     */
    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    /**
     * Instancie le filtre
     *
     * @return le filtre
     */
    @Override
    public Filter getFilter() {
        // Built on first request and reused after that, so the adapter keeps a single filter.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Downloads a tube's enclosure image in doIt, then shows it from the app files directory in
     * onSuccessExecute, resizing the target ImageView to fit.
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
        protected TubeBeans doIt(TubeBeans... pTubeBeans) throws DaoException, LoginException {
            TubeBeans tube = pTubeBeans[0];
            if (tube.getEnclosure().getCurrentFileName() != null) {
                try {
                    new EnclosureDaoImpl(getContext()).downloadImage(getEnvironment(), tube.getEnclosure(), mImageView);
                    return tube;
                } catch (HttpStatusCodeException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<TubeBeans> pAsyncTaskResult) {
            super.onPostExecute(pAsyncTaskResult);
        }

        @Override
        protected void onSuccessExecute(TubeBeans pTubeBeans) {
            // A null tube, a missing link or an unreadable file all clear the image rather than
            // leave the previous one.
            if (pTubeBeans != null && pTubeBeans.getEnclosure().getLink() != null) {
                // The image is read from a file under getFilesDir() named by the enclosure link.
                Bitmap bitmap = BitmapFactory.decodeFile(
                        new File(getContext().getFilesDir(), pTubeBeans.getEnclosure().getLink()).getAbsolutePath());
                if (bitmap == null) {
                    mImageView.setImageBitmap(null);
                    return;
                }
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                int m32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);
                LinearLayout.LayoutParams layoutParams;
                // Caps the height at 32dp. For example, at density 3 the cap is 96px: a 200px
                // bitmap gets 96px and a 50px bitmap keeps 50px. This replaces the layout params
                // set in createTube.
                if (bitmap.getHeight() > m32) {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, m32);
                } else {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bitmap.getHeight());
                }
                mImageView.setLayoutParams(layoutParams);
                // Skips the Glide load once the activity is destroyed. The override asks Glide for
                // the bitmap's own width and height.
                if (!((Activity) getContext()).isDestroyed()) {
                    Glide.with(getContext().getApplicationContext())
                            .applyDefaultRequestOptions(new RequestOptions().override(bitmap.getWidth(), bitmap.getHeight()))
                            .load(bitmap)
                            .into(mImageView);
                }
            } else {
                mImageView.setImageBitmap(null);
            }
        }
    }
    /**
     * Le filtre qui effectue la recherche dans les analyses.
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                List<BiologyAnalysisBeans> list = new ArrayList<>(mOriginAnalysis);
                results.values = list;
                results.count = list.size();
            } else {
                String searchStr = constraint.toString().toLowerCase();
                List<BiologyAnalysisBeans> values = new ArrayList<>(mOriginAnalysis);
                int count = values.size();
                List<BiologyAnalysisBeans> result = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    BiologyAnalysisBeans bean = values.get(i);
                    String label = bean.getLabel();
                    String synonymous = bean.getSynonymous();
                    if (label != null && label.toLowerCase().contains(searchStr)) {
                        result.add(bean);
                    } else if (synonymous != null && synonymous.toLowerCase().contains(searchStr)) {
                        result.add(bean);
                    }
                }
                results.values = result;
                results.count = result.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results go through loadBiologyAnalysis, so they are sorted again and the catalog
            // maps are reloaded. mOriginAnalysis stays as it was for the next search.
            loadBiologyAnalysis((List<BiologyAnalysisBeans>) results.values);
        }
    }
}
