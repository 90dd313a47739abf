/*
 * Binds the parent's generic id and serverPK lookups to the attribute table by passing
 * AttributeBeans.class to them.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.AttributeBeans;
import fr.raldario.core.dao.AttributeDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class AttributeDaoImpl extends AbstractDao<AttributeBeans> implements AttributeDao {
    public AttributeDaoImpl(Context pContext) {
        super(pContext);
    }
    @Override
    public AttributeBeans find(Environment pEnvironment, String pPK) {
        // pPK is parsed as an int before queryForId, and an id with no row gives null.
        return super.find(pEnvironment, pPK, AttributeBeans.class);
    }

    @Override
    public AttributeBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        // Returns the first row whose serverPK column equals pPK, or null.
        return super.findByServerPK(pEnvironment, pPK, AttributeBeans.class);
    }


}
