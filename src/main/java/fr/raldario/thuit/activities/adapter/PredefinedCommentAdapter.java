/*
 * Lists predefined catalog comments as checkable rows for a single appointment. A row shows as
 * checked when the appointment's sentence list already holds a sentence whose catalog key equals
 * the comment's server key. A tap on the row or on its checkbox goes to the SelectedListener with
 * the row's position. The comment list and the appointment are held by reference, not copied, and
 * both must be non-null before the first bind.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.util.List;

public class PredefinedCommentAdapter extends RecyclerView.Adapter<PredefinedCommentAdapter.CommentViewHolder> {
    private final Context mContext;
    private final Environment mEnvironment;
    private List<CatalogBeans> mComments;
    private AppointmentBeans mAppointment;

    /**
     * Null until setSelectedListener is called, and taps are ignored while it is null.
     */
    private SelectedListener mSelectedListener;

    public PredefinedCommentAdapter(Context pContext, Environment pEnvironment, List<CatalogBeans> pComments, AppointmentBeans pAppointment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mComments = pComments;
        mAppointment = pAppointment;
    }

    /**
     * Swaps the list reference, without copying it, and redraws every row.
     */
    public void setComments(List<CatalogBeans> pComments) {
        mComments = pComments;

        notifyDataSetChanged();
    }

    public CatalogBeans getItem(int pPosition) {
        return mComments.get(pPosition);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup pViewGroup, int pI) {
        View mViewResult = LayoutInflater.from(pViewGroup.getContext()).inflate(R.layout.row_predefined_comment, pViewGroup, false);
        return new CommentViewHolder(mViewResult);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentViewHolder pCommentViewHolder, final int pPosition) {
        CatalogBeans comment = mComments.get(pPosition);
        pCommentViewHolder.label.setText(comment.getLabel());

        // Scans the whole sentence list on each bind, and each sentence needs a non-null catalog
        // key. The checkbox reflects the sentence list only at bind time, so a change shows once
        // the adapter is notified and the row is rebound.
        boolean selected = false;
        for (SentenceBeans sentence : mAppointment.getSentenceList()) {
            if (sentence.getCatalogPK().equals(comment.getServerPK())) {
                selected = true;
                break;
            }
        }

        if (selected)
            pCommentViewHolder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
        else
            pCommentViewHolder.checkBox.setImageResource(R.drawable.ic_checkbox_uncheck);

        // One listener serves both the row and the checkbox, so either tap reports the same
        // position. That position is the one captured when the row was bound.
        View.OnClickListener lClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, pCommentViewHolder.itemView, pPosition);
                }
            }
        };

        pCommentViewHolder.itemView.setOnClickListener(lClickListener);
        pCommentViewHolder.checkBox.setOnClickListener(lClickListener);
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView checkBox;
        TextView label;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.row_comment_checkbox);
            label = itemView.findViewById(R.id.row_comment_label);
        }
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }
}
