/*
 * Reads and stores articles, adds a word-based search, and saves each article's enclosure before
 * the article itself. The search splits the text on spaces, hyphens and dots. It keeps only rows
 * with a null dateO in which every piece appears in either the normalized label or the code.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnclosureDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.dao.ArticleDao;

import java.sql.SQLException;
import java.util.List;

public class ArticleDaoImpl extends AbstractDao<ArticleBeans> implements ArticleDao {

	public ArticleDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public ArticleBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, ArticleBeans.class);
	}

	@Override
	public ArticleBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, ArticleBeans.class);
	}

	/**
	 * Each piece adds two LIKE clauses; or(2) joins the pair, and and(2) joins that pair with
	 * everything before it, starting from the dateO IS NULL clause. Example: for "ab-12", with N
	 * meaning the normalized form, the filter is dateO IS NULL AND (upperLabel LIKE %N(ab)% OR
	 * code LIKE %%ab%%) AND (the same for 12). Consecutive separators produce empty pieces, whose
	 * patterns match any non-null value.
	 */
	public List<ArticleBeans> findBySearch(final Environment pEnvironment, final String pSearchString) throws DaoException {
		try {
			QueryBuilder<ArticleBeans, Integer> queryBuilder = getDao(pEnvironment, ArticleBeans.class).queryBuilder();
			Where<ArticleBeans, Integer> where = queryBuilder.where();
			where.isNull("dateO");
			// A null or blank search skips the word filter and returns every row with a null
			// dateO.
			if (pSearchString != null && !pSearchString.trim().isEmpty()) {
				String[] split = pSearchString.split(" |-|\\.");
				for (String currentValue : split) {
					where.like("upperLabel", String.format("%%%s%%", StringUtils.normalize(currentValue)));
					where.like("code", "%%" + currentValue + "%%");
					where.or(2);
					where.and(2);
				}
			}
			// Results are sorted by familyPK and then by label, both ascending.
			queryBuilder.orderBy("familyPK", true);
			queryBuilder.orderBy("label", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public ArticleBeans save(Environment pEnvironment, ArticleBeans pBean) throws DaoException {
		// The enclosure is stored before the article that refers to it, and only when the article
		// has one.
		if (pBean.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).save(pEnvironment, pBean.getEnclosure());
		}
		return super.save(pEnvironment, pBean);
	}

	@Override
	public ArticleBeans saveByServerPK(Environment pEnvironment, ArticleBeans pBean) throws DaoException {
		if (pBean.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getEnclosure());
		}
		return super.saveByServerPK(pEnvironment, pBean);
	}
}
