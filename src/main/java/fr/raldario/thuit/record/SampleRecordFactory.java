/*
 * Builder that collects optional inputs through chained with* calls and turns them into a
 * SampleRecord in build(). build either uses the given appointment, or creates a new one from
 * FastCovid data, or creates a blank default one. It then sets the office, and for appointments
 * that are not over it copies care and transmission settings and patient measures from the
 * patient's last appointment. It also attaches the identity card file and starts its upload, and
 * sets the Welnolin flag and device serial. Finally it appends the requested tests. build
 * overwrites mPatient, and the creation helpers read mPatient, mDate and mSampler.
 */
package fr.raldario.thuit.record;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.infpat.FastCovid;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.util.Collection;
import java.util.Date;

public class SampleRecordFactory {

    /**
     * Supplies the sampler and phone sample keys of newly created appointments; it is not applied
     * to an appointment given through withAppointment.
     */
    private SamplerBeans mSampler;

    /**
     * Replaced during build by the given appointment's patient, or by a new patient built from the
     * FastCovid data.
     */
    private PatientBeans mPatient;

    /**
     * Date given to newly created appointments; when null, the creation time is used.
     */
    private Date mDate;

    /**
     * Takes precedence over mInfPatDrv and over blank creation in build.
     */
    private AppointmentBeans mAppointment;

    /**
     * Used only when no appointment was supplied.
     */
    private FastCovid mInfPatDrv;

    /**
     * Appended to the analysis list in build whatever branch created the appointment and whether
     * or not it is over.
     */
    private Collection<BiologyAnalysisBeans> mTests;

    /**
     * File name of an identity card document, attached only to appointments that are not over.
     */
    private String mIdentityCard;

    /**
     * When true, build marks the appointment as Welnolin and stores this device's identifier as
     * the serial phone.
     */
    private boolean mWelnolin;

    private final Context mContext;

    private final Environment mEnvironment;

    public SampleRecordFactory(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
    }

    public SampleRecordFactory withSampler(SamplerBeans sampler) {
        mSampler = sampler;
        return this;
    }

    public SampleRecordFactory withPatient(PatientBeans patient) {
        mPatient = patient;
        return this;
    }

    public SampleRecordFactory withDate(Date date) {
        mDate = date;
        return this;
    }

    public SampleRecordFactory withAppointment(AppointmentBeans appointment) {
        mAppointment = appointment;
        return this;
    }

    public SampleRecordFactory withInfPatDrv(FastCovid infPatDrv) {
        mInfPatDrv = infPatDrv;
        return this;
    }

    public SampleRecordFactory withTests(Collection<BiologyAnalysisBeans> tests) {
        mTests = tests;
        return this;
    }

    public SampleRecordFactory withIdentityCard(String identityCard) {
        mIdentityCard = identityCard;
        return this;
    }

    public SampleRecordFactory withWelnolin(boolean welnolin) {
        mWelnolin = welnolin;
        return this;
    }

