/*
 * Reads and writes appointment rows through ORMLite query builders on a per-environment DAO, and
 * cascades each save to the appointment's related records. Query methods build Where clauses,
 * often joined with prescription or patient query builders. Many then pass the rows through
 * fillAppointment, which refreshes the patient and prescription links and attaches biology
 * analysis details looked up by server key. Each write method persists the prescription and
 * referring doctor before the appointment row. Only after that does it point each child bean at
 * the appointment and hand each child list to that child's own DAO. Any SQLException is rethrown
 * wrapped in a DaoException.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.AppointmentDao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for AppointmentBeans built on AbstractDao, which supplies getDao, the generic find and
 * saveByServerPK, and the mContext field that every sibling DAO created below receives.
 */
public class AppointmentDaoImpl extends AbstractDao<AppointmentBeans> implements AppointmentDao {


    /**
     * The context is handed to AbstractDao, which keeps it as mContext for the child, patient,
     * doctor and analysis DAOs this class creates on demand.
     */
    public AppointmentDaoImpl(Context context) {
        super(context);
    }

    /**
     * Returns every appointment row with no filter and no fillAppointment pass, so the patient,
     * prescription and analysis links stay as ORMLite loaded them.
     */
    @Override
    public List<AppointmentBeans> find(Environment pEnvironment) throws DaoException {

        try {
            QueryBuilder<AppointmentBeans, Integer> qb = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            return qb.query();



        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Selects open appointments of one establishment that belong to this sampler or to no sampler,
     * with workId equal to CatalogDao.NO and no dateO, sorted by planned date ascending. Each row
     * is filled before it is returned.
     */
    @Override
    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerServerPK, Long pEstablishmentSampleId) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Integer> qb = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Integer> where = qb.where();
            where.or(where.eq("samplerPK", pSamplerServerPK), where.isNull("samplerPK")).and().eq("establishmentSampleId", pEstablishmentSampleId);

            where.and().eq("workId", CatalogDao.NO).and().isNull("dateO");
            return fillAppointment(pEnvironment, qb.orderBy("date", true).query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Day-bounded variant. An appointment falls on pDate when its dateSample lies between the
     * start and end of that day, or, if it has no dateSample, when its planned date does. A
     * sampled row is therefore listed on the day it was sampled, not the day it was planned.
     */
    @Override
    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pEstablishmentSamplePK, Date pDate) throws DaoException {
        Date startDate = DateUtils.startOfDay(pDate);
        Date endDate = DateUtils.endOfDay(pDate);

        try {
            QueryBuilder<AppointmentBeans, Integer> qb = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Integer> where = qb.where();
            // ORMLite's where.and(...) and where.or(...) consume the clauses built by their
            // argument expressions, so every condition has to be built inside the call rather than
            // on separate lines. With no establishment key there is no establishment filter. With
            // a key, a row matches if it belongs to that establishment, or if it has no
            // establishment and is assigned directly to this sampler.
            if (pEstablishmentSamplePK == null)
                where.and(
                        where.or(where.eq("samplerPK", pSamplerPK), where.isNull("samplerPK")),
                        where.or(where.and(where.isNull("dateSample"), where.ge("date", startDate), where.le("date", endDate)),
                                where.and(where.isNotNull("dateSample"), where.ge("dateSample", startDate), where.le("dateSample", endDate))
                        ),
                        where.eq("workId", CatalogDao.NO),
                        where.isNull("dateO")
                );
            else
                where.and(
                        where.or(where.eq("samplerPK", pSamplerPK), where.isNull("samplerPK")),
                        where.or(where.eq("establishmentSampleId", pEstablishmentSamplePK), where.and(where.isNull("establishmentSampleId"), where.eq("samplerPK", pSamplerPK))),
                        where.or(where.and(where.isNull("dateSample"), where.ge("date", startDate), where.le("date", endDate)),
                                where.and(where.isNotNull("dateSample"), where.ge("dateSample", startDate), where.le("dateSample", endDate))
                        ),
                        where.eq("workId", CatalogDao.NO),
                        where.isNull("dateO")
                );


            return fillAppointment(pEnvironment, qb.orderBy("date", true).query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Lists renewable appointments for a sampler: not done (no dateO), already synced, and joined
     * to a prescription whose renewal date is today or later and which has no original
     * prescription. The joined builder orders results by renewal date, latest first.
     */
    @Override
    public List<AppointmentBeans> findRenewables(Environment pEnvironment, SamplerBeans pSampler) throws DaoException {
        try {
            // Truncating the current time to local midnight lets renewals due earlier today still
            // match. For example, when the method runs at 16:00, a renewal dated 09:00 today
            // passes the ge test.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            QueryBuilder<AppointmentBeans, Integer> qbApp = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            final Where<AppointmentBeans, Integer> where = qbApp.where();
            where.isNull("dateO").and().eq("sync", true).and();
            // The trailing and() above leaves the clause open, so each branch adds exactly one
            // condition. The sampler's own establishment key is used first. Failing that, all
            // establishments in its list are matched, with the HashSet dropping duplicate ids.
            // Failing both, the sampler's server key is matched.
            if (pSampler.getEstablishmentSamplerPK() != null) {
                where.eq("establishmentSampleId", pSampler.getEstablishmentSamplerPK());
            } else if (pSampler.getSamplerEstablishmentList() != null && !pSampler.getSamplerEstablishmentList().isEmpty()) {
                Collection<Long> ids = new HashSet<>();
                for (SamplerEstablishmentBeans est : pSampler.getSamplerEstablishmentList())
                    ids.add(est.getEstablishmentSampleId());
                where.in("establishmentSampleId", ids);
            } else {
                where.eq("samplerPK", pSampler.getServerPK());
            }

            QueryBuilder<PrescriptionBeans, Integer> qbPres = getDao(pEnvironment, PrescriptionBeans.class).queryBuilder();
            final Where<PrescriptionBeans, Integer> whereP = qbPres.where();
            whereP.isNotNull("dateRenewal").and();
            whereP.ge("dateRenewal", calendar.getTime()).and();
            whereP.isNull("original");
            qbPres.orderBy("dateRenewal", false);

            // The join adds the prescription builder's where clause and ordering to the
            // appointment query. Only appointments with a matching prescription are returned.
            qbApp.join(qbPres);

            return fillAppointment(pEnvironment, qbApp.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Applies the same renewal filter for a single patient, ordered by renewal date ascending,
     * with a second join on the patient's internalPK. Instead of fillAppointment, it refreshes the
     * prescription and its original and loads the analyses itself, so the patient link is not
     * refreshed.
     */
    @Override
    public List<AppointmentBeans> findRenewableByPatient(Environment pEnvironment, String pPatientPK, String pSamplerPK, String pEstablishmentPK) throws DaoException {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            QueryBuilder<AppointmentBeans, Integer> qbApp = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            final Where<AppointmentBeans, Integer> where = qbApp.where();
            where.eq("sync", true).and();
            // An establishment key, when given, replaces the sampler filter entirely instead of
            // narrowing it.
            if (pEstablishmentPK != null)
                where.eq("establishmentSampleId", pEstablishmentPK);
            else
                where.eq("samplerPK", pSamplerPK);

            where.and().isNull("dateO");

            // The prescription DAO is kept in a variable because it is reused after the query to
            // refresh each result's prescription.
            Dao<PrescriptionBeans, Integer> daoP = getDao(pEnvironment, PrescriptionBeans.class);
            QueryBuilder<PrescriptionBeans, Integer> qbPres = daoP.queryBuilder();
            final Where<PrescriptionBeans, Integer> whereP = qbPres.where();
            whereP.ge("dateRenewal", calendar.getTime()).and();
            whereP.isNotNull("dateRenewal").and();
            whereP.isNull("original");

            qbPres.orderBy("dateRenewal", true);

            qbApp.join(qbPres);

            QueryBuilder<PatientBeans, Integer> qbPatient = getDao(pEnvironment, PatientBeans.class).queryBuilder();
            qbPatient.where().eq("internalPK", pPatientPK);

            qbApp.join(qbPatient);

            List<AppointmentBeans> result = qbApp.query();

            // Each row refreshes its prescription and then that prescription's original. Each
            // analysis then triggers one BiologyAnalysisDaoImpl lookup by server key, so the cost
            // grows with the total number of analyses.
            for (AppointmentBeans appBeans : result) {
                daoP.refresh(appBeans.getPrescription());
                daoP.refresh(appBeans.getPrescription().getOriginal());
                for (AnalysisBeans analysisBeans : appBeans.getAnalysisList())
                    analysisBeans.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(pEnvironment, analysisBeans.getAnalysisPK()));
            }


            return result;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the patient's sampled appointment with the latest planned date, not the latest
     * sample date, or null when none matches. The result is not filled.
     */
    @Override
    public AppointmentBeans findLast(Environment pEnvironment, String pPatientPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Integer> qbApp = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            qbApp.where().isNotNull("dateSample");
            qbApp.orderBy("date", false);

            QueryBuilder<PatientBeans, Integer> qbPatient = getDao(pEnvironment, PatientBeans.class).queryBuilder();
            qbPatient.where().eq("internalPK", pPatientPK);

            qbApp.join(qbPatient);

            return qbApp.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the patient's sampled appointments, newest dateSample first. Appointments without
     * analyses are dropped before filling, so no refresh or lookup is spent on them.
     */
    @Override
    public List<AppointmentBeans> findByPatient(Environment pEnvironment, String pPatientPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Integer> qbApp = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            qbApp.where().isNotNull("dateSample");
            qbApp.orderBy("dateSample", false);

            QueryBuilder<PatientBeans, Integer> qbPatient = getDao(pEnvironment, PatientBeans.class).queryBuilder();
            qbPatient.where().eq("internalPK", pPatientPK);

            qbApp.join(qbPatient);


            List<AppointmentBeans> list = qbApp.query();
            // An explicit Iterator is used because removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<AppointmentBeans> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAnalysisList().isEmpty())
                    iterator.remove();
            }
            return fillAppointment(pEnvironment, list);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The limit is applied in SQL before the empty-analysis filter, so fewer than pQuantity rows
     * can come back. For example, with pQuantity 10 and three of those ten rows having no
     * analyses, seven are returned.
     */
    @Override
    public List<AppointmentBeans> findLast(Environment pEnvironment, String pSamplerPK, int pQuantity) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Integer> qbApp = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Integer> where = qbApp.where();
            where.eq("samplerPK", pSamplerPK).and().isNotNull("dateSample");
            qbApp.orderBy("dateSample", false);
            qbApp.limit((long) pQuantity);

            List<AppointmentBeans> list = qbApp.query();
            Iterator<AppointmentBeans> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAnalysisList().isEmpty())
                    iterator.remove();
            }
            return fillAppointment(pEnvironment, list);
        } catch (SQLException e) {
            throw new DaoException(e);
        }

    }

    /**
     * Loads by internal key through AbstractDao.find and then refreshes the patient, prescription
     * and analyses of that one appointment.
     */
    @Override
    public AppointmentBeans find(Environment pEnvironment, String pPK) {
        AppointmentBeans appointment = super.find(pEnvironment, pPK, AppointmentBeans.class);
        try {
            return fillAppointment(pEnvironment, appointment);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the first row whose serverPK matches, or null when none does. The row is returned
     * without a fillAppointment pass.
     */
    @Override
    public AppointmentBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        try {
            return (AppointmentBeans) getDao(pEnvironment, AppointmentBeans.class).queryBuilder().where().eq("serverPK", pServerPK).queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public List<AppointmentBeans> findNotSync(Environment pEnvironment) throws DaoException {
        try {
            Calendar dateLimit = Calendar.getInstance();
            dateLimit.add(Calendar.HOUR_OF_DAY, -12);

            QueryBuilder<AppointmentBeans, Integer> qb = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            // Inside or(), the chained gt(...).and().eq(...) forms one combined clause, which or()
            // takes as its first argument alongside the CREATED test.
            Where where = qb.where();

            where.and(
                    where.eq("sync", false),
                    where.or(
                            where.gt("dateSample", dateLimit.getTime()).and().eq("communicationStatusId", CatalogDao.STATUS_APPOINTMENT_TODO),
                            where.eq("communicationStatusId", CatalogDao.STATUS_APPOINTMENT_CREATED)
                    )
            );


            return fillAppointment(pEnvironment, where.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Lists appointments planned before the given date with workId CatalogDao.NO, joined to
     * prescriptions whose renewal is also before that date or not set at all. Results are filled
     * manually like findRenewableByPatient, so patients are not refreshed.
     */
    @Override
    public List<AppointmentBeans> findOlder(Environment pEnvironment, Date date) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Integer> qbAppointment = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Integer> where = qbAppointment.where();

            where.lt("date", date).and().eq("workId", CatalogDao.NO);

            Dao<PrescriptionBeans, Integer> prescriptionDao = getDao(pEnvironment, PrescriptionBeans.class);
            QueryBuilder<PrescriptionBeans, Integer> qbPrescription = prescriptionDao.queryBuilder();
            Where<PrescriptionBeans, Integer> whereP = qbPrescription.where();

            whereP.lt("dateRenewal", date).or().isNull("dateRenewal");
            qbAppointment.join(qbPrescription);


            List<AppointmentBeans> result = qbAppointment.query();

            for (AppointmentBeans appBeans : result) {
                prescriptionDao.refresh(appBeans.getPrescription());
                prescriptionDao.refresh(appBeans.getPrescription().getOriginal());
                for (AnalysisBeans analysisBeans : appBeans.getAnalysisList())
                    analysisBeans.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(pEnvironment, analysisBeans.getAnalysisPK()));
            }
            return result;

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }


    /**
     * Counts appointments per day with raw SQL. A row's day is the date part of dateSample, or of
     * dateFait when dateSample is null. The sampler filter also accepts rows with no sampler, and
     * an establishment key, when given, narrows the count further.
     */
    @Override
    public Map<Date, Integer> countByDate(Environment pEnvironment, String pSamplerPK, String pEstablishmentPK) throws DaoException {
        try {
            Dao<AppointmentBeans, Integer> dao = getDao(pEnvironment, AppointmentBeans.class);
            GenericRawResults<String[]> rawResults;
            // Raw query arguments are strings, which is why CatalogDao.NO is converted with
            // toString.
            if (pEstablishmentPK == null)
                rawResults = dao.queryRaw("SELECT ifnull(DATE(dateSample), DATE( dateFait )) as d, COUNT(*) as c FROM appointment WHERE (samplerPK = ? OR samplerPK IS NULL)AND workId = ? GROUP BY d ORDER BY d DESC",
                    pSamplerPK, CatalogDao.NO.toString());
            else
                rawResults = dao.queryRaw("SELECT ifnull(DATE(dateSample), DATE( dateFait )) as d, COUNT(*) as c FROM appointment WHERE (samplerPK = ? OR samplerPK IS NULL)AND establishmentSampleId = ? AND workId = ? GROUP BY d ORDER BY d DESC",
                        pSamplerPK, pEstablishmentPK, CatalogDao.NO.toString());

            // The LinkedHashMap keeps the SQL's descending day order for callers that iterate it.
            Map<Date, Integer> map = new LinkedHashMap<>();
            // DATE() yields text in the form yyyy-MM-dd, which this pattern parses into a Date at
            // local midnight. For example, "2020-03-05" becomes the 5th of March at 00:00.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            // A day group whose date is null, meaning both source dates were null, is skipped. A
            // row whose text fails to parse is logged and skipped, so one bad row does not fail
            // the whole count.
            for (String[] resultTab : rawResults.getResults()) {
                if (resultTab[0] != null && resultTab[1] != null)
                try {
                    map.put(formatter.parse(resultTab[0]), Integer.valueOf(resultTab[1]));
                } catch (ParseException | NumberFormatException e) {
                    Log.e("Parse", "", e);
                }
            }
            return map;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Saves the prescription first so the appointment's foreign key points at a stored row. The
     * referring doctor is stored by server key only when it has a server id. The appointment row
     * is then inserted or updated, and each child list follows.
     */
    @Override
    public AppointmentBeans save(Environment pEnvironment, AppointmentBeans bean) throws DaoException {
        try {
            if (bean.getPrescription() != null)
                new PrescriptionDaoImpl(mContext).save(pEnvironment, bean.getPrescription());

            if (bean.getReferringDoctor() != null && bean.getReferringDoctor().getServerId() != null)
                new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getReferringDoctor());

            // The children are attached only after this call so they reference the persisted
            // appointment. On insert, this call also supplies the id that the attachment facts
            // copy below.
            getDao(pEnvironment, AppointmentBeans.class).createOrUpdate(bean);
            for (AnalysisBeans analysis : bean.getAnalysisList())
                analysis.setAppointment(bean);
            // Each child list is saved by its own DAO after its beans point back to this
            // appointment. The list getters are iterated directly, so they must not return null.
            new AnalysisDaoImpl(mContext).save(pEnvironment, bean.getAnalysisList());

            for (DrugBeans drug : bean.getDrugList())
                drug.setAppointment(bean);
            new DrugDaoImpl(mContext).save(pEnvironment, bean.getDrugList());

            for (SampleBeans sample : bean.getSampleList())
                sample.setAppointment(bean);
            new SampleDaoImpl(mContext).save(pEnvironment, bean.getSampleList());

            for (BarCodeBeans barCode : bean.getBarcodeList())
                barCode.setAppointment(bean);
            new BarCodeDaoImpl(mContext).save(pEnvironment, bean.getBarcodeList());

            for (SentenceBeans sentence : bean.getSentenceList())
                sentence.setAppointment(bean);
            new SentenceDaoImpl(mContext).save(pEnvironment, bean.getSentenceList());

            for (DmdivResultBeans r : bean.getDmdivResultList())
                r.setAppointment(bean);
            new DmdivResultDaoImpl(mContext).save(pEnvironment, bean.getDmdivResultList());

            // Each attachment's fact records this appointment's id and the patient's id. This
            // dereferences the patient, so an appointment that carries attachments must also carry
            // a patient.
            for (AppointmentAttachmentBeans att : bean.getAttachmentList()) {
                att.getFact().setFatherInternalId(bean.getId());
                att.getFact().setEntityInternalPk(bean.getPatient().getId());
                att.setAppointment(bean);
            }
            new AppointmentAttachmentDaoImpl(mContext).save(pEnvironment, bean.getAttachmentList());

            return bean;

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Insert-only counterpart of save. A patient whose id is 0 is created first so the appointment
     * row can reference it, the prescription is created rather than saved, and the appointment row
     * goes through create. The children then follow the same cascade as in save.
     */
    @Override
    public AppointmentBeans create(Environment pEnvironment, AppointmentBeans bean) {
        try {
            if (bean.getPatient() != null && bean.getPatient().getId() == 0)
                new PatientDaoImpl(mContext).create(pEnvironment, bean.getPatient());
            if (bean.getPrescription() != null)
                new PrescriptionDaoImpl(mContext).create(pEnvironment, bean.getPrescription());

            if (bean.getReferringDoctor() != null && bean.getReferringDoctor().getServerId() != null)
                new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getReferringDoctor());

            getDao(pEnvironment, AppointmentBeans.class).create(bean);
            for (AnalysisBeans analysis : bean.getAnalysisList())
                analysis.setAppointment(bean);
            new AnalysisDaoImpl(mContext).save(pEnvironment, bean.getAnalysisList());

            for (DrugBeans drug : bean.getDrugList())
                drug.setAppointment(bean);
            new DrugDaoImpl(mContext).save(pEnvironment, bean.getDrugList());

            for (SampleBeans sample : bean.getSampleList())
                sample.setAppointment(bean);
            new SampleDaoImpl(mContext).save(pEnvironment, bean.getSampleList());

            for (BarCodeBeans barCode : bean.getBarcodeList())
                barCode.setAppointment(bean);
            new BarCodeDaoImpl(mContext).save(pEnvironment, bean.getBarcodeList());

            for (SentenceBeans sentence : bean.getSentenceList())
                sentence.setAppointment(bean);
            new SentenceDaoImpl(mContext).save(pEnvironment, bean.getSentenceList());

            for (DmdivResultBeans r : bean.getDmdivResultList())
                r.setAppointment(bean);
            new DmdivResultDaoImpl(mContext).save(pEnvironment, bean.getDmdivResultList());

            for (AppointmentAttachmentBeans att : bean.getAttachmentList()) {
                att.getFact().setFatherInternalId(bean.getId());
                att.getFact().setEntityInternalPk(bean.getPatient().getId());
                att.setAppointment(bean);
            }
            new AppointmentAttachmentDaoImpl(mContext).save(pEnvironment, bean.getAttachmentList());

            return bean;

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }


    /**
     * Update counterpart. The prescription and appointment rows are updated in place, while the
     * children still go through their DAOs' save, so new children can be stored as well.
     */
    @Override
    public AppointmentBeans update(Environment pEnvironment, AppointmentBeans bean) {
        try {
            if (bean.getPrescription() != null)
                new PrescriptionDaoImpl(mContext).update(pEnvironment, bean.getPrescription());

            if (bean.getReferringDoctor() != null && bean.getReferringDoctor().getServerId() != null)
                new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getReferringDoctor());

            getDao(pEnvironment, AppointmentBeans.class).update(bean);
            for (AnalysisBeans analysis : bean.getAnalysisList())
                analysis.setAppointment(bean);
            new AnalysisDaoImpl(mContext).save(pEnvironment, bean.getAnalysisList());

            for (DrugBeans drug : bean.getDrugList())
                drug.setAppointment(bean);
            new DrugDaoImpl(mContext).save(pEnvironment, bean.getDrugList());

            for (SampleBeans sample : bean.getSampleList())
                sample.setAppointment(bean);
            new SampleDaoImpl(mContext).save(pEnvironment, bean.getSampleList());

            for (BarCodeBeans barCode : bean.getBarcodeList())
                barCode.setAppointment(bean);
            new BarCodeDaoImpl(mContext).save(pEnvironment, bean.getBarcodeList());

            for (SentenceBeans sentence : bean.getSentenceList())
                sentence.setAppointment(bean);
            new SentenceDaoImpl(mContext).save(pEnvironment, bean.getSentenceList());

            for (DmdivResultBeans r : bean.getDmdivResultList())
                r.setAppointment(bean);
            new DmdivResultDaoImpl(mContext).save(pEnvironment, bean.getDmdivResultList());

            for (AppointmentAttachmentBeans att : bean.getAttachmentList()) {
                att.getFact().setFatherInternalId(bean.getId());
                att.getFact().setEntityInternalPk(bean.getPatient().getId());
                att.setAppointment(bean);
            }
            new AppointmentAttachmentDaoImpl(mContext).save(pEnvironment, bean.getAttachmentList());

            return bean;

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }


    /**
     * Sync path keyed on server ids. The patient, the prescription, the prescription's original
     * and the referring doctor are stored first by server key. The status is then derived, the
     * appointment is stored, and the children follow.
     */
    @Override
    public AppointmentBeans saveByServerPK(Environment pEnvironment, AppointmentBeans pBean) throws DaoException {
        if (pBean.getPatient() != null)
            new PatientDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getPatient());
        if (pBean.getPrescription() != null) {
            new PrescriptionDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getPrescription());
            if (pBean.getPrescription().getOriginal() != null)
                new PrescriptionDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getPrescription().getOriginal());
        }
        if (pBean.getReferringDoctor() != null && pBean.getReferringDoctor().getServerId() != null)
            new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getReferringDoctor());

        if (pBean.getErrorMessage() != null)
            pBean.setStatus(AppointmentBeans.Status.ERROR);
        else if (pBean.getDateSample() != null) {
            pBean.setOver(true);
            if (pBean.isSync())
                pBean.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
            else
                pBean.setStatus(AppointmentBeans.Status.COLLECTED);
        } else if (pBean.getSamplerPK() == null)
            pBean.setStatus(AppointmentBeans.Status.TODO_ESTABLISHMENT);
        else
            pBean.setStatus(AppointmentBeans.Status.TODO_SAMPLER);


        // The children are attached to the bean that AbstractDao.saveByServerPK returns rather
        // than to pBean, so they link to the stored instance.
        AppointmentBeans bean = super.saveByServerPK(pEnvironment, pBean);

        for (AnalysisBeans analysis : bean.getAnalysisList())
            analysis.setAppointment(bean);
        new AnalysisDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getAnalysisList());

        for (DrugBeans drug : bean.getDrugList())
            drug.setAppointment(bean);
        new DrugDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getDrugList());

        for (SampleBeans sample : bean.getSampleList())
            sample.setAppointment(bean);
        new SampleDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getSampleList());

        for (BarCodeBeans barCode : bean.getBarcodeList())
            barCode.setAppointment(bean);
        new BarCodeDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getBarcodeList());

        for (SentenceBeans sentence : bean.getSentenceList())
            sentence.setAppointment(bean);
        new SentenceDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getSentenceList());

        for (DmdivResultBeans r : bean.getDmdivResultList())
            r.setAppointment(bean);
        new DmdivResultDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getDmdivResultList());

        for (AppointmentAttachmentBeans att : bean.getAttachmentList()) {
            att.getFact().setFatherInternalId(bean.getId());
            att.getFact().setEntityInternalPk(bean.getPatient().getId());
            att.setAppointment(bean);
        }
        new AppointmentAttachmentDaoImpl(mContext).saveByServerPK(pEnvironment, bean.getAttachmentList());

        return bean;
    }

    /**
     * Saves each appointment in turn with the single-bean method and returns the input list
     * itself, not the instances returned by each save.
     */
    @Override

    public List<AppointmentBeans> saveByServerPK(Environment pEnvironment, List<AppointmentBeans> pBeans) throws DaoException {
        for (AppointmentBeans bean : pBeans)
            saveByServerPK(pEnvironment, bean);
        return pBeans;
    }


    /**
     * Refreshes the patient unconditionally, and the prescription and its original only when
     * present. Each analysis then gets its biology analysis record by server key, one lookup per
     * analysis.
     */
    private AppointmentBeans fillAppointment(Environment pEnvironment, AppointmentBeans pAppointment) throws DaoException, SQLException {
        getDao(pEnvironment, PatientBeans.class).refresh(pAppointment.getPatient());

        Dao<PrescriptionBeans, Integer> prescriptionDao = getDao(pEnvironment, PrescriptionBeans.class);
        if (pAppointment.getPrescription() != null) {
            prescriptionDao.refresh(pAppointment.getPrescription());
            if (pAppointment.getPrescription().getOriginal() != null)
                prescriptionDao.refresh(pAppointment.getPrescription().getOriginal());
        }

        for (AnalysisBeans a : pAppointment.getAnalysisList())
            a.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(pEnvironment, a.getAnalysisPK()));

        return pAppointment;
    }

    /**
     * Fills the appointments in place and returns the same list, so the caller's list and the
     * result are one object.
     */
    private List<AppointmentBeans> fillAppointment(Environment pEnvironment, List<AppointmentBeans> pListB) throws DaoException, SQLException {
        for (AppointmentBeans appointment : pListB)
            fillAppointment(pEnvironment, appointment);
        return pListB;
    }
}
