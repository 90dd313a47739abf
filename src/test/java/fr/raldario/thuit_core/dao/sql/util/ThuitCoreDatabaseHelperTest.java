/*
 * Opens the "labotest" laboratory database through ThuitCoreDatabaseHelper.init before each test
 * and closes the shared helper after it. The tests check that the file and every registered table
 * exist, that saveByServerPK updates the row with the same server key instead of adding one, and
 * that rows and columns survive reopening a database whose stored version was set to 120.
 */
package fr.raldario.thuit_core.dao.sql.util;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThuitCoreDatabaseHelperTest {

    private Context mContext;
    private Environment mEnvironment;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEnvironment = new Environment();
        mEnvironment.setLabo("labotest");
        ThuitCoreDatabaseHelper.init(mContext, mEnvironment);
    }

    @After
    public void tearDown() {
        DatabaseHelper.getInstance(mContext, mEnvironment).close();
    }

    @Test
    public void initCreatesTheLaboratoryDatabaseWithEveryTable() throws Exception {
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext, mEnvironment);
        // Asking for the writable database opens it, and so creates it, before its file and tables
        // are checked; the file is named after the labo with ".sqlite".
        helper.getWritableDatabase();

        assertTrue(mContext.getDatabasePath("labotest.sqlite").exists());
        // Every class the helper lists must have a table; the class's simple name is the failure
        // message.
        for (Class<?> clazz : helper.getClasses()) {
            Dao<?, ?> dao = helper.getDao(clazz);
            assertTrue(clazz.getSimpleName(), dao.isTableExists());
        }
    }

    @Test
    public void patientFromServerIsSavedThenUpdatedByServerPK() {
        PatientDaoImpl dao = new PatientDaoImpl(mContext);
        dao.saveByServerPK(mEnvironment, patient("P1", "Martin"));
        PatientBeans saved = dao.findByServerPK(mEnvironment, "P1");

        // The second save reuses server key "P1": the name changes while the id stays the same, so
        // the row was updated.
        dao.saveByServerPK(mEnvironment, patient("P1", "Bernard"));
        PatientBeans updated = dao.findByServerPK(mEnvironment, "P1");

        assertEquals("Martin", saved.getName());
        assertEquals("Bernard", updated.getName());
        assertEquals(saved.getId(), updated.getId());
    }

    @Test
    public void aDatabaseOfANewerVersionKeepsItsRowsAndColumns() {
        PatientDaoImpl dao = new PatientDaoImpl(mContext);
        dao.saveByServerPK(mEnvironment, patient("P1", "Martin"));
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext, mEnvironment);
        // Writes version 120 into the file and closes the helper, so that the next init reopens a
        // database carrying that stored version.
        helper.getWritableDatabase().setVersion(120);
        helper.close();

        ThuitCoreDatabaseHelper.init(mContext, mEnvironment);
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext, mEnvironment).getWritableDatabase();

        assertEquals("Martin", dao.findByServerPK(mEnvironment, "P1").getName());
        // query throws if the appointment table has no visible column; the cursor is closed at
        // once.
        db.query("appointment", new String[]{"visible"}, null, null, null, null, null).close();
    }

    private static PatientBeans patient(String pServerPK, String pName) {
        PatientBeans patient = new PatientBeans();
        patient.setServerPK(pServerPK);
        // The external key is derived from the server key, e.g. "EXT-P1".
        patient.setExternalPk("EXT-" + pServerPK);
        patient.setName(pName);
        patient.setFirstName("Jeanne");
        return patient;
    }
}
