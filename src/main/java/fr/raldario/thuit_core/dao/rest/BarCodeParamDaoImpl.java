/*
 * Downloads the whole barcode parameter list from the server endpoint barCodeParam and hands it to
 * the SQL DAO of the same simple name, returning whatever that DAO's saveByServerPK gives back.
 * Single-key find, create, update and delete throw UnsupportedOperationException, so callers must
 * use the environment-only find.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.dao.BarCodeParamDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class BarCodeParamDaoImpl extends AbstractDao implements BarCodeParamDao {

    public BarCodeParamDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public BarCodeParamBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BarCodeParamBeans create(Environment pEnvironment, BarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BarCodeParamBeans update(Environment pEnvironment, BarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, BarCodeParamBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs inside tryThis: a GET on barCodeParam yields the bean list, then a new SQL DAO built on
     * this DAO's Android context stores it. The fully qualified name is required because both
     * classes are called BarCodeParamDaoImpl.
     */
    public List<BarCodeParamBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<BarCodeParamBeans>>() {
            @Override
            public List<BarCodeParamBeans> execute() throws DaoException {
                List<BarCodeParamBeans> servers = BarCodeParamDaoImpl.this.<BarCodeParamBeans>exchange(pEnvironment, HttpMethod.GET, "barCodeParam").getBeans();
                fr.raldario.thuit_core.dao.sql.BarCodeParamDaoImpl dao = new fr.raldario.thuit_core.dao.sql.BarCodeParamDaoImpl(BarCodeParamDaoImpl.this.mContext);
                return dao.saveByServerPK(pEnvironment, servers);
            }
        });
    }


    /**
     * Type token used to deserialise ListResponse<BarCodeParamBeans>; the empty anonymous body is
     * what captures the generic type.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<BarCodeParamBeans>>() {
        };
    }
}
