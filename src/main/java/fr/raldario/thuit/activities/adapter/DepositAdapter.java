/*
 * Lists enterprises in a RecyclerView, each row with a name and a checkbox image. A row is drawn
 * checked when the current user holds a key for the adapter's form field whose data id equals the
 * enterprise's server key. Taps go to an optional SelectedListener with the row's current adapter
 * position. setEnterprises replaces the list and refreshes the whole view.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.List;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {
    private static final String TAG = "fr.raldario";
    protected Activity mContext;
    protected Environment mEnvironment;
    private List<EnterpriseBeans> mEnterprises;
    private SelectedListener mSelectedListener;
    /**
     * Form field id compared with each user key's form field id to decide which rows are checked.
     */
    private Long mFormField;

    public DepositAdapter(Activity pContext, Environment pEnvironment, Long pFormField) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mEnterprises = new ArrayList<>();
        this.mFormField = pFormField;
    }

    public void setEnterprises(List<EnterpriseBeans> pEnterprises) {
        // The given list is kept by reference, so later changes to it appear after the next
        // refresh.
        this.mEnterprises = pEnterprises;
        notifyDataSetChanged();
    }

    @Override
    public DepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deposit, parent, false);
        return new DepositViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DepositViewHolder holder, int position) {
        final EnterpriseBeans enterprise = mEnterprises.get(position);

        // Reset to unchecked first, because a recycled holder may still show the checked image
        // from an earlier row.
        holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck);


        holder.name.setText(enterprise.getName());
        // Linear scan of the user's keys on each bind, stopping at the first match. Example: a key
        // for this form field with data id 42 checks the row whose server key is "42". The server
        // key must parse as a long.
        for (UserKeyBeans userKey : mEnvironment.getUser().getKeys()) {
            if (userKey.getFormFieldId().equals(mFormField) && userKey.getDataId() != null && userKey.getDataId().equals(Long.valueOf(enterprise.getServerPK()))) {
                holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
                break;
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    // getAdapterPosition is read at tap time, so the listener gets the row's
                    // current position even if items moved after binding.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mEnterprises.size();
    }

    public EnterpriseBeans getItem(int pPosition) {
        return mEnterprises.get(pPosition);
    }

    class DepositViewHolder extends RecyclerView.ViewHolder {
        ImageView checkbox;
        TextView name;

        public DepositViewHolder(View itemView) {
            super(itemView);
            this.checkbox = (ImageView) itemView.findViewById(R.id.row_deposit_checkbox);
            this.name = (TextView) itemView.findViewById(R.id.row_deposit_name);
        }
    }

    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    public void setSelectedListener(SelectedListener pSelectedListener) {
        this.mSelectedListener = pSelectedListener;
    }
}
