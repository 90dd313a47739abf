/*
 * Data access contract for EnclosureBeans, adding no members to the generic Dao.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.EnclosureBeans;

public interface EnclosureDao extends Dao<EnclosureBeans> {

}
