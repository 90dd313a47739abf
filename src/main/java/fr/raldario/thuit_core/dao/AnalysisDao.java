/*
 * Typed data access for AnalysisBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AnalysisBeans;

public interface AnalysisDao extends Dao<AnalysisBeans> {
}
