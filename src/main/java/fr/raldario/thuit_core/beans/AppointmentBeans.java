/*
 * Maps one appointment both to a row of the ORMLite table "appointment" and to a JSON object
 * through Jackson, carrying its patient, dates, reference keys, child collections and sync state.
 * The column-name constants feed the @DatabaseField annotations and, for several fields, the
 * @JsonProperty names as well, so changing one of those constants renames the column and the JSON
 * key at once. ORMLite fills the child collections when a row is read; on a new instance they
 * start as empty lists. Some fields are @JsonIgnore and some have no @DatabaseField, so what is
 * persisted, what is serialized and what lives only in memory differ field by field.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Inherits from FactBeans, whose getEnclosure is overridden below. The table name comes from
 * TABLE_NAME, so DAO queries and the annotation share one string.
 */
@DatabaseTable(tableName = AppointmentBeans.TABLE_NAME)
public class AppointmentBeans extends FactBeans {

   /**
    * Each constant is the exact column name in the table. Queries that filter on a column should
    * use these constants rather than literals, so a rename stays in one place.
    */
   public final static String COLUMN_PATIENT = "patient";
   public final static String COLUMN_DATE = "date";
   public final static String COLUMN_DATE_SAMPLE = "dateSample";
   public final static String COLUMN_DATE_REPORT = "dateReport";
   public final static String COLUMN_REPORT_ID = "reportId";
   public final static String COLUMN_HOUR_ID = "hourId";
   public final static String COLUMN_STOP_LONG_DURATION_ID = "stopLongDurationId";
   public final static String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";
   public final static String COLUMN_APPOINTMENT_PLACE = "appointmentPlace";
   public final static String COLUMN_APPOINTMENT_ADDRESS_ID = "appointmentAddressId";
   public final static String COLUMN_COLLECTOR_ID = "collectorId";
   public final static String COLUMN_DATE_COLLECTION = "dateCollection";
   public final static String COLUMN_SAMPLE_NUMBER = "sampleNumber";
   /**
    * The constant name says TRANSMISSION_MODE_ID but its value is "transmissionModeResultId". The
    * value is what reaches the database and what becomes the JSON key of transmissionModeResultPK.
    */
   public final static String COLUMN_TRANSMISSION_MODE_ID = "transmissionModeResultId";
   public final static String COLUMN_EMERGENCY_TRANSMISSION_ID = "emergencyTransmissionId";
   public final static String COLUMN_EMERGENCY_TRANSMISSION = "emergencyTransmission";
   public final static String COLUMN_CLINICAL_INFORMATION = "clinicalInformation";
   /**
    * The value "samplerPK" is only the column name. The JSON key for the same field is set
    * separately to "samplerId", so the two names differ.
    */
   public final static String COLUMN_SAMPLER_ID = "samplerPK";
   public final static String COLUMN_PRESCRIPTION = "prescription";
   public final static String COLUMN_LABORATORY_ID = "laboratoryId";

   /**
    * Columns for the communication and sync state of the row: a status key, a date, an error flag
    * with its message, an over flag and the Status enum.
    */
   public final static String COLUMN_COMMUNICATION_STATUS_ID = "communicationStatusId";
   public final static String COLUMN_COMMUNICATION_DATE = "communicationDate";
   public final static String COLUMN_ERROR = "error";
   public final static String COLUMN_ERROR_MESSAGE = "errorMessage";
   public final static String COLUMN_OVER = "over";
   public final static String COLUMN_STATUS = "status";

