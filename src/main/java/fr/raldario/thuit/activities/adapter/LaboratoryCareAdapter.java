package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter pour l'utilisation d'objet d'affaire
 *
 * @see fr.raldario.core.beans.EnterpriseBeans
 */
public class LaboratoryCareAdapter extends BaseAdapter {

    /** TAG pour les log */
    private static final String TAG = "fr.raldario";
    /** Context general */
    private Context mContext;
    /** Liste des objet d'affaire à afficher dans le spinner */
    private List<EnterpriseBeans> mLaboratories;
    /** Permet le placement au centre du text */
    private boolean mCenterText;

    public LaboratoryCareAdapter(final Context pContext,
                                 final Environment pEnvironment) {
        mContext = pContext;
        mLaboratories = new ArrayList<>();
    }

    public List<EnterpriseBeans> getLaboratories() {
        // Returns the adapter's own list, not a copy.
        return mLaboratories;
    }

    public void setLaboratories(final Collection<EnterpriseBeans> pLaboratories) {
        // Copies the given collection, so later changes to it do not reach the adapter. Does not
        // notify. On a LinkedList, get(position) walks the list.
        mLaboratories = new LinkedList<>(pLaboratories);
    }

    public void setCenterText(final boolean pCenterText) {
        mCenterText = pCenterText;
    }

    /**
     * Retourne le nombre d'objet d'affaires
     * @return nombre d'objet d'affaire
     */
    @Override
    public int getCount() {
        return mLaboratories.size();
    }

    @Override
    public Object getItem(final int position) {
        return mLaboratories.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is simply the position, so it changes when the list changes.
        return position;
    }

    /**
     * Recherche la position d'un objet d'affaire en fonction de son serveur PK
     * @param pPK Le server PK de l'objet d'affaire
     * @return L'index de l'objet d'affaire dans la liste ou <code>0</code> s'il n'a pas été trouvé
     */
    public int getPosition(final String pPK) {
        // A PK that is not found, null included, gives 0, the same as the first laboratory.
        // indexOf returns the first element equal to the match.
        for (final EnterpriseBeans laboratory : mLaboratories) {
            if (laboratory.getServerPK().equals(pPK)) {
                return mLaboratories.indexOf(laboratory);
            }
        }
        return 0;
    }

    /**
     * Renvoi la vue du texte affiché dans le spinner
     * @param pPosition Position de l'objet d'affaire dans la liste mLaboratories
     * @param pConvertView Vue du composant spinner
     * @param pParent Groupe de vue parent
     * @return Vue à afficher dans le spinner
     */
    @Override
    public View getView(final int pPosition,
                        final View pConvertView,
                        final ViewGroup pParent) {
        final LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the recycled view, which must be the TextView from row_spinner_label_left.
        TextView item = (TextView) pConvertView;
        if (item == null) {
            item = (TextView) inflater.inflate(
                    R.layout.row_spinner_label_left,
                    pParent, false);
        }
        item.setText(mLaboratories.get(pPosition).getName());
        // Centering is applied only when the flag is set.
        if (mCenterText) {
            item.setGravity(Gravity.CENTER);
        }

        return item;
    }
}
