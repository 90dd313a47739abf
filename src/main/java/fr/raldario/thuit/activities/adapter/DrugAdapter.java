/*
 * Lists drugs of one type in a RecyclerView and supports selecting several rows. setDrugs keeps
 * only drugs whose type id equals the type given at construction, then refreshes the view. Each
 * bind looks up the medication label by drug id, formats the last-taken date and time, and colours
 * the row by whether its position is in the selected set. Taps and long presses go to an optional
 * SelectedListener. cellSelected toggles a position but does not refresh, so the caller must
 * rebind the row for its colour to change.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.dao.sql.MedicationDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DrugBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.DrugViewHolder> {
    private static final String TAG = "fr.raldario";
    private Context mContext;
    private Environment mEnvironment;
    private List<DrugBeans> mDrugs;
    /**
     * Type id a drug must have to be listed.
     */
    private long mTypeId;
    private SelectedListener selectedListener;
    /**
     * Selected rows are stored as adapter positions, not as drugs, and setDrugs does not clear
     * them.
     */
    private Set<Integer> mSelectedIndexes;

    public DrugAdapter(Context pContext, Environment pEnvironment, long pTypeId) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mTypeId = pTypeId;
        mSelectedIndexes = new HashSet<Integer>();
    }

    public void setDrugs(Collection<DrugBeans> pDrugs) {
        List<DrugBeans> drugs = new ArrayList<DrugBeans>();
        for (DrugBeans drug : pDrugs) {
            // Example: with mTypeId 2, drugs of types 1, 2 and 2 leave two rows.
            if (drug.getTypeId().equals(mTypeId)) {
                drugs.add(drug);
            }
        }
        this.mDrugs = drugs;
        notifyDataSetChanged();
    }

    public void cellSelected(int pPosition) {
        // Toggle: calling again with the same position deselects it.
        if (mSelectedIndexes.contains(pPosition)) {
            mSelectedIndexes.remove(pPosition);
        } else {
            mSelectedIndexes.add(pPosition);
        }
    }

    public boolean hasRowSelected() {
        return !mSelectedIndexes.isEmpty();
    }

    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    @Override
    public DrugViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_drug, parent, false);
        return new DrugViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DrugViewHolder holder, final int position) {
        DrugBeans drug = mDrugs.get(position);

        // One database lookup per bind. On DaoException the error is logged and the name is
        // cleared.
        try {
            // The drug id is passed as a string server key to the medication lookup.
            MedicationBeans medicationBean = new MedicationDaoImpl(mContext).findByServerPK(mEnvironment,
                    String.valueOf(drug.getDrugId()),
                    MedicationBeans.class);

            holder.name.setText(medicationBean.getLabel());

        } catch (DaoException e) {
            Log.e(TAG, "", e);
            holder.name.setText("");
        }

        holder.dosage.setText(drug.getDosage());
        // Uses the device's long date format and its time format, joined by a space. With no date
        // the field is cleared, so a recycled row does not keep old text.
        if (drug.getDateLastTaken() != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            holder.date.setText(dateFormat.format(drug.getDateLastTaken()) + " " + timeFormat.format(drug.getDateLastTaken()));
        } else {
            holder.date.setText("");
        }

        // Both branches set a colour, so a recycled row never keeps the highlight of an earlier
        // position.
        if (mSelectedIndexes.contains(position)) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                if(selectedListener != null) {
                    // Passes the position captured at bind time, not the holder's current adapter
                    // position.
                    selectedListener.onSelectedItem(mContext,mEnvironment,holder.itemView,position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View pView) {
                if(selectedListener != null) {
                    // The listener's return value decides whether the long press is consumed. With
                    // no listener it is not consumed.
                    return selectedListener.onLongPressItem(mContext,mEnvironment,holder.itemView,position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDrugs.size();
    }

    /**
     * Holds the name, dosage and date views of a row, looked up once per holder.
     */
    class DrugViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView dosage;
        TextView date;

        public DrugViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.row_drug_name);
            this.dosage = (TextView) itemView.findViewById(R.id.row_drug_dosage);
            this.date = (TextView) itemView.findViewById(R.id.row_drug_date);
        }
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        this.selectedListener = pSelectedListener;
    }
}