   /**
    * Further columns for patient measurements, the referring doctor and Covid-related keys, plus
    * the client and web-service version strings recorded on create and modify.
    */
   public final static String COLUMN_PHONE_SAMPLE_ID = "phoneSampleId";
   public final static String COLUMN_LABORATORY_CARE_ID = "laboratoryCareId";
   public final static String COLUMN_FOOD_CONSUMPTION_ID = "foodConsumptionId";
   public final static String COLUMN_PATIENT_HEIGHT = "patientHeight";
   public final static String COLUMN_PATIENT_MENSTRUAL_LAST_DATE = "patientMenstrualLastDate";
   public final static String COLUMN_PREGNANCY_DATE = "pregnancyDate";
   public final static String COLUMN_REFERRING_DOCTOR = "referringDoctor";
   public final static String COLUMN_REFERRING_DOCTOR_NAME = "referringDoctorName";
   public final static String COLUMN_REFERRING_DOCTOR_FIRST_NAME = "referringDoctorFirstName";
   public final static String COLUMN_PATIENT_WEIGHT = "patientWeight";
   public final static String COLUMN_TRANSMISSION_RESULT_ESTABLISHMENT_ID = "transmissionResultEstablishmentId";
   public final static String COLUMN_HEALTH_PROFESSIONNAL_ID = "healthProfessionnalId";
   public final static String COLUMN_COVID_CONTACT_ID = "covidContactId";
   public final static String COLUMN_COVID_HOUSE_TYPOLOGY_ID = "covidHouseTypologyId";
   public final static String COLUMN_COVID_FIRST_SYMPTOM_ONSET_ID = "covidFirstSymptomOnsetId";
   public final static String COLUMN_FAST_CONSUMER_LABORATORY = "fastConsumerLaboratory";
   public final static String COLUMN_WORK_ID = "workId";
   public final static String COLUMN_MODE_ID = "modeId";
   public final static String COLUMN_FAST_TYPE_ID = "fastTypeId";
   public final static String COLUMN_FAST_STATUS_ID = "fastStatusId";
   public final static String COLUMN_COVID_COUNTRY_ID = "covidCountryId";
   public final static String COLUMN_COVID_FOREIGN_COUNTRY_ID = "covidForeignCountryId";
   public final static String COLUMN_COVID_SCREENING_CAMPAIGN_NUMBER = "covidScreeningCampaignNumber";
   public final static String COLUMN_COVID_TEMPORARY_ZIP_CODE = "covidTemporaryZipCode";
   public final static String COLUMN_COVID_TEMPORARY_DEPARTMENT_ID = "covidTemporaryDepartmentId";
   public final static String COLUMN_COVID_TEMPORARY_COUNTRY_ID = "covidTemporaryCountryId";
   public final static String COLUMN_WELNOLIN_ID = "welnolinId";
   public final static String COLUMN_SERIAL_PHONE = "serialPhone";
   public final static String COLUMN_SMARTPHONE_VERSION_CREATE = "smartphoneVersionCreate";
   public final static String COLUMN_SMARTPHONE_VERSION_MODIFY = "smartphoneVersionModify";
   public final static String COLUMN_WS_VERSION_CREATE = "wsVersionCreate";
   public final static String COLUMN_WS_VERSION_MODIFY = "wsVersionModify";

