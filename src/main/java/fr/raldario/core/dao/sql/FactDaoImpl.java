/*
 * Persists and queries fact rows through the shared ORMLite base DAO. Saving a fact, whether
 * locally or by server key, first writes its enclosure through EnclosureDaoImpl. Reads cover
 * lookup by key, facts joined to enclosures where both carry a null dateO, and the latest fact of
 * one document type for an entity, picked by descending dateFait.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EntityBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.FactDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class FactDaoImpl extends AbstractDao<FactBeans> implements FactDao {

	public FactDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FactBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, FactBeans.class);
	}

	@Override
	public FactBeans save(Environment pEnvironment, FactBeans pBean) throws DaoException {
		// The enclosure is saved first, with the same Environment, so it is in the database before
		// the fact that points at it. A fact with no enclosure goes straight to the base save.
		if (pBean.getEnclosure() != null) {
			EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(mContext);
			enclosureDao.save(pEnvironment, pBean.getEnclosure());
		}
		return super.save(pEnvironment, pBean);
	}

	@Override
	public FactBeans saveByServerPK(Environment pEnvironment, FactBeans pBean) throws DaoException {
		// Same order as save, but both the enclosure and the fact are matched on their server key.
		if (pBean.getEnclosure() != null) {
			EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(mContext);
			enclosureDao.saveByServerPK(pEnvironment, pBean.getEnclosure());
		}
		return super.saveByServerPK(pEnvironment, pBean);
	}

	public List<FactBeans> findAttachments(final Environment pEnvironment) throws DaoException {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			QueryBuilder<FactBeans, Long> builderFact = getDao(pEnvironment, FactBeans.class).queryBuilder();
			builderFact.where().isNull("dateO");

			QueryBuilder<EnclosureBeans, Long> builderEnclosure = getDao(pEnvironment, EnclosureBeans.class)
					.queryBuilder();
			builderEnclosure.where().isNull("dateO");

			// ORMLite joins with an inner join that keeps the enclosure builder's own dateO
			// filter, so a fact is returned only when it has an enclosure whose dateO is also
			// null.
			builderFact.join(builderEnclosure);

			return builderFact.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public FactBeans findLastDocument(final Environment pEnvironment, final String pDocumentTypePK, final EntityBeans pEntity)
			throws DaoException {
		FactBeans lastDocument = null;
		// A null entity, or one whose id is 0, runs no query and yields null.
		if (pEntity != null && pEntity.getId() != 0) {
			try {
				QueryBuilder<FactBeans, Long> builder = getDao(pEnvironment, FactBeans.class).queryBuilder();
				Where<FactBeans, Long> where = builder.where();
				// Entities without a server key are matched on their local id; otherwise they are
				// matched on the server key.
				if(pEntity.getServerPK() == null) {
					where.eq("entityInternalPk", pEntity.getId());
				} else {
					where.eq("entityPk", pEntity.getServerPK());
				}
				where.and();
				where.eq("documentTypePk", pDocumentTypePK);
				// Descending dateFait makes queryForFirst return the latest matching fact, or null
				// when none match.
				builder.orderBy("dateFait", false);
				lastDocument = builder.queryForFirst();
			} catch (SQLException e) {
				throw new DaoException(e);
			}
		}
		return lastDocument;
	}
}
