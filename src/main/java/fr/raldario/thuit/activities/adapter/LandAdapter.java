/*
 * Backs a spinner of lands that are read from the local store when the adapter is built. In
 * optional mode a blank entry sits at position 0, so getCount, getItem, getView and both
 * getPosition overloads shift list indices by one. getPosition turns a server key or server id
 * back into the spinner position to select.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.dao.sql.LandDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.List;

public class LandAdapter extends BaseAdapter {

    private Context mContext;
    private Environment mEnvironment;
    private List<LandBeans> mLands;
    /**
     * When true, position 0 is an empty choice: its item is null and its label is blank.
     */
    private boolean mOptional;

    public LandAdapter(final Context pContext, final Environment pEnvironment) {
        this(pContext, pEnvironment, false);
    }

    public LandAdapter(final Context pContext, final Environment pEnvironment,
                       final boolean pOptional) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        // The list is fetched only here, and no other method reloads it.
        mLands = new LandDaoImpl(pContext).find(pEnvironment);
        mOptional = pOptional;
    }

    public List<LandBeans> getLands() {
        return mLands;
    }

    public boolean isOptional() {
        return mOptional;
    }

    /**
     * This shifts every position by one. For example, with three lands getCount goes from 3 to 4,
     * and the land at list index 2 moves to position 3.
     */
    public void setOptional(final boolean pOptional) {
        mOptional = pOptional;
    }

    @Override
    public int getCount() {
        if (mOptional) {
            return mLands.size() + 1;
        } else {
            return mLands.size();
        }
    }

    @Override
    public LandBeans getItem(final int position) {
        if (mOptional) {
            if (position == 0) {
                return null;
            } else {
                return mLands.get(position - 1);
            }
        } else {
            return mLands.get(position);
        }
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    public int getPosition(final String pPK) {
        // A null key gives 0, which is the blank entry in optional mode and the first land
        // otherwise.
        if (pPK == null) {
            // On renvoi 0 pour sélectionner le 1er élément du tableau.
            // S'il s'agit d'un élément null (getItem(0)) la selection sera l'objet ou null
            return 0;
        }
        for (final LandBeans land : mLands) {
            // The first land whose server PK matches wins. In optional mode a match at list index
            // 1 gives position 2.
            if (land.getServerPK().equals(pPK)) {
                if (mOptional) {
                    // On ajoute 1 car le premier index est un null
                    return mLands.indexOf(land) + 1;
                }
                return mLands.indexOf(land);
            }
        }
        // An unknown key also falls back to position 0, the same as null.
        return 0;
    }

    public int getPosition(final Long pId) {
        if (pId == null) {
            // On renvoi 0 pour sélectionner le 1er élément du tableau.
            // S'il s'agit d'un élément null (getItem(0)) la selection sera l'objet ou null
            return 0;
        }
        for (final LandBeans land : mLands) {
            // This is the same lookup as the server-PK overload, but it matches the Long server id
            // with equals.
            if (land.getServerId().equals(pId)) {
                if (mOptional) {
                    // On ajoute 1 car le premier index est un null
                    return mLands.indexOf(land) + 1;
                }
                return mLands.indexOf(land);
            }
        }
        return 0;
    }

    @Override
    public View getView(final int pPosition,
                        final View pConvertView,
                        final ViewGroup pParent) {
        final LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused when one is given; the layout's root must be a TextView for
        // both casts to hold.
        TextView item = (TextView) pConvertView;
        if (item == null) {
            item = (TextView) inflater.inflate(
                    R.layout.row_spinner_label_left,
                    pParent, false);
        }
        if (mOptional) {
            if (pPosition == 0) {
                // Blank label for the null entry at position 0.
                item.setText("");
            } else {
                item.setText(mLands.get(pPosition - 1).getName());
            }
        } else {
            item.setText(mLands.get(pPosition).getName());
        }
        return item;
    }
}
