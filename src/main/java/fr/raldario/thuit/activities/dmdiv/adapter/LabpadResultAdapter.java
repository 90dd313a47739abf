/*
 * Lists the biology analyses available for one appointment as RecyclerView rows. Each row shows
 * the analysis label and looks for a result recorded for that analysis's LOINC code under the
 * LABPAD device. If a result exists, the row shows its value and batch with a trash button.
 * Otherwise it shows a measure button. When the appointment is over, both buttons are hidden, so
 * the row is read-only. Clicks are passed to the registered listener with the row's adapter
 * position, which the caller can resolve through getItem.
 */
package fr.raldario.thuit.activities.dmdiv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.util.Collections;
import java.util.List;

public class LabpadResultAdapter extends RecyclerView.Adapter<LabpadResultAdapter.LabpadResultViewHolder> {

    private Context mContext;
    private Environment mEnvironment;
    /**
     * Row order comes from this list: position N in the RecyclerView is element N here.
     */
    private List<BiologyAnalysisBeans> mAvailableTests;
    private AppointmentBeans mAppointment;

    /**
     * The position given to both callbacks is the holder's adapter position at click time, meant
     * to be resolved with getItem.
     */
    public interface LabPadResultSelectedListerner extends SelectedListener {

        void onSelectedMeasureItem(Context pContext, Environment pEnvironment, View pView, int pPosition);

        void onSelectedTrashItem(Context pContext, Environment pEnvironment, View pView, int pPosition);
    }

    private LabPadResultSelectedListerner mSelectedListener;

    public LabpadResultAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        // Starts as an empty immutable list, so getItemCount returns 0 until setAvailableTests is
        // called.
        mAvailableTests = Collections.emptyList();
        mAppointment = pAppointment;
    }

    public List<BiologyAnalysisBeans> getAvailableTests() {
        // Returns a read-only view of the list currently held; a later setAvailableTests replaces
        // the field, not this view's backing list.
        return Collections.unmodifiableList(mAvailableTests);
    }

    public void setAvailableTests(List<BiologyAnalysisBeans> pAvailableTests) {
        // Keeps the caller's list itself and does not notify the RecyclerView, so the caller has
        // to trigger a refresh after setting it.
        this.mAvailableTests = pAvailableTests;
    }

    @Override
    public LabpadResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_labpad_result, parent, false);
        return new LabpadResultViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LabpadResultViewHolder holder, int position) {

        final BiologyAnalysisBeans beans = mAvailableTests.get(position);
        // A null result selects the "not yet measured" layout in the else branch below.
        DmdivResultBeans result = getResult(beans.getLoincCode());
        holder.mName.setText(beans.getLabel());
        if (result != null) {
            // Result type 10: the value is a catalog key, shown by its label when known
            if (result.getResultType1().equals(10)) {
                CatalogDaoImpl dao = new CatalogDaoImpl(mContext);
                CatalogBeans beansCatalog = dao.findByPK(mEnvironment, result.getResultValue1());
                if (beansCatalog != null) {
                    holder.mValue.setText(beansCatalog.getLabel());
                } else {
                    holder.mValue.setText(result.getResultValue1());
                }
            } else {
                holder.mValue.setText(result.getResultValue1());
            }
            holder.mBatch.setText(mContext.getString(R.string.labpad_label_batch, result.getBatchNumber()));
            // Listeners are set on each bind because holders are recycled. The position is read
            // when the click happens, so it stays right if rows have moved since binding.
            holder.mTrash.setOnClickListener(v -> {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedTrashItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            });
            // Visibility is set explicitly in both branches because a recycled holder may still
            // show the other state's views.
            holder.mValue.setVisibility(View.VISIBLE);
            holder.mBatch.setVisibility(View.VISIBLE);
            if (mAppointment.isOver()) {
                holder.mTrash.setVisibility(View.GONE);
                holder.mMeasure.setVisibility(View.GONE);
            } else {
                holder.mTrash.setVisibility(View.VISIBLE);
                holder.mMeasure.setVisibility(View.GONE);
            }
        } else {
            // Same click-time position lookup as the trash button, but for starting a measurement.
            holder.mMeasure.setOnClickListener(v -> {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedMeasureItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            });
            holder.mValue.setVisibility(View.GONE);
            holder.mBatch.setVisibility(View.GONE);
            if (mAppointment.isOver()) {
                holder.mTrash.setVisibility(View.GONE);
                holder.mMeasure.setVisibility(View.GONE);
            } else {
                holder.mMeasure.setVisibility(View.VISIBLE);
                holder.mTrash.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans the appointment's results in order and returns the first one whose device id is LABPAD
     * and whose analysis code equals the given LOINC code, or null if none matches. For example,
     * with code "X", a LABPAD result coded "X" matches, but a result from another device with code
     * "X" does not.
     */
    private DmdivResultBeans getResult(String pLoinc) {
        for (DmdivResultBeans resp : mAppointment.getDmdivResultList()) {
            if (resp.getDmdivId().equals(CatalogDao.DMDIV_LABPAD)
                && resp.getDmdivAnalysisCode().equals(pLoinc)) {
                return resp;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mAvailableTests.size();
    }

    public BiologyAnalysisBeans getItem(int pPosition) {
        return mAvailableTests.get(pPosition);
    }

    public LabPadResultSelectedListerner getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(LabPadResultSelectedListerner pSelectedListener) {
        this.mSelectedListener = pSelectedListener;
    }

    /**
     * Looks up the row's views once per holder, so binding only sets text, visibility and
     * listeners.
     */
    class LabpadResultViewHolder extends RecyclerView.ViewHolder {
        private TextView mName;
        private TextView mValue;
        private TextView mBatch;

        private Button mMeasure;
        private ImageButton mTrash;

        LabpadResultViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.labpad_result_name);
            mValue = itemView.findViewById(R.id.labpad_result_value);
            mBatch = itemView.findViewById(R.id.labpad_result_batch);
            mMeasure = itemView.findViewById(R.id.labpad_result_measure);
            mTrash = itemView.findViewById(R.id.labpad_result_trash);
        }
    }
}
