/*
 * Stores sampler accounts and keeps their user keys and establishment links in step with them.
 * Every read path fills the bean's key list through loadUserKey, which looks keys up by the
 * sampler's server id and ignores a null bean. connect authenticates by matching the upper-cased
 * mnemonic and the SHA-256 hash of the environment password, the same hash create stores. The
 * NoPassword variants rewrite a sampler while keeping the password already stored for it. save and
 * saveByServerPK also replace its keys and save its establishment links.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

import java.sql.SQLException;
import java.util.List;

/**
 * @see fr.raldario.thuit_core.beans.SamplerBeans
 */
public class SamplerDaoImpl extends AbstractDao<SamplerBeans> implements SamplerDao {

    public SamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Loads every sampler and then its keys, running one key query per sampler.
     */
    public List<SamplerBeans> find(Environment pEnvironment) throws DaoException {
        try {
            Dao<SamplerBeans, ?> dao = getDao(pEnvironment, SamplerBeans.class);
            List<SamplerBeans> res = dao.queryForAll();
            for (SamplerBeans bean : res) {
                loadUserKey(pEnvironment, bean);
            }
            return res;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public SamplerBeans find(Environment pEnvironment, String pPK) {
        SamplerBeans res = super.find(pEnvironment, pPK, SamplerBeans.class);
        // loadUserKey accepts null, so a missing row simply comes back as null.
        loadUserKey(pEnvironment, res);
        return res;
    }

    @Override
    public SamplerBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        SamplerBeans res = super.findByServerPK(pEnvironment, pServerPK, SamplerBeans.class);
        loadUserKey(pEnvironment, res);
        return res;
    }

    /**
     * Returns the sampler whose mnemonic and password hash match the environment's user and
     * password, or null when queryForFirst finds no row. Both values are read from pEnvironment,
     * so its user and password must be set.
     */
    public SamplerBeans connect(Environment pEnvironment) throws DaoException {
        try {
            QueryBuilder<SamplerBeans, ?> query = getDao(pEnvironment, SamplerBeans.class).queryBuilder();
            // The mnemonic is upper-cased before comparison, and the password is compared as its
            // SHA-256 hash.
            Where<?, ?> where = query.where();
            where.eq("mnemonic", pEnvironment.getUser().getMnemonic().toUpperCase());
            where.and();
            where.eq("password", StringUtils.sha256(pEnvironment.getPassword()));
            SamplerBeans res = query.queryForFirst();
            loadUserKey(pEnvironment, res);
            return res;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public SamplerBeans create(Environment pEnvironment, SamplerBeans pBean) {
        // The password comes from the environment, not from the bean, and is stored hashed so that
        // connect can match it later.
        pBean.setPassword(StringUtils.sha256(pEnvironment.getPassword()));
        try {
            getDao(pEnvironment, SamplerBeans.class).create(pBean);
            loadUserKey(pEnvironment, pBean);
            return pBean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public SamplerBeans updateNoPassword(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        try {
            Dao<SamplerBeans, ?> dao = super.getDao(pEnvironment, SamplerBeans.class);
            // Reads the stored row with the same id to copy its password onto pBean, so pBean must
            // carry the id of an existing row.
            SamplerBeans oldBean = dao.queryForSameId(pBean);
            pBean.setPassword(oldBean.getPassword());
            dao.update(pBean);
            return pBean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public SamplerBeans saveNoPassword(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        // An id of 0 marks an unsaved bean, which goes through create and so receives the
        // environment's hashed password.
        if (pBean.getId() == 0) {
            return create(pEnvironment, pBean);
        } else {
            return updateNoPassword(pEnvironment, pBean);
        }
    }

    @Override
    public SamplerBeans save(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        SamplerBeans res = super.save(pEnvironment, pBean);
        // When the bean carries keys, the stored keys for this sampler are deleted before the new
        // list is saved, so keys missing from the list disappear. A null list leaves the stored
        // keys untouched.
        if (res.getKeys() != null) {
            for (UserKeyBeans key : res.getKeys()) {
                key.setUser(res);
            }
            UserKeyDaoImpl daoUserKey = new UserKeyDaoImpl(mContext);
            daoUserKey.delete(pEnvironment, pBean.getServerPK());
            daoUserKey.save(pEnvironment, res.getKeys());
        }

        // Reloads keys from storage so the returned bean holds what was saved.
        loadUserKey(pEnvironment, res);

        // Each establishment link is pointed at the saved sampler before the links are saved.
        for (SamplerEstablishmentBeans samplerEstablishment : res.getSamplerEstablishmentList()) {
            samplerEstablishment.setSampler(res);
        }
        SamplerEstablishmentDaoImpl dao = new SamplerEstablishmentDaoImpl(mContext);
        dao.save(pEnvironment, res.getSamplerEstablishmentList());
        return res;
    }

    @Override
    public SamplerBeans saveByServerPK(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        // Mirrors save, but the sampler, its keys and its establishment links are matched by
        // server key.
        SamplerBeans res = super.saveByServerPK(pEnvironment, pBean);
        if (res.getKeys() != null) {
            for (UserKeyBeans key : res.getKeys()) {
                key.setUser(res);
            }
            UserKeyDaoImpl daoUserKey = new UserKeyDaoImpl(mContext);
            daoUserKey.delete(pEnvironment, pBean.getServerPK());
            daoUserKey.saveByServerPK(pEnvironment, res.getKeys());
        }

        loadUserKey(pEnvironment, res);

        for (SamplerEstablishmentBeans samplerEstablishment : res.getSamplerEstablishmentList()) {
            samplerEstablishment.setSampler(res);
        }
        SamplerEstablishmentDaoImpl dao = new SamplerEstablishmentDaoImpl(mContext);
        dao.saveByServerPK(pEnvironment, res.getSamplerEstablishmentList());
        return res;
    }

    public SamplerBeans saveByServerPKNoPassword(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        // A bean with no server key, or whose server key is not stored yet, is created. Otherwise
        // it is updated and keeps its stored password.
        if (pBean.getServerPK() == null
                || super.findByServerPK(pEnvironment, pBean.getServerPK(), SamplerBeans.class) == null) {
            return create(pEnvironment, pBean);
        } else {
            return updateNoPassword(pEnvironment, pBean);
        }
    }

    /**
     * Replaces pBean's key list with the keys stored for its server id. Null beans are ignored, so
     * callers can pass lookup results straight in.
     */
    private void loadUserKey(Environment pEnvironment, SamplerBeans pBean) throws DaoException {
        if (pBean != null) {
            UserKeyDaoImpl daoUserKey = new UserKeyDaoImpl(mContext);
            List<UserKeyBeans> lstUserKey = daoUserKey.findByUser(pEnvironment, pBean.getServerId());
            pBean.setKeys(lstUserKey);
        }
    }
}
