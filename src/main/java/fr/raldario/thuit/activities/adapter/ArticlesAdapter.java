/*
 * Lists catalogue articles grouped by family in a sectioned RecyclerView, lets the user set a
 * quantity for each article and supports text search. The constructor loads the families from the
 * local catalogue, and setArticles sorts articles in that family order so that getHeaderId gives
 * consecutive rows of one family the same section. Quantities shown come from the current order
 * header's lines. A typed or button-set quantity passes first through QuantityFilter, which
 * rejects zero, non-numbers and values over the maximum, and then through QuantityTextWatcher,
 * which reports real changes to ArticlesSelectedListener. Images load in a static task that holds
 * weak references to the row views.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.sql.ArticleDaoImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Adapter utilisé pour l'affichage des articles
 */
public class ArticlesAdapter extends RecyclerSectionAdapter<ArticlesAdapter.ArticlesHeaderViewHolder, ArticlesAdapter.ArticlesViewHolder>
        implements Filterable {
    /**
     * Log
     */
    private static final String TAG = "fr.raldario";
    /**
     * Must be an Activity: the image task casts it to check isDestroyed before loading.
     */
    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * La commande
     */
    private OrderHeaderBeans mOrderHeader;
    /**
     * Liste des articles
     */
    private List<ArticleBeans> mArticles;
    /**
     * La liste des catagories d'articles
     */
    private List<CatalogBeans> mFamilies;
    /**
     * Listener appellé lors de la modification de la quantité d'article commandées
     */
    private ArticlesSelectedListener selectedListener;

    public ArticlesAdapter(final Context pContext, final Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        try {
            // The family list sets both the sort order and the header labels; a DAO failure is
            // only logged.
            mFamilies = new CatalogDaoImpl(pContext).findByType(pEnvironment, CatalogDao.TYPE_ARTICLE_FAMILY);
        } catch (DaoException pE) {
            Log.e(TAG, "Impossible de faire le select du catalogue", pE);
        }
    }


    /**
     * getter de la liste des articles
     *
     * @return la liste des articles
     */
    public List<ArticleBeans> getArticles() {
        return mArticles;
    }

    /**
     * Positionne la liste des articles
     *
     * @param pArticles liste des articles commandées
     */
    public void setArticles(List<ArticleBeans> pArticles) {
        this.mArticles = pArticles;
        // Sorts the caller's list in place, and the adapter keeps that same reference.
        // Collections.sort is stable, so articles within one family keep their incoming order.
        Collections.sort(pArticles, new ArticlesAdapter.ArticlesSorter(mFamilies));
    }

    /**
     * Positionne la commande
     *
     * @param pOrderHeader entete de la commande
     */
    public void setOrderHeader(OrderHeaderBeans pOrderHeader) {
        // getQuantity reads this header's lines, so the quantities shown follow it; no refresh is
        // triggered here.
        mOrderHeader = pOrderHeader;
    }


    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View articleView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_article, parent, false);

        // Each holder owns one watcher and one filter for its whole life; onBindViewHolder points
        // them at the bound position.
        ArticlesViewHolder viewHolder = new ArticlesViewHolder(articleView, new QuantityTextWatcher(), new QuantityFilter());
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ArticlesViewHolder holder, final int position) {
        // Positions must be updated before setText below, because setText runs the filter and the
        // watcher for this row. The text is set from the order's own quantity, so the watcher sees
        // old equal to new and reports nothing.
        holder.quantityTextWatcher.updatePosition(position);
        holder.quantityFilter.updatePosition(position);
        final ArticleBeans articleBeans = mArticles.get(position);
        // Re-enables the field, which onViewDetachedFromWindow may have disabled while it had
        // focus.
        holder.quantity.setEnabled(true);
        int quantity = getQuantity(articleBeans);
        // Zero is shown as an empty field, matching the filter that never lets a bare 0 in.
        if (quantity > 0) {
            holder.quantity.setText(String.valueOf(quantity));
        } else {
            holder.quantity.setText(null);
        }
        if (articleBeans != null) {
            holder.name.setText(articleBeans.getLabel());
            holder.code.setText(articleBeans.getCode());
            // A new task runs at each bind; replacing the tag makes an older task for this view
            // skip its result.
            ArticleImageSync sync = new ArticleImageSync(mContext, mEnvironment, holder.image, holder.progress);
            holder.image.setTag(R.id.row_article_image, sync);
            sync.execute(articleBeans);
        }

        holder.minus.setOnClickListener(view -> {
            // Reads the position at click time, since the holder may have moved since it was
            // bound.
            final ArticleBeans article = mArticles.get(holder.getAdapterPosition());
            int quantity1 = getQuantity(article);
            quantity1 = quantity1 - 1;
            if (quantity1 >= 0 && (article.getQuantityMax() == null || quantity1 <= article.getQuantityMax())) {
                // Setting the text runs the filter and watcher, which report the change. Example:
                // 1 becomes 0, the filter turns "0" into an empty field, and the watcher reads
                // that as 0 and reports 1 to 0.
                holder.quantity.setText(String.valueOf(quantity1));
            }

        });

        // Works like minus: the article's maximum and the filter's 999 cap are checked here.
        holder.plus.setOnClickListener(view -> {
            final ArticleBeans article = mArticles.get(holder.getAdapterPosition());
            int quantity2 = getQuantity(article);
            quantity2 = quantity2 + 1;
            // Example: with a maximum of 5 and a current quantity of 5, the new value 6 fails the
            // check and the field is left unchanged.
            if (quantity2 >= 0 && quantity2 <= 999 && (article.getQuantityMax() == null || quantity2 <= article.getQuantityMax())) {
                holder.quantity.setText(String.valueOf(quantity2));
            }

        });
    }

    /**
     * Scans the order lines for the first line with this article's server key; without a header or
     * a matching line the quantity is 0.
     */
    private int getQuantity(ArticleBeans pArticle) {
        int quantity = 0;
        if (mOrderHeader != null) {
            for (final OrderLineBeans orderLine : mOrderHeader.getOrderLineList()) {
                if (pArticle.getServerPK().equals(orderLine.getArticlePK())) {
                    quantity = orderLine.getQuantity();
                    break;
                }
            }
        }
        return quantity;
    }


    @Override
    public int getItemCount() {
        return mArticles == null ? 0 : mArticles.size();
    }

    @Override
    public long getHeaderId(int position) {
        final ArticleBeans articleBeans = mArticles.get(position);
        // Articles without a family get 0 as header id; a family key that is not a number throws
        // NumberFormatException.
        return (articleBeans.getFamilyPK() != null ? Long.parseLong(articleBeans.getFamilyPK()) : 0);
    }

    @Override
    public ArticlesHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View headerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_header, parent, false);
        return new ArticlesHeaderViewHolder(headerView);
    }

    @Override
    public void onBindHeaderViewHolder(ArticlesHeaderViewHolder viewholder, int position) {
        // The label comes from the family whose server key matches; with no family or no match the
        // header text is hidden.
        ArticleBeans articleBeans = mArticles.get(position);
        if (articleBeans.getFamilyPK() != null) {
            boolean bind = false;
            for (CatalogBeans catalog : mFamilies) {
                if (catalog.getServerPK().equals(articleBeans.getFamilyPK())) {
                    viewholder.detail.setText(catalog.getLabel());
                    viewholder.detail.setVisibility(View.VISIBLE);
                    bind = true;
                    break;
                }
            }
            if (!bind) {
                viewholder.detail.setVisibility(View.GONE);
            }
        } else {
            viewholder.detail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewDetachedFromWindow(final ArticlesAdapter.ArticlesViewHolder holder) {
        // A field hidden with focus is disabled here, and onBindViewHolder enables it again when
        // the holder is reused.
        super.onViewDetachedFromWindow(holder);
        // désactive la saisie de la quantité si elle a le focus quand la vue est détachée
        if (holder.quantity.hasFocus()) {
            ((EditText) holder.quantity).setEnabled(false);
        }
    }

    public ArticlesSelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(ArticlesSelectedListener pSelectedListener) {
        this.selectedListener = pSelectedListener;
    }

    @Override
    public Filter getFilter() {
        // A new filter at each call; its results replace the article list through setArticles.
        return new ArticlesAdapter.ArticlesFilter();
    }

    /**
     * Listener pour la modification de la quantité d'article
     */
    public interface ArticlesSelectedListener extends SelectedListener {
        /**
         * The watcher passes a null holder; the two quantities are the order's value and the value
         * parsed from the field.
         */
        void onQuantityChanged(Context pContext, Environment pEnvironment, ArticlesAdapter.ArticlesViewHolder pHolder, int pPosition, ArticleBeans pArticle, int pOldQuantity, int pNewQuantity);
    }

    /**
     * ViewHolder d'un article
     */
    public class ArticlesViewHolder extends RecyclerView.ViewHolder {
        EditText quantity;
        ImageView image;
        ProgressBar progress;
        TextView name;
        TextView code;
        Button minus;
        Button plus;
        QuantityTextWatcher quantityTextWatcher;
        QuantityFilter quantityFilter;

        ArticlesViewHolder(View itemView, QuantityTextWatcher pTextWatcher, QuantityFilter pQuantityFilter) {
            super(itemView);
            this.quantity = (EditText) itemView.findViewById(R.id.row_article_quantity);
            this.quantity.addTextChangedListener(pTextWatcher);
            this.quantity.setFilters(new InputFilter[]{pQuantityFilter});
            this.image = (ImageView) itemView.findViewById(R.id.row_article_image);
            this.progress = (ProgressBar) itemView.findViewById(R.id.row_article_progress);
            this.name = (TextView) itemView.findViewById(R.id.row_article_name);
            this.code = (TextView) itemView.findViewById(R.id.row_article_code);
            this.minus = (Button) itemView.findViewById(R.id.row_article_minus);
            this.plus = (Button) itemView.findViewById(R.id.row_article_plus);
            this.quantityTextWatcher = pTextWatcher;
            this.quantityFilter = pQuantityFilter;


        }

    }

    /**
     * Listener lancé à la modification de la quantité d'article
     */
    private class QuantityTextWatcher implements TextWatcher {
        /**
         * Row this watcher serves; one watcher lives per holder, so it is rewritten at each bind.
         */
        private int position;

        private void updatePosition(final int pPosition) {
            position = pPosition;
        }

        @Override
        public void beforeTextChanged(CharSequence pCharSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence pCharSequence, int start, int before, int count) {
            final ArticleBeans article = mArticles.get(position);
            int oldQuantity = getQuantity(article);
            int newQuantity = 0;
            try {
                // Empty or non-numeric text stays 0, so clearing the field reads as quantity 0.
                // Example: the order holds 3, the user clears the field, and the listener gets 3
                // to 0.
                newQuantity = Integer.parseInt(pCharSequence.toString());
            } catch (NumberFormatException pE) {
            }
            // A change is reported only when it differs from the order and respects the article's
            // maximum.
            if (newQuantity >= 0 && oldQuantity != newQuantity) {
                if (article.getQuantityMax() == null || newQuantity <= article.getQuantityMax()) {
                    selectedListener.onQuantityChanged(mContext, mEnvironment, null, position, article, oldQuantity, newQuantity);

                }
            }

        }

        @Override
        public void afterTextChanged(Editable pEditable) {
        }
    }

    /**
     * InputFilter pour la saisie des quantités
     */
    private class QuantityFilter implements InputFilter {
        /**
         * Row whose maximum applies; rewritten at each bind like the watcher's position.
         */
        private int position;

        private void updatePosition(final int pPosition) {
            position = pPosition;
        }

        @Override
        public CharSequence filter(CharSequence pCharSequence, int start, int end, Spanned pSpanned, int dstart, int dend) {
            // Builds the text as it would read with the typed characters replacing the selected
            // range: typing 5 after "12" gives "125".
            StringBuilder newText = new StringBuilder(pSpanned);
            newText.replace(dstart, dend, pCharSequence.subSequence(start, end).toString());
            // Returning "" drops the typed characters. Typing 0 into an empty field is refused,
            // while 0 after 1 gives 10 and is accepted.
            Integer newQuantity = null;
            try {
                newQuantity = Integer.valueOf(newText.toString());
                if (newQuantity == 0) {
                    return "";
                }
                final ArticleBeans article = mArticles.get(position);
                // The cap is the article's maximum, capped at 999, or 999 when there is none.
                // Example: maximum 20, text "2", typing 5 gives 25 > 20, refused.
                final int max = article.getQuantityMax() == null || article.getQuantityMax() >= 999 ? 999 : article.getQuantityMax();
                if (newQuantity.intValue() > max) {
                    return "";
                }

            } catch (NumberFormatException pE) {
                // Text that does not parse, such as "" after deleting every digit or a number
                // beyond int range, returns "". For a deletion the replacement is already empty,
                // so the deletion still happens.
                return "";
            }
            // Returning the source accepts the typed characters unchanged.
            return pCharSequence;
        }
    }

    /**
     * classe de tri des articles
     */
    private class ArticlesSorter implements Comparator<ArticleBeans> {
        /**
         * Position in this list gives an article's sort rank.
         */
        private final List<CatalogBeans> mFamilies;

        public ArticlesSorter(final List<CatalogBeans> pFamilies) {
            mFamilies = pFamilies;
        }

        @Override
        public int compare(ArticleBeans pArticleBeans, ArticleBeans pArticleBeans2) {
            final int fr1 = indexForFamily(pArticleBeans.getFamilyPK());
            final int fr2 = indexForFamily(pArticleBeans2.getFamilyPK());
            // Example: families [A, B] and articles in the order B1, no family, A1 sort as no
            // family (-1), A1 (0), B1 (1).
            return (fr1 < fr2 ? -1 : (fr1 == fr2 ? 0 : 1));
        }

        private int indexForFamily(final String pFamilyPK) {
            if (pFamilyPK == null) {
                // A null key and a key not found both give -1, so those articles sort together
                // ahead of every known family.
                return -1;
            }

            int index = 0;
            for (CatalogBeans catalog : mFamilies) {
                if (catalog.getServerPK().equals(pFamilyPK)) {
                    return index;
                }
                index = index + 1;
            }
            return -1;
        }
    }

    /**
     * Filter utilisé pour la recherche textuelle des articles
     */
    private class ArticlesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<ArticleBeans> articles = null;
            try {
                // Runs on the filter's worker thread; a DAO failure gives an empty list, so the
                // search shows no rows.
                articles = new ArticleDaoImpl(mContext).findBySearch(mEnvironment, charSequence.toString());
            } catch (DaoException pE) {
                articles = new LinkedList<>();
            }
            FilterResults results = new FilterResults();
            results.values = articles;
            results.count = articles.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // on met juste à jour la liste
            setArticles((List) filterResults.values);
            // setArticles has re-sorted the results by family, so the whole list is redrawn.
            notifyDataSetChanged();
        }
    }

    class ArticlesHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView detail;

        public ArticlesHeaderViewHolder(View itemView) {
            super(itemView);
            this.detail = (TextView) itemView.findViewById(R.id.row_header_label);
        }
    }

    /**
     * Static with weak references, so a pending task does not keep the row's views alive.
     */
    private static class ArticleImageSync extends PadAsyncTask<ArticleBeans, Void, ArticleBeans> {

        private final WeakReference<ImageView> mImageView;
        private final WeakReference<ProgressBar> mProgressBar;

        public ArticleImageSync(final Context pContext, final Environment pEnvironment, final ImageView pImageView, final ProgressBar pProgressBar) {
            super(pContext, pEnvironment);
            mImageView = new WeakReference<>(pImageView);
            mProgressBar = new WeakReference<>(pProgressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The image stays invisible unless a load starts in onSuccessExecute; an article
            // without a picture leaves an empty slot.
            mImageView.get().setVisibility(View.INVISIBLE);
            mProgressBar.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected ArticleBeans doIt(ArticleBeans... pArticleBeans) throws DaoException, LoginException {
            ArticleBeans articleBeans = pArticleBeans[0];
            // Same path as the order adapter: no file name gives null, and a missing link triggers
            // a download, where an HTTP error status also gives null.
            if (articleBeans.getEnclosure().getCurrentFileName() != null) {
                if (articleBeans.getEnclosure().getLink() == null) {
                    try {
                        // télécharge la pièce jointe si le lien est absent
                        new EnclosureDaoImpl(getContext()).download(getEnvironment(), articleBeans.getEnclosure());
                    } catch (HttpStatusCodeException e) {
                        // impossible de faire le download
                        return null;
                    }
                }
                return articleBeans;
            }
            return null;

        }

        @Override
        protected void onSuccessExecute(ArticleBeans pArticleBeans) {
            if (pArticleBeans != null && pArticleBeans.getEnclosure().getLink() != null) {
                final ImageView imageView = mImageView.get();
                // The view must still exist and still carry this task in its tag; otherwise a
                // later bind owns the row.
                if (imageView != null && imageView.getTag(R.id.row_article_image) == this) {
                    imageView.setVisibility(View.VISIBLE);
                    File imgFile = new File(getContext().getFilesDir(), pArticleBeans.getEnclosure().getLink());
                    // The placeholder shows while Glide decodes the file, then the picture
                    // cross-fades in.
                    RequestOptions options = new RequestOptions().placeholder(R.drawable.progress_horizontal_thuit);
                    if (!((Activity) getContext()).isDestroyed()) {
                        Glide.with(getContext().getApplicationContext())
                                .setDefaultRequestOptions(options)
                                .load(imgFile)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(mImageView.get());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArticleBeans> pArticleBeansAsyncTaskResult) {
            super.onPostExecute(pArticleBeansAsyncTaskResult);
            // Hidden on completion only if the progress bar has not been collected.
            final ProgressBar progressBar = mProgressBar.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }


}
