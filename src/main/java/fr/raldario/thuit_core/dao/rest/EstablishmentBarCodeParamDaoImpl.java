/*
 * Declares the establishment barcode parameter DAO for the REST layer, where all four CRUD methods
 * throw UnsupportedOperationException and only the response type token is supplied.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.dao.EstablishmentBarCodeParamDao;

import org.springframework.core.ParameterizedTypeReference;

public class EstablishmentBarCodeParamDaoImpl extends AbstractDao implements EstablishmentBarCodeParamDao {

    public EstablishmentBarCodeParamDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * A key lookup is not served by this DAO; callers reaching this method get
     * UnsupportedOperationException, just as with create, update and delete.
     */
    @Override
    public EstablishmentBarCodeParamBeans find(Environment pEnvironment, String pPk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EstablishmentBarCodeParamBeans create(Environment pEnvironment, EstablishmentBarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EstablishmentBarCodeParamBeans update(Environment pEnvironment, EstablishmentBarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EstablishmentBarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Type token for ListResponse<EstablishmentBarCodeParamBeans>; the empty anonymous subclass is
     * what keeps the generic argument at runtime.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EstablishmentBarCodeParamBeans>>() {
        };
    }
}
