/*
 * Dao for ColorBeans that adds a find overload taking only the Environment, with no key.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

public interface ColorDao extends Dao<ColorBeans> {

    /**
     * Tous les ColorBeans
     */
    List<ColorBeans> find(Environment pEnvironment);
}
