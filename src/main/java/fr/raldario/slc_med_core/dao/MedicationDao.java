package fr.raldario.slc_med_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.slc_med_core.beans.MedicationBeans;

import java.util.List;

public interface MedicationDao extends Dao<MedicationBeans> {

    /**
     * Tous les MedicationBeans
     */
    List<MedicationBeans> find(Environment pEnvironment);

    /**
     * Les MedicationBeans d'un type
     */
    List<MedicationBeans> findByType(Environment pEnvironment, long pType);
}
