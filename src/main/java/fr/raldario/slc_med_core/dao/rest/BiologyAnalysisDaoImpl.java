/*
 * Fetches the biology analyses of one laboratory from the server and stores them through the local
 * SQL DAO of the same name, returning what that DAO saves. Only the lookup by laboratory does any
 * work; find, create, update and delete each throw UnsupportedOperationException.
 */
package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.BiologyAnalysisDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation côté serveur de {@link BiologyAnalysisDao}
 */
public class BiologyAnalysisDaoImpl extends AbstractDao implements BiologyAnalysisDao {

    public BiologyAnalysisDaoImpl(final Context context) {
        super(context);
    }

    @Override
    public BiologyAnalysisBeans find(Environment environment, String pk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BiologyAnalysisBeans create(Environment environment, BiologyAnalysisBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BiologyAnalysisBeans update(Environment environment, BiologyAnalysisBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, BiologyAnalysisBeans obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * The result is the list returned by the SQL DAO's saveByServerPK, not the raw server
     * response, so callers get the locally stored beans; a fresh SQL DAO is built from mContext on
     * each call.
     */
    @Override
    public List<BiologyAnalysisBeans> findByLaboratory(final Environment environment, final String laboratoryServerPK) {
        return tryThis(new RestMethod<List<BiologyAnalysisBeans>>() {
            @Override
            public List<BiologyAnalysisBeans> execute() throws DaoException {
                Map<String, Object> parameters = new HashMap<>();
                // The key must match the {laboratoryId} placeholder in the path given to exchange.
                parameters.put("laboratoryId", laboratoryServerPK);

                // Récupération depuis le serveur
                ListResponse response = exchange(environment, HttpMethod.GET, "biologyAnalysis/laboratory/{laboratoryId}", parameters);
                // On enregistre le rendu
                return new fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl(mContext).saveByServerPK(environment, response.getBeans());
            }
        });
    }

    /**
     * The anonymous subclass keeps the generic type ListResponse<BiologyAnalysisBeans> readable at
     * runtime, which a plain Class object could not express.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<BiologyAnalysisBeans>>() {
        };
    }
}
