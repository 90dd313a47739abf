/*
 * Downloads the full article list from the REST server and stores it locally through the sql
 * ArticleDaoImpl. Single-bean find, create, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.dao.ArticleDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ArticleDaoImpl extends AbstractDao implements ArticleDao {

    public ArticleDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public ArticleBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArticleBeans create(Environment pEnvironment, ArticleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArticleBeans update(Environment pEnvironment, ArticleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, ArticleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * GETs article with no URI variables, using the exchange overload without a map, and returns
     * what the sql saveByServerPK gives back for the received list rather than the list itself.
     */
    public List<ArticleBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<ArticleBeans>>() {
            @Override
            public List<ArticleBeans> execute() throws DaoException {

                ListResponse<ArticleBeans> vRet =
                        ArticleDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "article");

                return new fr.raldario.thuit_core.dao.sql.ArticleDaoImpl(mContext)
                        .saveByServerPK(pEnvironment,vRet.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ArticleBeans>>() {
        };
    }
}
