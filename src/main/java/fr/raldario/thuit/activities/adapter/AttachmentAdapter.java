/*
 * Feeds a RecyclerView with the attachment rows of one appointment. Each row shows an image
 * preview loaded in the background and a document-type button whose label comes from the local
 * catalog. Binding a row starts an AttachmentFileSync, which downloads the enclosure when it has
 * no local link yet and then hands the file to Glide. mCurrentTasks maps each preview ImageView to
 * its newest task, so a recycled row ignores results from older tasks. Taps on the preview and on
 * the type button go to the AttachmentSelectedListerner with the row's adapter position.
 * getItemCount reports zero until setAttachments has been called.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AttachmentsActivity;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpStatusCodeException;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private Context                                  mContext;
    private Environment                              mEnvironment;
    private AppointmentBeans                         mAppointment;
    private List<FactBeans>                          mAttachments;
    /**
     * Maps a document type server PK to its catalog label and is filled lazily by
     * onBindViewHolder, so each found type is queried only once. A key whose lookup finds no
     * catalog is not cached and is queried again on every bind.
     */
    private Map<String, String>                      mCataloguesType;
    private AttachmentSelectedListerner              mSelectedListener;
    /**
     * Only stored and returned here; the adapter does not use it when binding.
     */
    private Integer                                  mSelectedItem;
    /**
     * When false, editable rows get no click listener on the type button, so their type cannot be
     * changed from the list.
     */
    private boolean                                  mEditable;
    /**
     * Keyed by the preview ImageView of each holder. Each bind overwrites the entry, and the task
     * callbacks compare themselves with it to know whether they still own the row.
     */
    private Map<ImageView, AttachmentFileSync>       mCurrentTasks = new HashMap<ImageView, AttachmentFileSync>();

    public AttachmentAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment, boolean pEditable) {
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
        mCataloguesType = new HashMap<String, String>();
        this.mAppointment = pAppointment;
        this.mEditable = pEditable;
    }

    @Override
    public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup pViewGroup, int pI) {
        View view = LayoutInflater.from(pViewGroup.getContext()).inflate(R.layout.row_attachment, pViewGroup, false);
        return new AttachmentViewHolder(view);

    }

    public void setAttachments(List<FactBeans> pAttachments) {
        this.mAttachments = pAttachments;
    }

    public void setSelectedItem(Integer pSelectedItem) {
        this.mSelectedItem = pSelectedItem;
    }

    public Integer getSelectedItem() {
        return this.mSelectedItem;
    }

    @Override
    public void onBindViewHolder(final AttachmentAdapter.AttachmentViewHolder pAttachmentViewHolder, int pI) {
        // Every bind starts a new AttachmentFileSync; only the latest task of a holder's ImageView
        // updates the row.
        FactBeans fact = mAttachments.get(pI);
        final EnclosureBeans enclosure = fact.getEnclosure();
        // The task holds the holder's views, not a position, so its callbacks act on whatever row
        // those views show when it finishes.
        AttachmentFileSync fileSync = new AttachmentFileSync(pAttachmentViewHolder.preview, pAttachmentViewHolder.progress);
        // The task is registered before execute so the ownership checks in its callbacks already
        // see it as the current task.
        mCurrentTasks.put(pAttachmentViewHolder.preview, fileSync);
        fileSync.execute(fact);
        pAttachmentViewHolder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The link is read at click time, not at bind time. The click is forwarded only
                // once the link names a file that exists in the app's private files directory, so
                // tapping before the download ends does nothing.
                String file = enclosure.getLink();
                if (file != null) {
                    File ressource = mContext.getFileStreamPath(file);
                    if (ressource != null && ressource.exists()) {
                        if (mSelectedListener != null) {
                            // getAdapterPosition is read at click time so it stays right after
                            // items move; it is RecyclerView.NO_POSITION (-1) while the row is
                            // being removed.
                            mSelectedListener.onSelectedPreview(mContext, mEnvironment, pAttachmentViewHolder.itemView, pAttachmentViewHolder.getAdapterPosition());
                        }
                    }
                }
            }
        });
        // The lookup runs on the UI thread during bind. If no catalog matches or the query fails,
        // label stays null and the button shows no text.
        String key = fact.getDocumentTypePk();
        String label = mCataloguesType.get(key);
        if (label == null) {
            CatalogDaoImpl catalogDao = new CatalogDaoImpl(mContext);
            CatalogBeans catalog;
            try {
                catalog = catalogDao.findByServerPK(mEnvironment, key, CatalogBeans.class);
                if (catalog != null) {
                    label = catalog.getLabel();
                    mCataloguesType.put(key, label);
                }
            } catch (DaoException e) {
                Log.e("fr.raldario", "Erreur lors du select", e);
            }
        }
        pAttachmentViewHolder.type.setText(label);

        // A row is editable when the fact is unsynced and belongs to this appointment, or when its
        // type is not a patient attachment type. For example, a synced fact whose type is in the
        // patient list is locked whatever its appointment. Because of short-circuiting,
        // isPatientAttachment and its query run only when the first test fails.
        if ((!fact.isSync() && fact.getFatherInternalId() == mAppointment.getId()) || !isPatientAttachment(key)) {
            // la fiche existe sur l'appareil et son rendez-vous est bien le bon ou n'est pas associé à un examen
            // on permet de la modifier.
            pAttachmentViewHolder.type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if(mEditable) {
                pAttachmentViewHolder.type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mSelectedListener != null) {
                            mSelectedListener.onSelectedType(mContext, mEnvironment, pAttachmentViewHolder.itemView, pAttachmentViewHolder.getAdapterPosition());
                        }
                    }
                });
            }
        } else {
            // la fiche n'existe pas sur l'appaeil ou elle est associé à un autre rendez-vous
            // on ne permet pas de la modifier.
            pAttachmentViewHolder.type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0);
            // Removes a listener that an earlier editable bind may have left on this recycled
            // button.
            pAttachmentViewHolder.type.setOnClickListener(null);
        }

        // Facts with a getDateO value are drawn in red and the rest in white; both branches set a
        // colour, so a recycled row never keeps the previous one.
        if (fact.getDateO() == null) {
            pAttachmentViewHolder.type.setTextColor(Color.WHITE);
        } else {
            pAttachmentViewHolder.type.setTextColor(Color.argb(255, 240, 51, 51));
        }
    }


    /**
     * Queries the catalog on every call for the document types whose ids are in the environment's
     * appointment document type list, then compares server PKs with equals. A null PK never
     * matches. A DaoException is logged and the type counts as not a patient attachment, which
     * leaves the row editable.
     */
    private boolean isPatientAttachment(String pDocumentTypePK) {
        ThuitCatalogDaoImpl catalogDao = new ThuitCatalogDaoImpl(mContext);
        List<CatalogBeans> patientAttachmentTypeList;
        try {
            patientAttachmentTypeList = catalogDao.findPatientAttachmentDocumentType(mEnvironment, mEnvironment.getParams().getAppointmentDocumentTypeIdList());
            for (CatalogBeans catalog : patientAttachmentTypeList) {
                if (catalog.getServerPK().equals(pDocumentTypePK)) {
                    return true;
                }
            }
        } catch (DaoException e) {
            Log.e("fr.raldario", "Erreur lors du select", e);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        if (mAttachments == null) {
            return 0;
        } else {
            return mAttachments.size();
        }
    }

    /**
     * Returns null before setAttachments; otherwise an index out of range throws as List.get does.
     */
    public FactBeans getItem(int pI) {
        if (mAttachments == null) {
            return null;
        } else {
            return mAttachments.get(pI);
        }
    }

    public AttachmentAdapter.AttachmentSelectedListerner getSelectedListener() {
        return this.mSelectedListener;
    }

    public void setSelectedListener(AttachmentAdapter.AttachmentSelectedListerner pAttachmentSelectedListerner) {
        this.mSelectedListener = pAttachmentSelectedListerner;
    }

    /**
     * Adds two row callbacks to SelectedListener, one for a preview tap and one for a type button
     * tap; each receives the row view and its adapter position.
     */
    public interface AttachmentSelectedListerner extends SelectedListener {
        public void onSelectedPreview(Context pContext, Environment pEnvironment, View pView, int pPosition);
        public void onSelectedType(Context pContext, Environment pEnvironment, View pView, int pPosition);
    }


    /**
     * Looks up the row's views once, so later binds do not search the layout again.
     */
    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout  contentView;
        ImageView       preview;
        Button          type;
        ProgressBar     progress;

        public AttachmentViewHolder(View pItemView) {
            super(pItemView);
            contentView = (RelativeLayout) pItemView.findViewById(R.id.row_attachment_contentView);
            preview = (ImageView) pItemView.findViewById(R.id.row_attachment_preview);
            type = (Button) pItemView.findViewById(R.id.row_attachment_type);
            progress = (ProgressBar) pItemView.findViewById(R.id.row_attachment_progress);
        }
    }

    /**
     * Takes one fact and yields either that fact, ready to display, or null when the download
     * answered with an HTTP error status. The preview is hidden and the spinner shown before the
     * work runs.
     */
    class AttachmentFileSync extends PadAsyncTask<FactBeans, Void, FactBeans> {

        private ImageView    mImageView;
        private ProgressBar  mProgressBar;

        AttachmentFileSync(ImageView pImageView, ProgressBar pProgressBar) {
            super(mContext, mEnvironment);
            this.mImageView = pImageView;
            this.mProgressBar = pProgressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE rather than GONE keeps the preview's space in the layout while it loads.
            this.mImageView.setVisibility(View.INVISIBLE);
            if(this.mProgressBar != null){
                this.mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected FactBeans doIt(FactBeans... pFactBeans) throws DaoException, LoginException, ResetException, UpdateException {
            // Only the first argument is read; onBindViewHolder passes exactly one fact.
            FactBeans fact = pFactBeans[0];
            EnclosureBeans enclosureBeans = fact.getEnclosure();
            // A fact whose enclosure already has a link is returned without any network call.
            // Otherwise EnclosureDaoImpl.download runs and the same fact object is returned.
            // onSuccessExecute shows it only if its enclosure link is set by then.
            if (enclosureBeans.getLink() == null) {
                EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(mContext);
                try {
                    enclosureDao.download(mEnvironment, fact);
                } catch (HttpStatusCodeException er) {
                    // An HTTP error status gives null, so the row shows no preview. The exceptions
                    // declared by doIt are thrown on to PadAsyncTask.
                    fact = null;
                }
            }
            return fact;
        }

        @Override
        protected void onSuccessExecute(FactBeans pResult) {
            // Skips display when there is no file name, or when AttachmentsActivity is no longer
            // active, or when the row has been rebound to another task.
            if (mCurrentTasks.get(this.mImageView) != this) {
                return;
            }
            if (pResult != null && pResult.getEnclosure() != null && pResult.getEnclosure().getLink() != null
                    && AttachmentsActivity.isActive()) {
                this.mImageView.setVisibility(View.VISIBLE);
                // The link is a file name resolved against the app's files directory, which is the
                // same place the preview click checks through getFileStreamPath.
                File file = new File(mContext.getFilesDir(), pResult.getEnclosure().getLink());
                // The placeholder drawable shows while Glide decodes the file.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.progress_horizontal_thuit);
                // The context is cast to Activity to check isDestroyed, and loading is skipped
                // once that activity is destroyed.
                if(!((Activity)getContext()).isDestroyed()) {
                    // Glide is bound to the application context, so the request is not tied to the
                    // activity's lifecycle.
                    Glide.with(this.getContext().getApplicationContext())
                            .setDefaultRequestOptions(options)
                            .load(file)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(this.mImageView);
                }
            }

        }

        @Override
        protected void onPostExecute(AsyncTaskResult<FactBeans> pResult) {
            super.onPostExecute(pResult);
            // Only the task that still owns the row hides the spinner, so an older task finishing
            // late cannot hide the spinner of a newer one. When no preview was loaded, the
            // ImageView stays INVISIBLE.
            if(this.mProgressBar != null && mCurrentTasks.get(this.mImageView) == this){
                this.mProgressBar.setVisibility(View.GONE);
            }

        }
    }

}