    /**
     * The steps run in a fixed order: pick or create the appointment, apply the office, then apply
     * the defaults that depend on mPatient, and append the tests last.
     */
    public SampleRecord build() {
        AppointmentBeans appointment;
        if (mAppointment != null) {
            appointment = mAppointment;
            // mPatient is replaced so that the last-appointment lookup below uses the supplied
            // appointment's own patient.
            mPatient = mAppointment.getPatient();
        } else if (mInfPatDrv != null) {
            appointment = create(mInfPatDrv);
        } else {
            appointment = create();
        }

        if (mEnvironment.getOffice() != null) {
            appointment.setEstablishmentSamplePK(mEnvironment.getOffice().getServerPK());
        }

        // Appointments already over keep their care, transmission, attachment and Welnolin values
        // untouched.
        if (!appointment.isOver()) {
            try {
                // Mise à jour des natures de prise en charge et des natures des resultats
                AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(mContext);
                // mPatient must be set here; with no appointment, FastCovid data or patient,
                // getPK() runs on null and throws a NullPointerException, which the DaoException
                // catch does not handle.
                AppointmentBeans lastAppointment = appointmentDao.findLast(mEnvironment, mPatient.getPK());
                appointment.setLaboratoryCarePK(getDefaultLaboratoryCarePK(mContext, mEnvironment, lastAppointment));
                // With a previous appointment, transmission mode and establishment, weight and
                // height are carried over; otherwise only the default patient transmission mode
                // from the catalog is set.
                if (lastAppointment != null) {
                    appointment.setTransmissionModeResultPK(lastAppointment.getTransmissionModeResultPK());
                    appointment.setTransmissionResultEstablishmentId(lastAppointment.getTransmissionResultEstablishmentId());
                    appointment.setPatientWeight(lastAppointment.getPatientWeight());
                    appointment.setPatientHeight(lastAppointment.getPatientHeight());
                } else {
                    CatalogDaoImpl catalogDao = new CatalogDaoImpl(mContext);
                    CatalogBeans catalogBeans = catalogDao.findDefault(mEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT);
                    appointment.setTransmissionModeResultPK(catalogBeans.getServerPK());
                }
            } catch (DaoException e) {
                // Nothing to do
            }

            if (mIdentityCard != null) {
                // The attachment is added to the appointment and its upload starts right away,
                // before the record is returned.
                createAttachment(appointment, mIdentityCard, -318L);
            }

            if (mWelnolin) {
                appointment.setWelnolinId(CatalogDao.YES);
                appointment.setSerialPhone(getDeviceId());
            } else {
                appointment.setWelnolinId(CatalogDao.NO);
            }

            // Quantite de tubes
            if (CatalogDao.PHONE_SAMPLE_TUBE_QUANTITY.equals(appointment.getPhoneSamplePK())) {
                appointment.setSampleNumber(0);
            }
        }

        // Each test becomes a new analysis entry with its server key, the assign flag set to yes
        // and a back-reference to the appointment; tests already in the list are not checked for,
        // so repeats are added again.
        if (mTests != null) {
            for (BiologyAnalysisBeans test : mTests) {
                AnalysisBeans a = new AnalysisBeans();
                a.setAnalysis(test);
                a.setAnalysisPK(test.getServerPK());
                a.setRdvAssignId(CatalogDao.YES);
                a.setAppointment(appointment);

                appointment.getAnalysisList().add(a);
            }
        }

        // The record constructor loads the office's barcode parameters and captures the
        // appointment's current patient as the initial one.
        return new SampleRecord(appointment, mContext, mEnvironment);
    }

    /**
     * Builds a new unsynced patient from the FastCovid fields, then a default appointment for it,
     * and fills the referring doctor names and COVID fields from the same source.
     */
    private AppointmentBeans create(FastCovid infPatDrv) {
        mPatient = new PatientBeans();
        mPatient.setSync(false);
        mPatient.setName(infPatDrv.getNm());
        mPatient.setFirstName(infPatDrv.getPrnm());
        mPatient.setBirthName(infPatDrv.getNmf());
        mPatient.setBirthday(infPatDrv.getDatn());
        // When the source gives no sex, "I" is stored instead.
        mPatient.setSex(infPatDrv.getSex() != null ? infPatDrv.getSex() : "I");
        mPatient.setAdr1(infPatDrv.getAdr1());
        mPatient.setAdr2(infPatDrv.getAdr2());
        mPatient.setPostCodeNumber(infPatDrv.getCp());
        mPatient.setTown(infPatDrv.getVl());
        mPatient.setPhone(infPatDrv.getTlphn());
        mPatient.setPortablePhone(infPatDrv.getPrtbl());
        mPatient.setMail(infPatDrv.getMl());
        mPatient.setSocialSecurity(infPatDrv.getScrt_scl());

        // mPatient has to be assigned before this call, because create() attaches mPatient to the
        // appointment and looks up that patient's last appointment.
        AppointmentBeans appointment = create();
        // These names overwrite any referring doctor names that create() copied from a last
        // appointment.
        appointment.setReferringDoctorName(infPatDrv.getTrt_nm());
        appointment.setReferringDoctorFirstName(infPatDrv.getTrt_prnm());
        appointment.setCovidHouseTypologyId(infPatDrv.getCvd_tplg());
        appointment.setHealthProfessionnalId(infPatDrv.getCvd_prf_snt());
        appointment.setCovidFirstSymptomOnsetId(infPatDrv.getCvd_smptm());
        appointment.setCovidContactId(infPatDrv.getCvd_cntct());
        appointment.setCovidCountryId(infPatDrv.getCvd_ps());
        appointment.setCovidForeignCountryId(infPatDrv.getCvd_ps_frgn());
        appointment.setCovidScreeningCampaignNumber(infPatDrv.getCvd_cmpgn());
        appointment.setCovidTemporaryCountryId(infPatDrv.getCvd_tmp_ps());
        appointment.setCovidTemporaryDepartmentId(infPatDrv.getCvd_tmp_dpt());
        appointment.setCovidTemporaryZipCode(infPatDrv.getCvd_tmp_cp());
        // Overwrites the fast status that create() sets by default.
        appointment.setFastStatusId(-70200L);
        appointment.setFoodConsumptionId(CatalogDao.UNFASTING);
        return appointment;
    }

