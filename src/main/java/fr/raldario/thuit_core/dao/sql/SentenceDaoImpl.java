/*
 * Gives AbstractDao-backed access to sentence rows; find passes the key and the SentenceBeans
 * class to the generic lookup.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.SentenceDao;

/**
 * @see fr.raldario.thuit_core.beans.SentenceBeans
 */
public class SentenceDaoImpl extends AbstractDao<SentenceBeans> implements SentenceDao {
    public SentenceDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public SentenceBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, SentenceBeans.class);
    }
}
