/*
 * Stores the attachments of one appointment without an AbstractDao base; it gets its ORMLite DAO
 * directly from the DatabaseHelper for the given environment. Both save methods first delete every
 * attachment row of the appointment named by the first bean. They then write each bean with
 * createOrUpdate, after saving the bean's linked fact through FactDaoImpl. The two methods differ
 * only in whether the fact goes through save or saveByServerPK. Only the first bean's appointment
 * is cleared, so the beans in one call are meant to share that appointment.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class AppointmentAttachmentDaoImpl {

    /**
     * Used both to reach the DatabaseHelper and to build the FactDaoImpl instances.
     */
    protected final Context mContext;

    AppointmentAttachmentDaoImpl(Context pContext) {
        mContext = pContext;
    }

    List<AppointmentAttachmentBeans> save(final Environment pEnvironment, final Collection<AppointmentAttachmentBeans> pAppointmentAttachmentBeans) throws DaoException {
        // Sized to the input because every bean ends up in the list. An empty input skips all
        // database work and returns an empty list.
        List<AppointmentAttachmentBeans> result = new ArrayList<>(pAppointmentAttachmentBeans.size());
        if (!pAppointmentAttachmentBeans.isEmpty()) {
            try {
                // Clearing the stored rows first means attachments missing from the new collection
                // do not survive the save.
                DeleteBuilder<AppointmentAttachmentBeans, Integer> builder = getDao(pEnvironment).deleteBuilder();
                builder.where().eq("appointment", pAppointmentAttachmentBeans.iterator().next().getAppointment().getId());
                builder.delete();
                for (AppointmentAttachmentBeans bean : pAppointmentAttachmentBeans) {
                    if (bean.getFact() != null) {
                        // Looks up an existing row for the same appointment and fact, so that
                        // createOrUpdate can reuse its id.
                        AppointmentAttachmentBeans currentValue = find(pEnvironment, bean.getAppointment().getId(),
                                bean.getFact().getId());
                        if (currentValue != null) {
                            bean.setId(currentValue.getId());
                        }
                        // The fact is written before the attachment row that refers to it.
                        new FactDaoImpl(mContext).save(pEnvironment, bean.getFact());
                    }
                    // createOrUpdate inserts the bean when its id is unset or not stored, and
                    // updates the row otherwise.
                    getDao(pEnvironment).createOrUpdate(bean);
                    result.add(bean);
                }
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
        return result;
    }

    /**
     * Same steps as save, except that the linked fact is stored through
     * FactDaoImpl.saveByServerPK.
     */
    List<AppointmentAttachmentBeans> saveByServerPK(final Environment pEnvironment, final Collection<AppointmentAttachmentBeans> pAppointmentAttachmentBeans) throws DaoException {
        List<AppointmentAttachmentBeans> result = new ArrayList<>(pAppointmentAttachmentBeans.size());
        if (!pAppointmentAttachmentBeans.isEmpty()) {
            try {
                DeleteBuilder<AppointmentAttachmentBeans, Integer> builder = getDao(pEnvironment).deleteBuilder();
                builder.where().eq("appointment", pAppointmentAttachmentBeans.iterator().next().getAppointment().getId());
                builder.delete();
                for (AppointmentAttachmentBeans bean : pAppointmentAttachmentBeans) {
                    if (bean.getFact() != null) {
                        AppointmentAttachmentBeans currentValue = find(pEnvironment, bean.getAppointment().getId(),
                                bean.getFact().getId());
                        if (currentValue != null) {
                            bean.setId(currentValue.getId());
                        }
                        new FactDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getFact());
                    }
                    getDao(pEnvironment).createOrUpdate(bean);
                    result.add(bean);
                }
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
        return result;
    }

    /**
     * Returns the first row matching both the appointment id and the fact id, or null when none
     * matches. A SQLException becomes a DaoException.
     */
    AppointmentAttachmentBeans find(final Environment pEnvironment, final int pAppointmentId, final int pFactId) {
        try {
            QueryBuilder<AppointmentAttachmentBeans, Integer> queryBuilder = getDao(pEnvironment).queryBuilder();
            Where<AppointmentAttachmentBeans, Integer> where = queryBuilder.where();
            where.eq("appointment", pAppointmentId);
            where.and();
            where.eq("fact", pFactId);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Each call asks the per-environment DatabaseHelper for the DAO, and a lookup failure surfaces
     * as a DaoException.
     */
    private Dao<AppointmentAttachmentBeans, Integer> getDao(Environment pEnvironment) throws DaoException {
        try {
            return DatabaseHelper.getInstance(mContext, pEnvironment).getDao(AppointmentAttachmentBeans.class);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
