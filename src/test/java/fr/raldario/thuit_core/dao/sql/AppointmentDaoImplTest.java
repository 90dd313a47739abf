/*
 * Each test opens the "labotest" database through ThuitCoreDatabaseHelper.init and stores one
 * patient that every appointment points to. It then creates appointments through
 * AppointmentDaoImpl and checks the day list that findBySampler returns and the per-day counts
 * from countByDate. All dates come from at(), in local time. tearDown closes the helper that
 * DatabaseHelper.getInstance returns for this context and environment.
 */
package fr.raldario.thuit_core.dao.sql;

import android.app.Application;
import android.content.Context;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.util.ThuitCoreDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The local appointment queries of the main screen (day list) and of the calendar (count per day).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppointmentDaoImplTest {

    private Context mContext;
    private Environment mEnvironment;
    private AppointmentDaoImpl mDao;
    private PatientBeans mPatient;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEnvironment = new Environment();
        mEnvironment.setLabo("labotest");
        // Init runs before the DAO is built and before the patient is created.
        ThuitCoreDatabaseHelper.init(mContext, mEnvironment);
        mDao = new AppointmentDaoImpl(mContext);
        mPatient = new PatientBeans();
        mPatient.setName("Martin");
        // The one patient is shared by every appointment; the first test reads its name back
        // through a found appointment.
        new PatientDaoImpl(mContext).create(mEnvironment, mPatient);
    }

    @After
    public void tearDown() {
        DatabaseHelper.getInstance(mContext, mEnvironment).close();
    }

    @Test
    public void findBySamplerListsTheDayOfTheSamplerOrderedByDate() {
        // Trace for sampler S1, with the search date being day 12 at 16h. A1 matches. A2 has no
        // sampler and is still listed. A3 was planned for day 11 but sampled on day 12, so it is
        // listed. A4 was planned for day 12 but sampled on day 11, so it is left out. A5 belongs
        // to S2, and A6 is left out once it has a DateO. The expected order A3 (8h), A1 (9h), A2
        // (14h) follows the sample time when set, else the planned time.
        insert("A1", "S1", at(12, 9), null);
        insert("A2", null, at(12, 14), null);
        insert("A3", "S1", at(11, 10), at(12, 8));
        insert("A4", "S1", at(12, 10), at(11, 10));
        insert("A5", "S2", at(12, 11), null);
        // A6 is built apart so that DateO can be set before create.
        AppointmentBeans closed = appointment("A6", "S1", at(12, 12), null);
        closed.setDateO(at(12, 13));
        mDao.create(mEnvironment, closed);

        List<AppointmentBeans> found = mDao.findBySampler(mEnvironment, "S1", null, at(12, 16));

        List<String> serverPKs = new ArrayList<>();
        for (AppointmentBeans appointment : found)
            serverPKs.add(appointment.getServerPK());
        assertEquals(Arrays.asList("A3", "A1", "A2"), serverPKs);
        assertEquals("Martin", found.get(0).getPatient().getName());
    }

    @Test
    public void countByDateCountsBySampleDayElseByPlannedDay() {
        // Expected counts for S1: day 12 gets 2, from A1's planned day and A2's sample day. Day 10
        // gets 1, from A3, which has no sampler. A4 is for S2. Keys are midnight Dates, and
        // Map.equals compares contents only, so the LinkedHashMap order is not checked.
        insert("A1", "S1", at(12, 9), null);
        insert("A2", "S1", at(11, 9), at(12, 10));
        insert("A3", null, at(10, 9), null);
        insert("A4", "S2", at(12, 9), null);

        Map<Date, Integer> expected = new LinkedHashMap<>();
        expected.put(at(12, 0), 2);
        expected.put(at(10, 0), 1);
        assertEquals(expected, mDao.countByDate(mEnvironment, "S1", null));
    }

    private void insert(String pServerPK, String pSamplerPK, Date pDate, Date pDateSample) {
        mDao.create(mEnvironment, appointment(pServerPK, pSamplerPK, pDate, pDateSample));
    }

    /**
     * Each appointment gets DateFait equal to its planned date and CatalogDao.NO as its work id.
     */
    private AppointmentBeans appointment(String pServerPK, String pSamplerPK, Date pDate, Date pDateSample) {
        AppointmentBeans appointment = new AppointmentBeans();
        appointment.setServerPK(pServerPK);
        appointment.setPatient(mPatient);
        appointment.setSamplerPK(pSamplerPK);
        appointment.setDate(pDate);
        appointment.setDateFait(pDate);
        appointment.setDateSample(pDateSample);
        appointment.setWorkId(CatalogDao.NO);
        return appointment;
    }

    /** Day of March 2024 at the given hour, local time. */
    private static Date at(int pDay, int pHour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included, so equal day and hour
        // give equal Dates, which the count map keys rely on.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, pDay, pHour, 0);
        return calendar.getTime();
    }
}
