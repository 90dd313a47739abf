/*
 * Loads the full color list from the server endpoint "color" and stores it locally through the SQL
 * ColorDaoImpl, returning what saveByServerPK gives back. Single-record find, create, update and
 * delete are not served remotely and throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.ColorDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ColorDaoImpl extends AbstractDao implements ColorDao {

    public ColorDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public ColorBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColorBeans create(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColorBeans update(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the GET inside tryThis. The result is whatever saveByServerPK returns for the response
     * beans, not the response list itself, so callers see the list after it has gone through the
     * local save.
     */
    @Override
    public List<ColorBeans> find(final Environment pEnvironment) {
        return tryThis(new AbstractDao.RestMethod<List<ColorBeans>>() {
            @Override
            public List<ColorBeans> execute() throws DaoException {
                ListResponse<ColorBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "color");
                return new fr.raldario.core.dao.sql.ColorDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

    /**
     * Supplies ListResponse<ColorBeans> as a runtime-readable type through an anonymous
     * ParameterizedTypeReference subclass.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ColorBeans>>() {
        };
    }

}
