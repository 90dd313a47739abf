/*
 * Fetches catalog translations for a set of type codes from the REST server. It passes them to the
 * SQL-side CatalogTranslateDaoImpl, and the list that saveByServerPK returns becomes the method's
 * result. The request runs inside the base class's tryThis wrapper, and exchange yields a
 * ListResponse whose beans are what gets persisted.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.CatalogTranslateBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.CatalogTranslateDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class CatalogTranslateDaoImpl extends AbstractDao implements CatalogTranslateDao {

    public CatalogTranslateDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The anonymous subclass keeps the generic argument ListResponse<CatalogTranslateBeans>
     * readable at runtime, which erasure would otherwise drop.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<CatalogTranslateBeans>>() {
        };
    }

    @Override
    public CatalogTranslateBeans find(Environment pEnvironment, String pPK) {
        return null;
    }

    @Override
    public CatalogTranslateBeans create(Environment pEnvironment, CatalogTranslateBeans pBean) {
        return null;
    }

    @Override
    public CatalogTranslateBeans update(Environment pEnvironment, CatalogTranslateBeans pBean) {
        return null;
    }

    @Override
    public int delete(Environment pEnvironment, CatalogTranslateBeans pBean) {
        return 0;
    }

    public List<CatalogTranslateBeans> findByTypes(final Environment pEnvironment, final Long[] pTypes) throws DaoException {
        return tryThis(new AbstractDao.RestMethod<List<CatalogTranslateBeans>>() {
            @Override
            public List<CatalogTranslateBeans> execute() throws DaoException {
                // The types are joined with '#' into the single {type} path variable, so {3, 7} is
                // substituted as "3#7"; an empty array yields an empty string for that segment.
                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("type", TextUtils.join("#", pTypes));

                ListResponse<CatalogTranslateBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "catalogTranslate/types/{type}", vars);
                // The SQL class is named in full because it shares this class's simple name in
                // another package.
                return new fr.raldario.core.dao.sql.CatalogTranslateDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });

    }

}
