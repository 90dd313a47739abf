/*
 * Reads sampler-establishment links through AbstractDao by primary key, by server key, or by
 * establishment sample.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.SamplerEstablishmentDao;

import java.sql.SQLException;

/**
 * @see fr.raldario.thuit_core.beans.SamplerEstablishmentBeans
 */
public class SamplerEstablishmentDaoImpl extends AbstractDao<SamplerEstablishmentBeans> implements SamplerEstablishmentDao {

    public SamplerEstablishmentDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public SamplerEstablishmentBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, SamplerEstablishmentBeans.class);
    }

    @Override
    public SamplerEstablishmentBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pServerPK, SamplerEstablishmentBeans.class);
    }

    /**
     * Returns the first link for the given establishment sample whose dateO is null, or null when
     * there is none; rows with a dateO set are skipped. No order is set, so when several open
     * links exist, the database decides which one comes first. Any SQLException is wrapped in
     * DaoException.
     */
    public SamplerEstablishmentBeans findByEstablishmentSample(Environment pEnvironment, Long pEstablishmentSampleId) throws DaoException {
        try {
            QueryBuilder<SamplerEstablishmentBeans, ?> query = getDao(pEnvironment, SamplerEstablishmentBeans.class).queryBuilder();
            Where<?, ?> where = query.where();
            where.eq("establishmentSampleId", pEstablishmentSampleId);
            where.and();
            where.isNull("dateO");
            return query.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