   public static final String TABLE_NAME = "appointment";
   /**
    * With foreign = true, ORMLite stores only the patient's id in this column. Since
    * foreignAutoRefresh is not set, a loaded appointment holds a PatientBeans with only its id
    * filled until the caller refreshes it through its DAO.
    */
   @DatabaseField(columnName = COLUMN_PATIENT, foreign = true)
   private PatientBeans patient;//Relation PATIENT
   /**
    * DATE_LONG stores the date as a long of milliseconds since the epoch, unlike the other Date
    * fields here, which use ORMLite's default Date persistence. Queries comparing this column must
    * pass a value in that form.
    */
   @DatabaseField(columnName = COLUMN_DATE, dataType = DataType.DATE_LONG)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date date;
   /**
    * No dataType is given, so ORMLite's default Date type applies. JSON goes through the shared
    * DateTimeSerializer and DateTimeDeserializer pair, like the other annotated dates.
    */
   @DatabaseField(columnName = COLUMN_DATE_SAMPLE)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date dateSample;//SAMPLE DATE
   @DatabaseField(columnName = COLUMN_DATE_REPORT)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date dateReport;//REPORT DATE
   /**
    * The JSON key repeats the column value, so both names are "reportId".
    */
   @DatabaseField(columnName = COLUMN_REPORT_ID)
   @JsonProperty("reportId")
   private String reportId;//numéro de rapport
   /**
    * The Java name ends in PK, but the column and the JSON key both read "establishmentSampleId".
    * The getter and setter keep the PK spelling.
    */
   @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
   @JsonProperty("establishmentSampleId")
   private String establishmentSamplePK;//id établissement
   /**
    * The column is "samplerPK" and the JSON key is "samplerId". Renaming either side alone leaves
    * the other mapping unchanged.
    */
   @DatabaseField(columnName = COLUMN_SAMPLER_ID)
   @JsonProperty("samplerId")
   private String samplerPK;//id préleveur
   @DatabaseField(columnName = COLUMN_HOUR_ID)
   @JsonProperty(COLUMN_HOUR_ID)
   private String hourPK;
   @DatabaseField(columnName = COLUMN_STOP_LONG_DURATION_ID)
   @JsonProperty(COLUMN_STOP_LONG_DURATION_ID)
   private String stopLongDurationPK;
   @DatabaseField(columnName = COLUMN_APPOINTMENT_PLACE)
   private String appointmentPlace;
   @DatabaseField(columnName = COLUMN_APPOINTMENT_ADDRESS_ID)
   @JsonProperty(COLUMN_APPOINTMENT_ADDRESS_ID)
   private String appointmentAddressPK;
   @DatabaseField(columnName = COLUMN_COLLECTOR_ID)
   @JsonProperty(COLUMN_COLLECTOR_ID)
   private String collectorPK;
   @DatabaseField(columnName = COLUMN_DATE_COLLECTION)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date dateCollection;
   /**
    * Integer rather than int, so a missing value stays null in both the column and the JSON
    * instead of becoming 0.
    */
   @DatabaseField(columnName = COLUMN_SAMPLE_NUMBER)
   private Integer sampleNumber;
   @DatabaseField(columnName = COLUMN_TRANSMISSION_MODE_ID)
   @JsonProperty(COLUMN_TRANSMISSION_MODE_ID)
   private String transmissionModeResultPK;
   @DatabaseField(columnName = COLUMN_EMERGENCY_TRANSMISSION_ID)
   @JsonProperty(COLUMN_EMERGENCY_TRANSMISSION_ID)
   private String emergencyTransmissionPK;
   @DatabaseField(columnName = COLUMN_EMERGENCY_TRANSMISSION)
   private String emergencyTransmission;
   @DatabaseField(columnName = COLUMN_CLINICAL_INFORMATION)
   private String clinicalInformation;
   /**
    * String key whose column and JSON key are both "laboratoryCareId".
    */
   @DatabaseField(columnName = COLUMN_LABORATORY_CARE_ID)
   @JsonProperty(COLUMN_LABORATORY_CARE_ID)
   private String laboratoryCarePK;
   /**
    * Unlike the String *PK fields above, this key is a Long, so JSON carries it as a number.
    */
   @DatabaseField(columnName = COLUMN_PHONE_SAMPLE_ID)
   @JsonProperty(COLUMN_PHONE_SAMPLE_ID)
   private Long phoneSamplePK;
   /**
    * When the appointment is read, ORMLite fills this eager foreign collection with every
    * AnalysisBeans row whose foreign field points to this appointment. The ArrayList initializer
    * only serves new instances built in code or by Jackson, and the getter recreates the list if
    * it was set to null.
    */
   @ForeignCollectionField(eager = true)
   private Collection<AnalysisBeans> analysisList = new ArrayList<>();//CHILD LIST ANALYSE
   /**
    * Same eager loading as analysisList, over SampleBeans rows.
    */
   @ForeignCollectionField(eager = true)
   private Collection<SampleBeans> sampleList = new ArrayList<>();//PRELEVEMENT
   /**
    * Same eager loading as analysisList, over DrugBeans rows.
    */
   @ForeignCollectionField(eager = true)
   private Collection<DrugBeans> drugList = new ArrayList<>();//CHILD LIST DRUG
   /**
    * Stored as the prescription's id only and not auto-refreshed. It is also returned by
    * getEnclosure as the EnclosureBeans that FactBeans asks for.
    */
   @DatabaseField(columnName = COLUMN_PRESCRIPTION, foreign = true)
   private PrescriptionBeans prescription;//Relation PRESCRIPTION
   /**
    * String key; the column and the JSON key are both "communicationStatusId".
    */
   @DatabaseField(columnName = COLUMN_COMMUNICATION_STATUS_ID)
   @JsonProperty(COLUMN_COMMUNICATION_STATUS_ID)
   private String communicationStatusPK;
   /**
    * Has no DateTimeSerializer/DateTimeDeserializer annotations, so Jackson writes and reads it
    * with whatever Date handling the ObjectMapper is configured with. That may differ from the
    * format of the other dates.
    */
   @DatabaseField(columnName = COLUMN_COMMUNICATION_DATE)
   private Date communicationDate;
   @DatabaseField(columnName = COLUMN_ERROR_MESSAGE)
   @JsonIgnore
   private String errorMessage;
   /**
    * A primitive boolean, so a new appointment starts with false and the column never holds null.
    * It is hidden from JSON.
    */
   @DatabaseField(columnName = COLUMN_ERROR)
   @JsonIgnore
   private boolean error;
   /**
    * Same as error: defaults to false, is persisted and is never serialized.
    */
   @DatabaseField(columnName = COLUMN_OVER)
   @JsonIgnore
   private boolean over;
   @JsonIgnore
   private int order;
   /**
    * Like order, this is in-memory only: it is neither persisted nor serialized, so it is null
    * after every load until set again.
    */
   @JsonIgnore
   private ArrivalBeans arrival;
   /**
    * Nullable Integer; null means nothing was recorded, since no default is applied here.
    */
   @DatabaseField(columnName = COLUMN_PATIENT_WEIGHT)
   private Integer patientWeight;
   @DatabaseField(columnName = COLUMN_PATIENT_MENSTRUAL_LAST_DATE)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date patientMenstrualLastDate;
   /**
    * Eager child collection like analysisList, but its getter has no null guard, so after
    * setSentenceList(null) callers receive null.
    */
   @ForeignCollectionField(eager = true)
   private Collection<SentenceBeans> sentenceList = new ArrayList<>();
   /**
    * Eager child collection whose getter has no null guard, as with sentenceList.
    */
   @ForeignCollectionField(eager = true)
   private Collection<BarCodeBeans> barcodeList = new ArrayList<>();
   /**
    * The column and the JSON key are both "modeId".
    */
   @DatabaseField(columnName = COLUMN_MODE_ID)
   private Long modeId;
   @JsonIgnore
   @DatabaseField(columnName = COLUMN_STATUS, dataType = DataType.ENUM_INTEGER)
   private Status status = Status.TODO_SAMPLER;
   @DatabaseField(columnName = COLUMN_TRANSMISSION_RESULT_ESTABLISHMENT_ID)
   private Long transmissionResultEstablishmentId;
   /**
    * Eager child collection of DmdivResultBeans; as with sentenceList, its getter does not replace
    * null.
    */
   @ForeignCollectionField(eager = true)
   private Collection<DmdivResultBeans> dmdivResultList = new ArrayList<>();//CHILD LIST of DmdivResult
   @DatabaseField(columnName = COLUMN_FOOD_CONSUMPTION_ID)
   private Long foodConsumptionId;
   /**
    * Eager child collection whose JSON form is written and parsed by the custom attachment
    * serializer and deserializer, not by Jackson's default collection handling.
    */
   @ForeignCollectionField(eager = true)
   @JsonSerialize(using = AppointmentAttachmentSerializer.class)
   @JsonDeserialize(using = AppointmentAttachmentDeserializer.class)
   private Collection<AppointmentAttachmentBeans> attachmentList = new ArrayList<>();
   /**
    * Four version strings, for the web service and for the smartphone, each recorded on create and
    * on modify. They are plain columns with no logic attached in this class.
    */
   @DatabaseField(columnName = COLUMN_WS_VERSION_CREATE)
   private String wsVersionCreate;
   @DatabaseField(columnName = COLUMN_WS_VERSION_MODIFY)
   private String wsVersionModify;
   @DatabaseField(columnName = COLUMN_SMARTPHONE_VERSION_CREATE)
   private String smartphoneVersionCreate;
   @DatabaseField(columnName = COLUMN_SMARTPHONE_VERSION_MODIFY)
   private String smartphoneVersionModify;
   @DatabaseField(columnName = COLUMN_PATIENT_HEIGHT)
   private Integer patientHeight;

