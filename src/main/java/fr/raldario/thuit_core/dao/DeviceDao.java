/*
 * Typed data access for DeviceBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.DeviceBeans;

public interface DeviceDao extends Dao<DeviceBeans> {
}
