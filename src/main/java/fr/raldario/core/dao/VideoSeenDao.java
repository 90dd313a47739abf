/*
 * Data access for VideoSeenBeans, with the same single Environment-based find as the video DAO.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

public interface VideoSeenDao extends Dao<VideoSeenBeans> {
    List<VideoSeenBeans> find(final Environment environment);
}
