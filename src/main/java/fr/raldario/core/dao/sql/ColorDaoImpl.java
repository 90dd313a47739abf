/*
 * Reads colors from the environment's database, either one by its integer id or the whole table.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.dao.ColorDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class ColorDaoImpl extends AbstractDao<ColorBeans> implements ColorDao {
    public ColorDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public ColorBeans find(Environment pEnvironment, String pPK) {
        // The key is parsed as an int before lookup, so a non-numeric string raises
        // NumberFormatException; an id with no row gives null.
        return super.find(pEnvironment, pPK, ColorBeans.class);
    }

    @Override
    public List<ColorBeans> find(Environment pEnvironment) {
        try {
            Dao<ColorBeans, Integer> dao = (Dao<ColorBeans, Integer>) getDao(pEnvironment, ColorBeans.class);
            // Returns every row, with no filter and no sort applied.
            return dao.queryForAll();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
