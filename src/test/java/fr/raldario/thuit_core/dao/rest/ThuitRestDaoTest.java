/*
 * Calls the sampler and appointment REST DAOs with the context and environment that
 * RestDaoTestCase provides. It checks login success and refusal, the appointments that
 * findBySampler returns for today, and that a created appointment can be read back by the key the
 * server gives it.
 */
package fr.raldario.thuit_core.dao.rest;

import fr.raldario.core.dao.rest.RestDaoTestCase;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.http.HttpStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The thuit_core rest DAOs against the server stand-in: the sampler's login, today's appointments
 * from the paged sync, a created appointment found again.
 */
public class ThuitRestDaoTest extends RestDaoTestCase {

    @Test
    public void connectReturnsTheSamplerAndRefusesAWrongPassword() {
        // Connecting with mEnvironment returns sampler "20". A connect with environment("wrong")
        // must throw a LoginException carrying 401 UNAUTHORIZED; fail() catches the case where it
        // returns normally.
        final SamplerBeans sampler = new SamplerDaoImpl(mContext).connect(mEnvironment);
        assertEquals("20", sampler.getEstablishmentSamplerPK());

        try {
            new SamplerDaoImpl(mContext).connect(environment("wrong"));
            fail();
        } catch (final LoginException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }
    }

    @Test
    public void todaysAppointmentsComeFromThePagedSync() {
        final List<String> serverPKs = new ArrayList<>();
        // Lists sampler "100"'s appointments for today; the list is compared to "300" then "301",
        // so their order is part of the check.
        for (final AppointmentBeans appointment : new AppointmentDaoImpl(mContext).findBySampler(mEnvironment, "100", null, new Date())) {
            serverPKs.add(appointment.getServerPK());
        }
        assertEquals(Arrays.asList("300", "301"), serverPKs);
    }

    @Test
    public void aCreatedAppointmentIsFoundByItsServerKey() {
        final PatientBeans patient = new PatientBeans();
        patient.setServerPK("200");
        final AppointmentBeans appointment = new AppointmentBeans();
        appointment.setPatient(patient);
        appointment.setSamplerPK("100");
        // Truncating to whole seconds, then adding 86 400 000 ms (one day), lets the date equality
        // below hold if the date comes back at second precision.
        appointment.setDate(new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L));
        appointment.setPrescription(new PrescriptionBeans());
        appointment.setSync(false);
        // The server key comes from create's result, and find uses that key to read the
        // appointment back.
        final String serverPK = new AppointmentDaoImpl(mContext).create(mEnvironment, appointment).getServerPK();

        final AppointmentBeans found = new AppointmentDaoImpl(mContext).find(mEnvironment, serverPK);
        assertEquals(appointment.getDate(), found.getDate());
        assertEquals("100", found.getSamplerPK());
    }
}
