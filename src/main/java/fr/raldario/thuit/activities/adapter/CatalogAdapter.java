/*
 * Spinner adapter over the catalog entries of one type, loaded through CatalogDaoImpl in the
 * constructor and again by reload. In optional mode a blank first row is added, shifting every
 * list index by one. getCount, getItem, getPosition and getView all apply that same offset.
 * getPosition maps a server PK or a server id back to a spinner position for preselection.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context        mContext;
    private List<CatalogBeans> mCatalogs;
    /**
     * The catalog type passed to findByType on construction and on every reload.
     */
    private Long                   mType;
    private Environment    mEnvironment;
    /**
     * When true, position 0 is the blank entry and catalog i sits at position i + 1.
     */
    private boolean mOptional;


    public CatalogAdapter(Context pContext, Environment pEnvironment, Long pType){
        this(pContext, pEnvironment, pType, false);
    }

    public CatalogAdapter(Context pContext, Environment pEnvironment, Long pType, boolean pOptional){
        this.mContext     = pContext;
        this.mEnvironment = pEnvironment;
        this.mType        = pType;
        CatalogDaoImpl catalogDao = new CatalogDaoImpl(pContext);
        this.mCatalogs    = catalogDao.findByType(mEnvironment, mType);
        this.mOptional    = pOptional;
    }

    public void reload() {
        CatalogDaoImpl catalogDao = new CatalogDaoImpl(mContext);
        this.mCatalogs = catalogDao.findByType(mEnvironment, mType);
        notifyDataSetChanged();
    }

    public List<CatalogBeans> getCatalogs(){
        return this.mCatalogs;
    }
    /**
     * Does not call notifyDataSetChanged, so an attached spinner keeps its old count until its
     * data is refreshed.
     */
    public void setOptional(boolean pOptional){
        this.mOptional = pOptional;
    }

    @Override
    public int getCount() {
        if(this.mOptional){
            return mCatalogs.size() + 1;
        }else{
            return mCatalogs.size();
        }
    }

    @Override
    public CatalogBeans getItem(int pI) {

        if(this.mOptional){
            // The blank row has no catalog, so null stands for it.
            if(pI == 0){
                return null;
            }else{
                return mCatalogs.get(pI - 1);
            }
        }else{
            return mCatalogs.get(pI);
        }

    }

    /**
     * Returns 0 both for a null PK and when no catalog matches; that is the blank row in optional
     * mode and the first catalog otherwise. For example, in optional mode a match at list index 2
     * gives position 3.
     */
    public int getPosition(String pCatalogPk){
        if(pCatalogPk == null){
            return 0;
        }else{
            for(CatalogBeans catalog: mCatalogs){
                if(catalog.getServerPK().equals(pCatalogPk)){
                    if(this.mOptional){
                        return mCatalogs.indexOf(catalog) + 1;
                    }else{
                        return mCatalogs.indexOf(catalog);
                    }
                }
            }
            return 0;

        }

    }

    /**
     * Works like the PK overload but compares getServerId with the given id.
     */
    public int getPosition(Long pCatalogFk) {
        if(pCatalogFk == null){
            return 0;
        }else{
            for(CatalogBeans catalog: mCatalogs){
                if(catalog.getServerId().equals(pCatalogFk)){
                    if(this.mOptional){
                        return mCatalogs.indexOf(catalog) + 1;
                    }else{
                        return mCatalogs.indexOf(catalog);
                    }
                }
            }
            return 0;

        }
    }

    @Override
    public long getItemId(int pI) {
        // The position is used as the id, so ids change meaning after a reload.
        return pI;
    }

    @Override
    public View getView(int pI, View pConvertView, ViewGroup pViewGroup) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused when one is given; the cast needs row_spinner_label_left to
        // have a TextView as its root.
        TextView view = (TextView) pConvertView;
        if(view == null){
            view = (TextView) inflater.inflate( R.layout.row_spinner_label_left, pViewGroup, false);
        }

        if(this.mOptional){
            if(pI == 0){
                // The blank optional row shows empty text.
                view.setText("");
            }else{
                view.setText(this.mCatalogs.get(pI - 1).getLabel());
            }
        }else{
            view.setText(this.mCatalogs.get(pI).getLabel());
        }

        return view;
    }
}
