/*
 * Lists the barcode parameters as rows. Each row shows the parameter label and the scanned number
 * of the barcode whose type PK matches the parameter's server PK. A row with a barcode gets a
 * clear button that reports onClearItem, and a tap on any row reports onSelectedItem, both through
 * the ScanSelectedListener. When the environment's office defines establishment barcode settings,
 * a mandatory parameter that still has no barcode gets its label coloured with barcode_gradient.
 * Both setters refresh the whole list, and onBindViewHolder needs both lists to be set.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;

import java.util.Collection;
import java.util.List;

public class BarCodeParamAdapter extends  RecyclerView.Adapter<BarCodeParamAdapter.BarcodeViewHolder> {


    private Context                              mContext;
    private Environment                          mEnvironment;
    private List<BarCodeParamBeans>              mBarCodeParams;
    private Collection<BarCodeBeans>             mBarCodes;
    private ScanSelectedListener                 mSelectedListener;


    public BarCodeParamAdapter(Context pContext, Environment pEnvironment) {
		super();
        this.mContext = pContext;
        this.mEnvironment = pEnvironment;
	}

    public void setBarCodeParams(List<BarCodeParamBeans> pBarCodeParams) {
        this.mBarCodeParams = pBarCodeParams;
        // Refreshes every row, since the adapter cannot tell which rows changed.
        notifyDataSetChanged();
    }

    public void setBarCodes(Collection<BarCodeBeans> pBarCodes){
        this.mBarCodes = pBarCodes;
        notifyDataSetChanged();
    }

    public void setSelectedListener(ScanSelectedListener pSelectedListener){
        this.mSelectedListener = pSelectedListener;
    }

    @Override
    public BarCodeParamAdapter.BarcodeViewHolder onCreateViewHolder(ViewGroup pViewGroup, int pI) {
        View view = LayoutInflater.from(pViewGroup.getContext()).inflate(R.layout.row_scan, pViewGroup, false);
        return new BarCodeParamAdapter.BarcodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BarCodeParamAdapter.BarcodeViewHolder pBarcodeViewHolder, final int pI) {
        BarCodeParamBeans barCodeParam = mBarCodeParams.get(pI);
        BarCodeBeans barCode = null;

        // Linear search on each bind: the first barcode whose type PK equals the parameter's
        // server PK wins. With duplicates of one type, only the first in the collection's
        // iteration order is shown.
        for(BarCodeBeans b : mBarCodes){
            if(b.getTypePK().equals(barCodeParam.getServerPK())){
                barCode = b;
                break;
            }
        }

        pBarcodeViewHolder.clinicScanLabel.setText(barCodeParam.getLabel());
        if(barCode != null){
            pBarcodeViewHolder.rowScanValue.setText(barCode.getNumber());
            // The value and the clear button's visibility are set on both branches, so a recycled
            // row does not keep the previous barcode.
            pBarcodeViewHolder.rowScanClear.setVisibility(View.VISIBLE);
            pBarcodeViewHolder.rowScanClear.setOnClickListener(v -> {
                if(mSelectedListener != null){
                    // Reports the position captured at bind time (pI), not getAdapterPosition.
                    mSelectedListener.onClearItem(mContext, mEnvironment, pBarcodeViewHolder.itemView, pI);
                }
            });
        } else {
            pBarcodeViewHolder.rowScanClear.setVisibility(View.GONE);
            pBarcodeViewHolder.rowScanValue.setText("");
        }

        // The colour starts as secondary_text, and each matching establishment setting overwrites
        // it, so when one parameter has several settings the last one decides.
        if(mEnvironment.getOffice() != null && !mEnvironment.getOffice().getBarCodeList().isEmpty()) {
            pBarcodeViewHolder.clinicScanLabel.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
            for (EstablishmentBarCodeParamBeans establishmentBarCodeParamBeans : mEnvironment.getOffice().getBarCodeList()) {
                // Matches on server id. For example, status BARCODE_MANDATORY with no barcode
                // gives barcode_gradient. Status BARCODE_MANDATORY_SKIP with getMandatory false
                // keeps secondary_text even without a barcode.
                if (barCodeParam.getServerId().equals(establishmentBarCodeParamBeans.getBarCodeParamId())) {
                    // a mandatory barcode that is still missing is highlighted
                    if ((establishmentBarCodeParamBeans.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_MANDATORY) ||
                            (establishmentBarCodeParamBeans.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_MANDATORY_SKIP) &&
                                    barCodeParam.getMandatory())) && barCode == null) {
                        pBarcodeViewHolder.clinicScanLabel.setTextColor(mContext.getResources().getColor(R.color.barcode_gradient));
                    } else {
                        pBarcodeViewHolder.clinicScanLabel.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
                    }
                }
            }
        }else{
            pBarcodeViewHolder.clinicScanLabel.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
        }
        pBarcodeViewHolder.itemView.setOnClickListener(v -> {
            if(mSelectedListener != null){
                mSelectedListener.onSelectedItem(mContext, mEnvironment, pBarcodeViewHolder.itemView, pI);
            }});

    }

    @Override
    public int getItemCount() {
        // Counts parameters only; barcodes are looked up per row in onBindViewHolder.
        return mBarCodeParams.size();
    }

    /**
     * Returns null before setBarCodeParams has been called.
     */
    public BarCodeParamBeans getItem(int i) {
        if(mBarCodeParams != null) {
            return mBarCodeParams.get(i);
        }else {
            return null;
        }
    }

    /**
     * The parameter's id serves as the item id; RecyclerView relies on it only when stable ids are
     * enabled with setHasStableIds(true).
     */
    @Override
    public long getItemId(int pI) {
        BarCodeParamBeans barCodeParamBeans = mBarCodeParams.get(pI);
        return barCodeParamBeans.getId();
    }

    public ScanSelectedListener getSelectedListener() {
        return this.mSelectedListener;
    }

    /**
     * Adds the clear-button callback to the row selection callback inherited from
     * SelectedListener.
     */
    public interface ScanSelectedListener extends SelectedListener {
        public void onClearItem(Context pContext, Environment pEnvironment, View pView, int pPosition);
    }

    class BarcodeViewHolder extends RecyclerView.ViewHolder {
        TextView clinicScanLabel;
        TextView rowScanValue;
        Button   rowScanClear;

        public BarcodeViewHolder(View pItemView) {
            super(pItemView);
            clinicScanLabel  = (TextView)      pItemView.findViewById(R.id.clinic_scan_label);
            rowScanValue     = (TextView)      pItemView.findViewById(R.id.row_scan_value);
            rowScanClear     = (Button)        pItemView.findViewById(R.id.row_scan_clear);
        }
    }
}
