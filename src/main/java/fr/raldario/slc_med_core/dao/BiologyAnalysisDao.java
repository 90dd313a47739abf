package fr.raldario.slc_med_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

import java.util.List;

public interface BiologyAnalysisDao extends Dao<BiologyAnalysisBeans> {

    /**
     * Les BiologyAnalysisBeans d'un laboratoire
     */
    List<BiologyAnalysisBeans> findByLaboratory(Environment pEnvironment, String pLaboratoryServerPK);
}
