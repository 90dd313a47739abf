/*
 * Data access for VideoBeans, adding one finder that returns a list of videos for a given
 * Environment.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

public interface VideoDao extends Dao<VideoBeans> {
    List<VideoBeans> find(final Environment environment);
}