   /**
    * Stored with ORMLite's default Date type and converted through the shared DateTime serializer
    * pair.
    */
   @DatabaseField(columnName = COLUMN_PREGNANCY_DATE)
   @JsonSerialize(using = DateTimeSerializer.class)
   @JsonDeserialize(using = DateTimeDeserializer.class)
   private Date pregnancyDate;

   /**
    * foreignAutoRefresh = true makes ORMLite query the referring doctor's row each time an
    * appointment is loaded, so this object is fully populated, unlike patient and prescription.
    * Each load therefore costs one extra query per appointment that has a doctor set.
    */
   @DatabaseField(columnName = COLUMN_REFERRING_DOCTOR, foreign = true, foreignAutoRefresh = true)
   private CityDoctorBeans referringDoctor;

   /**
    * Separate name columns sit next to the foreign doctor, so a name can be stored with or without
    * a CityDoctorBeans row.
    */
   @DatabaseField(columnName = COLUMN_REFERRING_DOCTOR_NAME)
   private String referringDoctorName;

   @DatabaseField(columnName = COLUMN_REFERRING_DOCTOR_FIRST_NAME)
   private String referringDoctorFirstName;

   @DatabaseField(columnName = COLUMN_HEALTH_PROFESSIONNAL_ID)
   private Long healthProfessionnalId;

   /**
    * All the Covid-related fields are nullable, so rows without Covid data keep these columns
    * null.
    */
   @DatabaseField(columnName = COLUMN_COVID_CONTACT_ID)
   private Long covidContactId;

   @DatabaseField(columnName = COLUMN_COVID_HOUSE_TYPOLOGY_ID)
   private Long covidHouseTypologyId;

   @DatabaseField(columnName = COLUMN_COVID_FIRST_SYMPTOM_ONSET_ID)
   private Long covidFirstSymptomOnsetId;

   @DatabaseField(columnName = COLUMN_FAST_CONSUMER_LABORATORY)
   private String fastConsumerLaboratory;

   @DatabaseField(columnName = COLUMN_WORK_ID)
   private Long workId;

   @DatabaseField(columnName = COLUMN_FAST_TYPE_ID)
   private Long fastTypeId;

   @DatabaseField(columnName = COLUMN_FAST_STATUS_ID)
   private Long fastStatusId;

   @DatabaseField(columnName = COLUMN_COVID_COUNTRY_ID)
   private Long covidCountryId;

   @DatabaseField(columnName = COLUMN_COVID_FOREIGN_COUNTRY_ID)
   private Long covidForeignCountryId;

   /**
    * The campaign number and the zip code below are Strings, so leading zeros and letters are kept
    * as entered, unlike the Long ids around them.
    */
   @DatabaseField(columnName = COLUMN_COVID_SCREENING_CAMPAIGN_NUMBER)
   private String covidScreeningCampaignNumber;

