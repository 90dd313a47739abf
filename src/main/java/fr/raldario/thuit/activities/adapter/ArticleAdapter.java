/*
 * Shows the lines of an order as read-only rows in a RecyclerView. Each row shows its quantity,
 * then looks up the article by its server key in the local SQL DAO and fills in the label and
 * code. If the article's enclosure already has a local link, Glide loads that file from the app's
 * files directory. Otherwise an ArticleImageSync task is stored in the image view's tag and
 * started; it downloads the enclosure and shows it only if the tag still points to it when it
 * finishes. setOrderLines must be called before rows are bound.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.sql.ArticleDaoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Adapter utilisé pour l'affichage des articles commandés
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
    /**
     * Log
     */
    private static final String TAG = "fr.raldario";
    /**
     * Liste des objets commandés
     */
    private List<OrderLineBeans> mOrderLines;
    /**
     * Must be an Activity: onBindViewHolder casts it to check isDestroyed before loading images,
     * and it also provides the files directory and the DAO context.
     */
    protected Context mContext;
    protected Environment mEnvironment;

    public ArticleAdapter(final Context pContext, final Environment pEnvironment) {
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
    }

    /**
     * getter de la liste des objets commandés
     *
     * @return la liste des objets commandés
     */
    public List<OrderLineBeans> getOrderLines() {
        return mOrderLines;
    }

    /**
     * Positionne la liste des objets commandés
     *
     * @param pOrderLines liste des objets commandés
     */
    public void setOrderLines(Collection<OrderLineBeans> pOrderLines) {
        // Copies the collection, so later changes to the caller's collection do not reach the
        // rows; a null argument throws NullPointerException. The view is not notified here, so the
        // caller must trigger a refresh.
        this.mOrderLines = new ArrayList<>(pOrderLines);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View articleView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_article, parent, false);

        ArticleViewHolder viewHolder = new ArticleViewHolder(articleView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, final int position) {
        OrderLineBeans orderLineBeans = mOrderLines.get(position);
        holder.quantity.setText(String.valueOf(orderLineBeans.getQuantity()));
        // Holders are recycled, so text from the previous row is cleared before the lookup;
        // clearing the tag makes any image task started for the previous row find a different tag
        // and leave this view alone.
        holder.name.setText("");
        holder.code.setText("");
        holder.image.setTag(R.id.row_article_image, null);
        try {
            // The lookup runs on the UI thread at each bind; when it fails, the exception is only
            // recorded and the row keeps its cleared name, code and tag.
            ArticleBeans articleBeans = new ArticleDaoImpl(mContext).findByServerPK(mEnvironment,
                    orderLineBeans.getArticlePK());
            if (articleBeans != null) {
                holder.name.setText(articleBeans.getLabel());
                holder.code.setText(articleBeans.getCode());
                // A non-null link is a path relative to getFilesDir, so the image is already on
                // the device and no download is needed.
                if (articleBeans.getEnclosure().getLink() != null) {
                    File imgFile = new File(mContext.getFilesDir(), articleBeans.getEnclosure().getLink());
                    // Glide is skipped once the activity is destroyed; it is given the application
                    // context rather than the activity.
                    if (!((Activity) mContext).isDestroyed()) {
                        Glide.with(mContext.getApplicationContext()).load(imgFile).into(holder.image);
                    }
                } else {
                    // Blanks the picture so a recycled row does not show the previous article's
                    // image while the download runs.
                    holder.image.setImageBitmap(null);
                    ArticleImageSync sync = new ArticleImageSync(holder.image, holder.progress);
                    // The tag is set before execute so onSuccessExecute can tell whether this task
                    // is still the one for the view.
                    holder.image.setTag(R.id.row_article_image, sync);
                    sync.execute(articleBeans);
                }
            }
        } catch (DaoException pE) {
            // Impossible de faire le findByServerPK de l'article
            FirebaseCrashlytics.getInstance().recordException(pE);
        }
        // Always disabled and buttons hidden: this adapter only displays quantities and never
        // changes them.
        holder.quantity.setEnabled(false);
        holder.minus.setVisibility(View.GONE);
        holder.plus.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be attached before setOrderLines is
        // called.
        return mOrderLines == null ? 0 : mOrderLines.size();
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {
        EditText quantity;
        ImageView image;
        ProgressBar progress;
        TextView name;
        TextView code;
        Button minus;
        Button plus;

        ArticleViewHolder(View itemView) {
            super(itemView);
            this.quantity = (EditText) itemView.findViewById(R.id.row_article_quantity);
            this.image = (ImageView) itemView.findViewById(R.id.row_article_image);
            this.progress = (ProgressBar) itemView.findViewById(R.id.row_article_progress);
            this.name = (TextView) itemView.findViewById(R.id.row_article_name);
            this.code = (TextView) itemView.findViewById(R.id.row_article_code);
            this.minus = (Button) itemView.findViewById(R.id.row_article_minus);
            this.plus = (Button) itemView.findViewById(R.id.row_article_plus);
        }
    }

    /**
     * Shows the progress bar, downloads the enclosure in the background, then loads it into the
     * row if the row still belongs to this task. It holds the views strongly.
     */
    private class ArticleImageSync extends PadAsyncTask<ArticleBeans, Void, ArticleBeans> {

        private ImageView mImageView;
        private ProgressBar mProgressBar;

        ArticleImageSync(ImageView pImageView, ProgressBar pProgressBar) {
            super(ArticleAdapter.this.mContext, ArticleAdapter.this.mEnvironment);
            mImageView = pImageView;
            mProgressBar = pProgressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArticleBeans doIt(ArticleBeans... pArticleBeans) throws DaoException, LoginException {
            ArticleBeans articleBeans = pArticleBeans[0];
            // With no current file name the article has no image; null is returned and
            // onSuccessExecute clears the picture.
            if (articleBeans.getEnclosure().getCurrentFileName() != null) {
                // onSuccessExecute shows an image only if the link is non-null after this download
                // call; an HTTP error status also yields null and a cleared picture.
                if (articleBeans.getEnclosure().getLink() == null) {
                    try {
                        // télécharge la pièce jointe si le lien est absent
                        new EnclosureDaoImpl(ArticleAdapter.this.mContext)
                                .download(ArticleAdapter.this.mEnvironment, articleBeans.getEnclosure());
                    } catch (HttpStatusCodeException e) {
                        // impossible de faire le download
                        return null;
                    }
                }
                // Also returned when the link was already present, so the image is loaded from the
                // existing file.
                return articleBeans;
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(ArticleBeans pArticleBeans) {
            // Another bind has replaced or cleared the tag, so this result belongs to an older row
            // and is dropped.
            if (mImageView.getTag(R.id.row_article_image) != this) {
                return;
            }
            if (pArticleBeans != null && pArticleBeans.getEnclosure().getLink() != null) {
                File imgFile = new File(ArticleAdapter.this.mContext.getFilesDir(), pArticleBeans.getEnclosure().getLink());
                if (!((Activity) getContext()).isDestroyed()) {
                    Glide.with(ArticleAdapter.this.mContext.getApplicationContext()).load(imgFile).into(mImageView);
                }
            } else {
                mImageView.setImageBitmap(null);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArticleBeans> pArticleBeansAsyncTaskResult) {
            super.onPostExecute(pArticleBeansAsyncTaskResult);
            // The progress bar is hidden after the parent's handling, on every completion that
            // goes through onPostExecute, whatever the result.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
