package fr.raldario.slc_med_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * DAO over PatientBeans that adds a lookup by external key to the generic Dao operations.
 */
public interface PatientDao extends Dao<PatientBeans> {
    /**
     * Recherche un PatientBeans à partir de son externalPK
     *
     * @param environment l'environnement d'exécution
     * @param externalPK  la clé externe du patient
     * @return le patient trouvé
     */
    PatientBeans findByExternalPK(final Environment environment, String externalPK);
}
