/*
 * Loads the full medication list from the server and saves it through the local SQL DAO, returning
 * the saved list. The no-argument find is the only working call; lookup by id or by type, create,
 * update and delete each throw UnsupportedOperationException.
 */
package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.dao.MedicationDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implementation des accès à {@link MedicationBeans} du côté serveur
 */
public class MedicationDaoImpl extends AbstractDao implements MedicationDao {

    public MedicationDaoImpl(final Context context) {
        super(context);
    }

    /**
     * Throws for any id; single medications are not fetched one by one here.
     */
    @Override
    public MedicationBeans find(Environment environment, String medicationId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the lookup by id, this takes no key: the GET on the medication path carries no
     * parameters, and the result is what the SQL DAO's saveByServerPK returns, built from a fresh
     * SQL DAO on mContext.
     */
    @Override
    public List<MedicationBeans> find(final Environment environment) {
        return tryThis(new RestMethod<List<MedicationBeans>>() {
            @Override
            public List<MedicationBeans> execute() throws DaoException {
                // On execute l'appel au serveur
                ListResponse response = exchange(environment, HttpMethod.GET, "medication");
                // On enregistre le retour en local
                return new fr.raldario.slc_med_core.dao.sql.MedicationDaoImpl(mContext).saveByServerPK(environment, response.getBeans());
            }
        });
    }

    @Override
    public List<MedicationBeans> findByType(Environment environment, long type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MedicationBeans create(Environment environment, MedicationBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MedicationBeans update(Environment environment, MedicationBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, MedicationBeans obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * Captures ListResponse<MedicationBeans> as a generic type at runtime through the anonymous
     * subclass.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<MedicationBeans>>() {
        };
    }
}