    /**
     * Initialize a new appointment with default properties
     */
    private AppointmentBeans create() {
        AppointmentBeans appointment = new AppointmentBeans();
        Date now = new Date();
        // Called for its side effect on the uuid
        appointment.getUuid();
        appointment.setStatus(AppointmentBeans.Status.TODO_SAMPLER);
        appointment.setDateFait(now);
        appointment.setReportId("-1");
        appointment.setLibel(mContext.getString(R.string.appointment_title));
        appointment.setSync(false);
        appointment.setFastStatusId(-70195L);
        appointment.setWorkId(CatalogDao.NO);
        appointment.setWelnolinId(CatalogDao.NO);

        // Creation time and appointment date share the same instant unless a date was supplied.
        if (mDate == null) {
            appointment.setDate(now);
        } else {
            appointment.setDate(mDate);
        }

        if (mSampler != null) {
            appointment.setSamplerPK(mSampler.getServerPK());
            appointment.setPhoneSamplePK(mSampler.getPhoneSamplePK());
        }

        if (mPatient != null) {
            appointment.setEntityType(mPatient.getEntityType());
            // Set and update the referring doctor
            try {
                AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(mContext);
                AppointmentBeans lastAppointment = appointmentDao.findLast(mEnvironment, mPatient.getPK());
                // The patient's own referring doctor wins, but only if its server key exists in
                // the local doctor table; when it has a key that is not found, nothing is set and
                // the last appointment is not consulted.
                if (mPatient.getReferringDoctor() != null && mPatient.getReferringDoctor().getServerPK() != null) {
                    CityDoctorDaoImpl cityDoctorDao = new CityDoctorDaoImpl(mContext);
                    if (cityDoctorDao.findByServerPK(mEnvironment, mPatient.getReferringDoctor().getServerPK()) != null) {
                        appointment.setReferringDoctor(mPatient.getReferringDoctor());
                    }
                } else if (lastAppointment != null) {
                    // Without a linked doctor on the previous appointment, its free-text doctor
                    // names are copied instead.
                    if (lastAppointment.getReferringDoctor() == null) {
                        appointment.setReferringDoctorName(lastAppointment.getReferringDoctorName());
                        appointment.setReferringDoctorFirstName(lastAppointment.getReferringDoctorFirstName());
                    } else {
                        appointment.setReferringDoctor(lastAppointment.getReferringDoctor());
                    }
                }
            } catch (DaoException e) {
                // Nothing to do
            }
            // The patient is attached even when the doctor lookup failed with a DaoException.
            appointment.setPatient(mPatient);
        }

        appointment.setPrescription(new PrescriptionBeans());

        return appointment;
    }

