package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends the catalog DAO with a filter over document-type entries.
 */
public class ThuitCatalogDaoImpl extends CatalogDaoImpl {
    public ThuitCatalogDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Returns the document-type entries whose server key is not in pAppointmentDocumentType, in
     * the order findByType gives them. An empty collection keeps every entry, and the collection
     * must not be null.
     */
    public List<CatalogBeans> findPatientAttachmentDocumentType(Environment pEnvironment, Collection<String> pAppointmentDocumentType) throws DaoException {
        List<CatalogBeans> lst = super.findByType(pEnvironment, TYPE_FACT_DOCUMENT_TYPE);
        List<CatalogBeans> res = new LinkedList<>();
        for (CatalogBeans it : lst) {
            if (!pAppointmentDocumentType.contains(it.getServerPK())) {
                res.add(it);
            }
        }
        return res;
    }
}
