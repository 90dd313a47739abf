/*
 * Dao for EnterpriseBeans that adds a lookup of every enterprise of one entity type, given as a
 * primitive long.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

public interface EnterpriseDao extends Dao<EnterpriseBeans> {

    /**
     * Les EnterpriseBeans d'un type d'entité
     */
    List<EnterpriseBeans> findByEntityType(Environment pEnvironment, long pEntityType);
}
