/*
 * Server-side access to the link between cities and doctors; it declares only the
 * ListResponse<CityDoctorBeans> response type, and find, create, update and delete each throw
 * UnsupportedOperationException, so no request goes out through these methods.
 */
package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.dao.CityDoctorDao;

import org.springframework.core.ParameterizedTypeReference;

/**
 * Implémentation de l'accès au joint entre les villes et les médecins
 */
public class CityDoctorDaoImpl extends AbstractDao implements CityDoctorDao {

    /**
     * Only the context is needed; the class keeps no state of its own.
     */
    public CityDoctorDaoImpl(final Context context) {
        super(context);
    }

    @Override
    public CityDoctorBeans find(Environment environment, String pk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CityDoctorBeans create(Environment environment, CityDoctorBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CityDoctorBeans update(Environment environment, CityDoctorBeans obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, CityDoctorBeans obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * The empty anonymous subclass captures ListResponse<CityDoctorBeans> as a full generic type,
     * which survives erasure unlike CityDoctorBeans.class.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<CityDoctorBeans>>() {
        };
    }
}