    /**
     * Retrieves the default care nature for an appointment :
     * - if the patient has a last appointment, the sampler's multiple care nature flag is "0" and
     * the last care nature is still valid => reuse it
     * - otherwise, use the establishment default one
     */
    private String getDefaultLaboratoryCarePK(Context context, Environment environment, AppointmentBeans lastAppointment) {
        // For example, with a last appointment whose care key is X, a current sampler flag of "0"
        // and X valid for this sampler, X is reused; with flag "1", no last appointment or X
        // invalid, the establishment default is returned.
        if (lastAppointment != null && "0".equals(environment.getSampler().getLaboratoryCareMultiplePK()) &&
                isValidEnterprisePK(context, environment, lastAppointment.getLaboratoryCarePK())) {
            return lastAppointment.getLaboratoryCarePK();
        } else {
            return environment.getEstablishmentCareDefault().getServerPK();
        }
    }

    /**
     * A key is valid only when it exists in the local enterprise table and also appears among the
     * enterprises of entity type -112 linked to the current sampler under the laboratory-care user
     * key.
     */
    private boolean isValidEnterprisePK(Context context, Environment environment, String enterprisePK) {
        EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(context);
        if (enterpriseDao.findByServerPK(environment, enterprisePK) != null) {
            ThuitEnterpriseDaoImpl thuitEnterpriseDao = new ThuitEnterpriseDaoImpl(context);
            for (EnterpriseBeans other : thuitEnterpriseDao.findByEntityType(
                    environment, -112L, environment.getSampler().getServerPK(),
                    UserKeyBeans.SAMPLER_KEY_LABORATORYCARE
            )) {
                if (other.getServerPK().equals(enterprisePK)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a document fact linked to the appointment's patient and to the appointment, wraps the
     * file name in a not-yet-uploaded enclosure, appends it to the appointment's attachments and
     * starts a FileSync upload of that enclosure. The appointment must already have a patient.
     */
    public void createAttachment(AppointmentBeans appointment, String filename, Long type) {
        FactBeans fact = new FactBeans();
        fact.setDateFait(new Date());
        try {
            CatalogDaoImpl dao = new CatalogDaoImpl(mContext);
            // The type key is looked up in the catalog; on a DaoException the fact keeps no
            // document type or label.
            CatalogBeans documentType = dao.findByServerPK(mEnvironment, type.toString());
            fact.setDocumentTypePk(documentType.getServerPK());
            fact.setLibel(documentType.getLabel());
        } catch (DaoException e) {
            // Nothing to do
        }
        fact.setAuthorPk(mEnvironment.getUser().getServerPK());
        fact.setEntityPk(appointment.getPatient().getServerPK());
        fact.setEntityInternalPk(appointment.getPatient().getId());
        fact.setEntityType(appointment.getPatient().getEntityType());
        // Both the server key and the local id of the appointment are copied as they are at this
        // moment.
        fact.setFatherId(appointment.getServerPK());
        fact.setFatherInternalId(appointment.getId());
        fact.setSync(false);

        EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setLink(filename);
        enclosure.setOriginalFileName(filename);
        enclosure.setUploaded(false);
        fact.setEnclosure(enclosure);

        AppointmentAttachmentBeans attachment = new AppointmentAttachmentBeans();
        attachment.setAppointment(appointment);
        attachment.setFact(fact);

        appointment.getAttachmentList().add(attachment);

        // Synchro du document in background
        FileSync fileSync = new FileSync(mContext, mEnvironment);
        // The same enclosure instance is held by the fact and passed to the background task.
        fileSync.execute(enclosure);
    }

    /**
     * From Android 10 the secure ANDROID_ID is returned; on older versions the telephony device id
     * is preferred and ANDROID_ID is used when it is null.
     */
    public String getDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony.getDeviceId() != null) {
                return mTelephony.getDeviceId();
            } else {
                return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
    }
}