   @DatabaseField(columnName = COLUMN_COVID_TEMPORARY_ZIP_CODE)
   private String covidTemporaryZipCode;

   @DatabaseField(columnName = COLUMN_COVID_TEMPORARY_DEPARTMENT_ID)
   private Long covidTemporaryDepartmentId;

   @DatabaseField(columnName = COLUMN_COVID_TEMPORARY_COUNTRY_ID)
   private Long covidTemporaryCountryId;

   @DatabaseField(columnName = COLUMN_WELNOLIN_ID)
   private Long welnolinId;

   @DatabaseField(columnName = COLUMN_SERIAL_PHONE)
   private String serialPhone;

   /**
    * Returns the PatientBeans as loaded. After a plain DAO read, only its id is set, because the
    * patient column is not auto-refreshed.
    */
   public PatientBeans getPatient() {
      return this.patient;
   }

   public void setPatient(PatientBeans patient) {
      this.patient = patient;
   }

   /**
    * Returns the stored Date reference itself, so changing the returned object changes this
    * appointment's date.
    */
   public Date getDate() {
      return this.date;
   }

   public void setDate(Date date) {
      this.date = date;
   }

   public Date getDateSample() {
      return this.dateSample;
   }

   public void setDateSample(Date dateSample) {
      this.dateSample = dateSample;
   }

   public Date getDateReport() {
      return this.dateReport;
   }

   public void setDateReport(Date dateReport) {
      this.dateReport = dateReport;
   }

   public String getReportId() {
      return this.reportId;
   }

   public void setReportId(String reportId) {
      this.reportId = reportId;
   }

   public String getEstablishmentSamplePK() {
      return this.establishmentSamplePK;
   }

   public void setEstablishmentSamplePK(String pEstablishmentSamplePK) {
      this.establishmentSamplePK = pEstablishmentSamplePK;
   }

   public String getSamplerPK() {
      return this.samplerPK;
   }

   public void setSamplerPK(String samplerPK) {
      this.samplerPK = samplerPK;
   }

   public String getHourPK() {
      return hourPK;
   }

   public void setHourPK(String hourPK) {
      this.hourPK = hourPK;
   }

   public String getStopLongDurationPK() {
      return stopLongDurationPK;
   }

   public void setStopLongDurationPK(String stopLongDurationPK) {
      this.stopLongDurationPK = stopLongDurationPK;
   }

   public String getAppointmentPlace() {
      return appointmentPlace;
   }

   public void setAppointmentPlace(String appointmentPlace) {
      this.appointmentPlace = appointmentPlace;
   }

   public String getAppointmentAddressPK() {
      return appointmentAddressPK;
   }

   public void setAppointmentAddressPK(String appointmentAddressPK) {
      this.appointmentAddressPK = appointmentAddressPK;
   }

   public String getCollectorPK() {
      return collectorPK;
   }

   public void setCollectorPK(String collectorPK) {
      this.collectorPK = collectorPK;
   }

   public Date getDateCollection() {
      return dateCollection;
   }

   public void setDateCollection(Date dateCollection) {
      this.dateCollection = dateCollection;
   }

   public Integer getSampleNumber() {
      return sampleNumber;
   }

   public void setSampleNumber(Integer sampleNumber) {
      this.sampleNumber = sampleNumber;
   }

   public String getTransmissionModeResultPK() {
      return transmissionModeResultPK;
   }

   public void setTransmissionModeResultPK(String transmissionModeResultPK) {
      this.transmissionModeResultPK = transmissionModeResultPK;
   }

   public String getEmergencyTransmissionPK() {
      return emergencyTransmissionPK;
   }

   public void setEmergencyTransmissionPK(String emergencyTransmissionPK) {
      this.emergencyTransmissionPK = emergencyTransmissionPK;
   }

   public String getEmergencyTransmission() {
      return emergencyTransmission;
   }

   public void setEmergencyTransmission(String emergencyTransmission) {
      this.emergencyTransmission = emergencyTransmission;
   }

   public String getClinicalInformation() {
      return clinicalInformation;
   }

   public void setClinicalInformation(String clinicalInformation) {
      this.clinicalInformation = clinicalInformation;
   }

   public String getLaboratoryCarePK() {
      return laboratoryCarePK;
   }

   public void setLaboratoryCarePK(String laboratoryCarePK) {
      this.laboratoryCarePK = laboratoryCarePK;
   }

   public Long getPhoneSamplePK() {
      return phoneSamplePK;
   }

   public void setPhoneSamplePK(Long phoneSamplePK) {
      this.phoneSamplePK = phoneSamplePK;
   }

   /**
    * Replaces a null list with an empty ArrayList and keeps it, so this getter never returns null.
    * When the appointment came from ORMLite, the returned collection is ORMLite's foreign
    * collection. getSampleList, getDrugList and getAttachmentList use the same guard.
    */
   public Collection<AnalysisBeans> getAnalysisList() {
      if (this.analysisList == null) {
         this.analysisList = new ArrayList<>();
      }
      return this.analysisList;
   }

