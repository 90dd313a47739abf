/*
 * Gives AbstractDao-backed access to sample rows, with find handing the primary-key lookup to the
 * generic implementation for SampleBeans.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.dao.SampleDao;

/**
 * @see fr.raldario.thuit_core.beans.SampleBeans
 */
public class SampleDaoImpl extends AbstractDao<SampleBeans> implements SampleDao {
    public SampleDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Passing the bean class tells the generic find which bean type to load.
     */
    @Override
    public SampleBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, SampleBeans.class);
    }
}
