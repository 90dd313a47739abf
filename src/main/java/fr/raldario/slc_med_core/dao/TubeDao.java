package fr.raldario.slc_med_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.slc_med_core.beans.TubeBeans;

public interface TubeDao extends Dao<TubeBeans> {
}