   /**
    * Stores the given reference as-is, including null. The next getAnalysisList call turns null
    * into a fresh empty list.
    */
   public void setAnalysisList(Collection<AnalysisBeans> analysisList) {
      this.analysisList = analysisList;
   }

   public Collection<SampleBeans> getSampleList() {
      if (this.sampleList == null) {
         this.sampleList = new ArrayList<>();
      }
      return this.sampleList;
   }

   public void setSampleList(Collection<SampleBeans> sampleList) {
      this.sampleList = sampleList;
   }

   public Collection<DrugBeans> getDrugList() {
      if (this.drugList == null) {
         this.drugList = new ArrayList<>();
      }
      return this.drugList;
   }

   public void setDrugList(Collection<DrugBeans> drugList) {
      this.drugList = drugList;
   }

   /**
    * Returns the same object that getEnclosure returns.
    */
   public PrescriptionBeans getPrescription() {
      return prescription;
   }

   @Override
   @JsonIgnore
   public EnclosureBeans getEnclosure() {
      return prescription;
   }

   public void setPrescription(PrescriptionBeans prescription) {
      this.prescription = prescription;
   }

   public String getCommunicationStatusPK() {
      return communicationStatusPK;
   }

   public void setCommunicationStatusPK(String communicationStatusPK) {
      this.communicationStatusPK = communicationStatusPK;
   }

   public Date getCommunicationDate() {
      return communicationDate;
   }

