/*
 * Gives AbstractDao-backed lookups of sampler-passerelle rows, by local primary key through find
 * and by server key through findByServerPK. Each passes SamplerPasserelleBeans so the generic code
 * loads that bean type.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.SamplerPasserelleDao;

/**
 * @see fr.raldario.thuit_core.beans.SamplerPasserelleBeans
 */
public class SamplerPasserelleDaoImpl extends AbstractDao<SamplerPasserelleBeans> implements SamplerPasserelleDao {
    public SamplerPasserelleDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public SamplerPasserelleBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, SamplerPasserelleBeans.class);
    }

    /**
     * Unlike find, this lookup declares DaoException for callers to handle.
     */
    @Override
    public SamplerPasserelleBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, SamplerPasserelleBeans.class);
    }
}
