package fr.raldario.slc_med_core.dao.rest;

import fr.raldario.core.dao.rest.RestDaoTestCase;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The slc_med_core rest DAOs against the server stand-in: analyses synced by date, the sampler's
 * patients paged into the local base, a created patient found again.
 */
public class SlcRestDaoTest extends RestDaoTestCase {

    @Test
    public void analysesOfTheLaboratoryAreAskedOnlyForWhatChanged() {
        final List<BiologyAnalysisBeans> analyses = new BiologyAnalysisDaoImpl(mContext).findByLaboratory(mEnvironment, "10");
        assertFalse(analyses.isEmpty());
        assertEquals("46418-0", analyses.get(0).getLoincCode());

        // The first call recorded the sync date, and nothing has changed for laboratory 10 since
        // then.
        assertTrue(new BiologyAnalysisDaoImpl(mContext).findByLaboratory(mEnvironment, "10").isEmpty());
    }

    @Test
    public void theSamplersPatientsArePagedIntoTheLocalBase() throws SQLException {
        new PatientDaoImpl(mContext).findBySampler(mEnvironment);

        assertEquals(3, DatabaseHelper.getInstance(mContext, mEnvironment).getDao(PatientBeans.class).countOf());
    }

    @Test
    public void aCreatedPatientIsFoundByItsExternalKey() {
        final PatientBeans patient = new PatientBeans();
        patient.setName("GARNIER");
        patient.setExternalPk("IPE900");
        patient.setSync(false);
        final String serverPK = new PatientDaoImpl(mContext).createByExternalPK(mEnvironment, patient).getServerPK();

        // The look-up uses only the external key, so a matching server key and name show that the
        // created patient is the one found.
        final PatientBeans found = new PatientDaoImpl(mContext).findByExternalPK(mEnvironment, "IPE900");
        assertEquals(serverPK, found.getServerPK());
        assertEquals("GARNIER", found.getName());
    }
}