   public void setCommunicationDate(Date communicationDate) {
      this.communicationDate = communicationDate;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public boolean isError() {
      return error;
   }

   public void setError(boolean error) {
      this.error = error;
   }

   public boolean isOver() {
      return over;
   }

   public void setOver(boolean over) {
      this.over = over;
   }

   /**
    * Reads the in-memory order, which is 0 unless it was set after the object was created.
    */
   public int getOrder() {
      return order;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   public Integer getPatientWeight() {
      return patientWeight;
   }

   public void setPatientWeight(Integer pPatientWeight) {
      this.patientWeight = pPatientWeight;
   }

   public Date getPatientMenstrualLastDate() {
      return patientMenstrualLastDate;
   }

   public void setPatientMenstrualLastDate(Date pPatientMenstrualLastDate) {
      this.patientMenstrualLastDate = pPatientMenstrualLastDate;
   }

   /**
    * Returns the field directly with no null check, unlike getAnalysisList.
    */
   public Collection<SentenceBeans> getSentenceList() {
      return sentenceList;
   }

   public void setSentenceList(Collection<SentenceBeans> pSentenceList) {
      this.sentenceList = pSentenceList;
   }

   public Collection<BarCodeBeans> getBarcodeList() {
      return barcodeList;
   }

   public void setBarcodeList(Collection<BarCodeBeans> pBarcodeList) {
      this.barcodeList = pBarcodeList;
   }

   public Long getModeId() {
      return modeId;
   }

   public void setModeId(Long pModeId) {
      this.modeId = pModeId;
   }

   /**
    * Returns null after any load, because arrival is neither a column nor a JSON property.
    */
   public ArrivalBeans getArrival() {
      return arrival;
   }

   public void setArrival(ArrivalBeans pArrival) {
      this.arrival = pArrival;
   }

   public Status getStatus() {
      return status;
   }

   public void setStatus(Status pStatus) {
      this.status = pStatus;
   }

   public Long getTransmissionResultEstablishmentId() {
      return transmissionResultEstablishmentId;
   }

   public void setTransmissionResultEstablishmentId(Long transmissionResultEstablishmentId) {
      this.transmissionResultEstablishmentId = transmissionResultEstablishmentId;
   }

   public Collection<DmdivResultBeans> getDmdivResultList() {
      return dmdivResultList;
   }

   public void setDmdivResultList(Collection<DmdivResultBeans> pDmdivResultList) {
      dmdivResultList = pDmdivResultList;
   }

   public Long getFoodConsumptionId() {
      return foodConsumptionId;
   }

   public void setFoodConsumptionId(Long pFoodConsumptionId) {
      this.foodConsumptionId = pFoodConsumptionId;
   }

   /**
    * Same null guard as getAnalysisList, applied to attachments.
    */
   public Collection<AppointmentAttachmentBeans> getAttachmentList() {
      if (this.attachmentList == null) {
         this.attachmentList = new ArrayList<>();
      }
      return attachmentList;
   }

   /**
    * Stores the reference as given; a null is later replaced by getAttachmentList.
    */
   public void setAttachmentList(Collection<AppointmentAttachmentBeans> pAttachmentList) {
      attachmentList = pAttachmentList;
   }

   public String getSmartphoneVersionCreate() {
      return smartphoneVersionCreate;
   }

   public void setSmartphoneVersionCreate(String pSmartphoneVersionCreate) {
      this.smartphoneVersionCreate = pSmartphoneVersionCreate;
   }

   public String getWsVersionCreate() {
      return wsVersionCreate;
   }

   public void setWsVersionCreate(String pWsVersionCreate) {
      this.wsVersionCreate = pWsVersionCreate;
   }

   public String getSmartphoneVersionModify() {
      return smartphoneVersionModify;
   }

   public void setSmartphoneVersionModify(String pSmartphoneVersionModify) {
      this.smartphoneVersionModify = pSmartphoneVersionModify;
   }

   public String getWsVersionModify() {
      return wsVersionModify;
   }

   public void setWsVersionModify(String pWsVersionModify) {
      this.wsVersionModify = pWsVersionModify;
   }

   public Integer getPatientHeight() {
      return patientHeight;
   }

   public void setPatientHeight(Integer patientHeight) {
      this.patientHeight = patientHeight;
   }

   public Date getPregnancyDate() {
      return pregnancyDate;
   }

   public void setPregnancyDate(Date pregnancyDate) {
      this.pregnancyDate = pregnancyDate;
   }

   /**
    * Fully populated after a load because of foreignAutoRefresh, or null when the column holds no
    * doctor.
    */
   public CityDoctorBeans getReferringDoctor() {
      return referringDoctor;
   }

   public void setReferringDoctor(CityDoctorBeans pReferringDoctor) {
      referringDoctor = pReferringDoctor;
   }

   public Long getHealthProfessionnalId() {
      return healthProfessionnalId;
   }

   public void setHealthProfessionnalId(Long healthProfessionnalId) {
      this.healthProfessionnalId = healthProfessionnalId;
   }

   public Long getCovidContactId() {
      return covidContactId;
   }

   public void setCovidContactId(Long covidContactId) {
      this.covidContactId = covidContactId;
   }

   public Long getCovidHouseTypologyId() {
      return covidHouseTypologyId;
   }

   public void setCovidHouseTypologyId(Long covidHouseTypologyId) {
      this.covidHouseTypologyId = covidHouseTypologyId;
   }

   public Long getCovidFirstSymptomOnsetId() {
      return covidFirstSymptomOnsetId;
   }

   public void setCovidFirstSymptomOnsetId(Long covidFirstSymptomOnsetId) {
      this.covidFirstSymptomOnsetId = covidFirstSymptomOnsetId;
   }

   public String getReferringDoctorName() {
      return referringDoctorName;
   }

   public void setReferringDoctorName(String pReferringDoctorName) {
      referringDoctorName = pReferringDoctorName;
   }

   public String getReferringDoctorFirstName() {
      return referringDoctorFirstName;
   }

   public void setReferringDoctorFirstName(String pReferringDoctorFirstName) {
      referringDoctorFirstName = pReferringDoctorFirstName;
   }

   public String getFastConsumerLaboratory() {
      return fastConsumerLaboratory;
   }

   public void setFastConsumerLaboratory(String pFastConsumerLaboratory) {
      this.fastConsumerLaboratory = pFastConsumerLaboratory;
   }

   public Long getWorkId() {
      return workId;
   }

   public void setWorkId(Long workId) {
      this.workId = workId;
   }

   public Long getFastTypeId() {
      return fastTypeId;
   }

   public void setFastTypeId(Long pFastTypeId) {
      this.fastTypeId = pFastTypeId;
   }

   public Long getFastStatusId() {
      return fastStatusId;
   }

   public void setFastStatusId(Long pFastStatusId) {
      this.fastStatusId = pFastStatusId;
   }

   public Long getCovidCountryId() {
      return covidCountryId;
   }

   public void setCovidCountryId(Long pCovidCountryId) {
      this.covidCountryId = pCovidCountryId;
   }

   public Long getCovidForeignCountryId() {
      return covidForeignCountryId;
   }

   public void setCovidForeignCountryId(Long pCovidForeignCountryId) {
      this.covidForeignCountryId = pCovidForeignCountryId;
   }

   public String getCovidScreeningCampaignNumber() {
      return covidScreeningCampaignNumber;
   }

   public void setCovidScreeningCampaignNumber(String pCovidScreeningCampaignNumber) {
      this.covidScreeningCampaignNumber = pCovidScreeningCampaignNumber;
   }

   public String getCovidTemporaryZipCode() {
      return covidTemporaryZipCode;
   }

   public void setCovidTemporaryZipCode(String pCovidTemporaryZipCode) {
      this.covidTemporaryZipCode = pCovidTemporaryZipCode;
   }

   public Long getCovidTemporaryDepartmentId() {
      return covidTemporaryDepartmentId;
   }

   public void setCovidTemporaryDepartmentId(Long pCovidTemporaryDepartmentId) {
      this.covidTemporaryDepartmentId = pCovidTemporaryDepartmentId;
   }

   public Long getCovidTemporaryCountryId() {
      return covidTemporaryCountryId;
   }

   public void setCovidTemporaryCountryId(Long pCovidTemporaryCountryId) {
      this.covidTemporaryCountryId = pCovidTemporaryCountryId;
   }

   public Long getWelnolinId() {
      return welnolinId;
   }

   public void setWelnolinId(Long pWelnolinId) {
      this.welnolinId = pWelnolinId;
   }

   public String getSerialPhone() {
      return serialPhone;
   }

   public void setSerialPhone(String pSerialPhone) {
      this.serialPhone = pSerialPhone;
   }

   /**
    * Builds a debug string by concatenation. String fields are wrapped in single quotes, so a null
    * String prints as 'null', while a null number or Date prints as null without quotes.
    */
   @Override
   public String toString() {
      // Child lists, patient, prescription, arrival and referringDoctor print through their own
      // toString, so the output grows with the number of eagerly loaded children.
      return "AppointmentBeans{" +
              "patient=" + patient +
              ", date=" + date +
              ", dateSample=" + dateSample +
              ", dateReport=" + dateReport +
              ", reportId='" + reportId + '\'' +
              ", establishmentSamplePK='" + establishmentSamplePK + '\'' +
              ", samplerPK='" + samplerPK + '\'' +
              ", hourPK='" + hourPK + '\'' +
              ", stopLongDurationPK='" + stopLongDurationPK + '\'' +
              ", appointmentPlace='" + appointmentPlace + '\'' +
              ", appointmentAddressPK='" + appointmentAddressPK + '\'' +
              ", collectorPK='" + collectorPK + '\'' +
              ", dateCollection=" + dateCollection +
              ", sampleNumber=" + sampleNumber +
              ", transmissionModeResultPK='" + transmissionModeResultPK + '\'' +
              ", emergencyTransmissionPK='" + emergencyTransmissionPK + '\'' +
              ", emergencyTransmission='" + emergencyTransmission + '\'' +
              ", clinicalInformation='" + clinicalInformation + '\'' +
              ", laboratoryCarePK='" + laboratoryCarePK + '\'' +
              ", phoneSamplePK=" + phoneSamplePK +
              ", analysisList=" + analysisList +
              ", sampleList=" + sampleList +
              ", drugList=" + drugList +
              ", prescription=" + prescription +
              ", communicationStatusPK='" + communicationStatusPK + '\'' +
              ", communicationDate=" + communicationDate +
              ", error=" + error +
              ", errorMessage='" + errorMessage + '\'' +
              ", over=" + over +
              ", order=" + order +
              ", patientWeight=" + patientWeight +
              ", patientMenstrualLastDate=" + patientMenstrualLastDate +
              ", sentenceList=" + sentenceList +
              ", barcodeList=" + barcodeList +
              ", modeId=" + modeId +
              ", arrival=" + arrival +
              ", status=" + status +
              ", transmissionResultEstablishmentId=" + transmissionResultEstablishmentId +
              ", dmdivResultList=" + dmdivResultList +
              ", foodConsumptionId=" + foodConsumptionId +
              ", attachmentList=" + attachmentList +
              ", smartphoneVersionCreate='" + smartphoneVersionCreate + '\'' +
              ", wsVersionCreate='" + wsVersionCreate + '\'' +
              ", smartphoneVersionModify='" + smartphoneVersionModify + '\'' +
              ", wsVersionModify='" + wsVersionModify + '\'' +
              ", patientHeight=" + patientHeight +
              ", pregnancyDate=" + pregnancyDate +
              ", referringDoctor=" + referringDoctor +
              ", referringDoctorName='" + referringDoctorName + '\'' +
              ", referringDoctorFirstName='" + referringDoctorFirstName + '\'' +
              ", healthProfessionnalId=" + healthProfessionnalId +
              ", covidContactId=" + covidContactId +
              ", covidHouseTypologyId=" + covidHouseTypologyId +
              ", covidFirstSymptomOnsetId=" + covidFirstSymptomOnsetId +
              ", fastConsumerLaboratory='" + fastConsumerLaboratory + '\'' +
              ", workId=" + workId +
              ", fastTypeId=" + fastTypeId +
              ", fastStatusId=" + fastStatusId +
              ", covidCountryId=" + covidCountryId +
              ", covidForeignCountryId=" + covidForeignCountryId +
              ", covidScreeningCampaignNumber='" + covidScreeningCampaignNumber + '\'' +
              ", covidTemporaryZipCode='" + covidTemporaryZipCode + '\'' +
              ", covidTemporaryDepartmentId=" + covidTemporaryDepartmentId +
              ", covidTemporaryCountryId=" + covidTemporaryCountryId +
              '}';
   }

   public enum Status {
      TODO_SAMPLER,
      DONE,
      COLLECTED,
      SYNCHRONIZED,
      ERROR,
      TODO_ESTABLISHMENT
   }

}
