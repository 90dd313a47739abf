/*
 * Builds this module's SQLite schema on top of the base medical helper. It names the database file
 * after the environment's client, fixes the schema version at 119, and adds the module's bean
 * classes to the inherited class list. It also supplies an upgrade and a downgrade step for
 * versions 101 to 110 and 113 to 119. Every step first calls the superclass step of the same
 * version, then changes this module's tables with the inherited addColumn, removeColumn and
 * renameColumn helpers or with ORMLite's TableUtils. Step 106 guards its change with
 * existsColumnInTable, a private probe that reads a table's column layout without fetching any
 * rows.
 */
package fr.raldario.thuit_core.dao.sql.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.slc_med_core.dao.sql.util.MedCoreDatabaseHelper;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.DeviceBeans;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.util.Collection;

/**
 * Extends the base helper, so it inherits the shared instance field, the version-step methods and
 * the column helpers; this class only adds to them and never replaces their behaviour.
 */
public class ThuitCoreDatabaseHelper extends MedCoreDatabaseHelper {

    /**
     * Each call builds a new helper and overwrites the inherited shared instance. The application
     * context is used so that the helper does not keep a shorter-lived context passed in by the
     * caller. With a client value of acme, for example, the database file is acme.sqlite, so each
     * client gets its own file.
     */
    public static void init(final Context pContext, Environment pEnvironment) {
        instance = new ThuitCoreDatabaseHelper(pContext.getApplicationContext(), pEnvironment, pEnvironment.getClient() + ".sqlite");
    }

    /**
     * Protected, so that init creates the instance. The version passed to the superclass, 119,
     * equals the highest step defined below, onUpgrageTo119.
     */
    protected ThuitCoreDatabaseHelper(Context pContext, Environment pEnvironment, String pDatabaseName) {
        super(pContext, pEnvironment, pDatabaseName, 119);
    }

    /**
     * Returns the bean classes of both modules. The collection returned by super is added to and
     * then returned as is, so the superclass's classes come first, followed by this module's 35.
     */
    @Override
    public Collection<Class<?>> getClasses() {
        Collection<Class<?>> classes = super.getClasses();

        classes.add(AesBeans.class);
        classes.add(AnalysisBeans.class);
        classes.add(AnalysisResultBeans.class);
        classes.add(AnalysisResultHeaderBeans.class);
        classes.add(AppointmentBeans.class);
        classes.add(ArticleBeans.class);
        classes.add(BarCodeBeans.class);
        classes.add(ContenerBeans.class);
        classes.add(DiscountBeans.class);
        classes.add(DriverBeans.class);
        classes.add(DrugBeans.class);
        classes.add(EstablishmentSampleBeans.class);
        classes.add(OrderHeaderBeans.class);
        classes.add(OrderLineBeans.class);
        classes.add(PasserelleParamsBeans.class);
        classes.add(PatientSamplerBeans.class);
        classes.add(PrescriptionBeans.class);
        classes.add(RacingBeans.class);
        classes.add(RacingDepositBeans.class);
        classes.add(SampleBeans.class);
        classes.add(SamplerBeans.class);
        classes.add(SamplerEstablishmentBeans.class);
        classes.add(SamplerPasserelleBeans.class);
        classes.add(SentenceBeans.class);
        classes.add(ThuitParamsBeans.class);
        classes.add(TourBagBeans.class);
        classes.add(TourBeans.class);
        classes.add(TourContenerBeans.class);
        classes.add(TourDepositBeans.class);
        classes.add(VehicleBeans.class);
        // These five tables are created by upgrade steps rather than being older: the first four
        // at step 110 and DeviceBeans at step 116.
        classes.add(AppointmentAttachmentBeans.class);
        classes.add(EstablishmentBarCodeParamBeans.class);
        classes.add(DmdivResultBeans.class);
        classes.add(BarCodeParamBeans.class);
        classes.add(DeviceBeans.class);

        return classes;
    }

    /**
     * Runs the superclass's version-119 changes, then adds ten columns to dmdivResult, device,
     * thuitparams, appointment and prescription. The table and column names are passed as plain
     * strings, so each one must match the stored name exactly.
     */
    @Override
    public void onUpgrageTo119(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        // Calling super first puts the base module's changes for this version ahead of this
        // module's; every upgrade and downgrade step in this class keeps that order.
        super.onUpgrageTo119(db, connectionSource);

        // These columns extend tables that earlier steps create: dmdivResult at step 110 and
        // device at step 116.
        addColumn(db,"dmdivResult", "resultType1", SqlType.INTEGER);
        addColumn(db,"dmdivResult", "analysisId", SqlType.LONG);
        addColumn(db,"device", "model", SqlType.STRING);
        addColumn(db,"thuitparams", "avalunLabpadEvolutionVersion", SqlType.STRING);
        addColumn(db,"thuitparams", "covidLoincs", SqlType.STRING);
        addColumn(db,"thuitparams", "welnolin", SqlType.STRING);
        addColumn(db, "appointment", "welnolinId", SqlType.LONG);
        addColumn(db, "appointment", "serialPhone", SqlType.STRING);
        addColumn(db, "prescription", "originalFileNameCopy", SqlType.STRING);
        addColumn(db, "appointment", "visible", SqlType.INTEGER);
    }

    /**
     * Undoes step 119 after the superclass's own version-119 downgrade. It removes the same ten
     * columns that the upgrade adds, in the same order.
     */
    @Override
    public void onDowngradeTo119(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo119(db, connectionSource);

        removeColumn(db, "dmdivResult", "resultType1");
        removeColumn(db, "dmdivResult", "analysisId");
        removeColumn(db, "device", "model");
        removeColumn(db, "thuitparams", "avalunLabpadEvolutionVersion");
        removeColumn(db, "thuitparams", "covidLoincs");
        removeColumn(db, "thuitparams", "welnolin");
        removeColumn(db, "appointment", "welnolinId");
        removeColumn(db,"appointment", "serialPhone");
        removeColumn(db,"prescription", "originalFileNameCopy");
        removeColumn(db, "appointment", "visible");
    }

    /**
     * Adds twelve columns: ten to appointment, plus adeli and rpps to driver, whose table step 108
     * creates from DriverBeans.
     */
    @Override
    public void onUpgrageTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo118(db, connectionSource);

        addColumn(db,"appointment", "fastConsumerLaboratory", SqlType.STRING);
        addColumn(db,"appointment", "workId", SqlType.LONG);
        addColumn(db,"appointment", "fastTypeId", SqlType.LONG);
        addColumn(db,"appointment", "fastStatusId", SqlType.LONG);
        addColumn(db,"appointment", "covidCountryId", SqlType.LONG);
        addColumn(db,"appointment", "covidForeignCountryId", SqlType.LONG);
        addColumn(db,"appointment", "covidScreeningCampaignNumber", SqlType.STRING);
        addColumn(db,"appointment", "covidTemporaryZipCode", SqlType.STRING);
        addColumn(db,"appointment", "covidTemporaryDepartmentId", SqlType.LONG);
        addColumn(db,"appointment", "covidTemporaryCountryId", SqlType.LONG);
        addColumn(db,"driver","adeli", SqlType.STRING);
        addColumn(db,"driver", "rpps", SqlType.STRING);
    }

    /**
     * Removes the same twelve columns that step 118 adds, after the superclass's downgrade for
     * that version.
     */
    @Override
    public void onDowngradeTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo118(db, connectionSource);

        removeColumn(db, "appointment", "fastConsumerLaboratory");
        removeColumn(db, "appointment", "workId");
        removeColumn(db, "appointment", "fastTypeId");
        removeColumn(db, "appointment", "fastStatusId");
        removeColumn(db, "appointment", "covidCountryId");
        removeColumn(db, "appointment", "covidForeignCountryId");
        removeColumn(db, "appointment", "covidScreeningCampaignNumber");
        removeColumn(db, "appointment", "covidTemporaryZipCode");
        removeColumn(db, "appointment", "covidTemporaryDepartmentId");
        removeColumn(db, "appointment", "covidTemporaryCountryId");
        removeColumn(db, "driver", "adeli");
        removeColumn(db, "driver", "rpps");
    }

    /**
     * Adds seventeen columns across analysis, establishmentSample, appointment, prescription and
     * sampler. Each column is given the SqlType passed next to it; pregnancyDate and
     * prescriptionDate, for example, are passed DATE.
     */
    @Override
    public void onUpgrageTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo117(db, connectionSource);

        addColumn(db, "analysis", "rdvAssignId", SqlType.LONG);
        addColumn(db, "establishmentSample", "patientCreateModeId", SqlType.LONG);
        addColumn(db, "establishmentSample", "laboratoryPerformerId", SqlType.LONG);
        addColumn(db, "appointment", "patientHeight", SqlType.INTEGER);
        addColumn(db, "appointment", "pregnancyDate", SqlType.DATE);
        addColumn(db, "appointment", "referringDoctor", SqlType.LONG);
        addColumn(db, "appointment", "referringDoctorName", SqlType.STRING);
        addColumn(db, "appointment", "referringDoctorFirstName", SqlType.STRING);
        addColumn(db, "appointment", "healthProfessionnalId", SqlType.LONG);
        addColumn(db, "appointment", "covidContactId", SqlType.LONG);
        addColumn(db, "appointment", "covidHouseTypologyId", SqlType.LONG);
        addColumn(db, "appointment", "covidFirstSymptomOnsetId", SqlType.LONG);
        addColumn(db, "prescription", "prescribingDoctorName", SqlType.LONG);
        addColumn(db, "prescription", "prescribingDoctorFirstName", SqlType.LONG);
        addColumn(db, "prescription", "prescriptionDate", SqlType.DATE);
        addColumn(db, "sampler", "adeli", SqlType.STRING);
        addColumn(db, "sampler", "rpps", SqlType.STRING);
    }

    /**
     * Removes columns from the tables that step 117 extends, once the superclass has run its own
     * version-117 downgrade.
     */
    @Override
    public void onDowngradeTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo117(db, connectionSource);

        removeColumn(db, "analysis", "rdvAssignId");
        removeColumn(db, "establishmentSample", "patientCreateModeId");
        removeColumn(db, "appointment", "patientHeight");
        removeColumn(db, "appointment", "pregnancyDate");
        removeColumn(db, "appointment", "referringDoctor");
        removeColumn(db, "appointment", "referringDoctorName");
        removeColumn(db, "appointment", "referringDoctorFirstName");
        removeColumn(db, "appointment", "healthProfessionnalId");
        removeColumn(db, "appointment", "covidContactId");
        removeColumn(db, "appointment", "covidHouseTypologyId");
        removeColumn(db, "appointment", "covidFirstSymptomOnsetId");
        removeColumn(db, "prescription", "prescribingDoctorName");
        removeColumn(db, "prescription", "prescribingDoctorFirstName");
        removeColumn(db, "prescription", "prescriptionDate");
        removeColumn(db, "sampler", "adeli");
        removeColumn(db, "sampler", "rpps");
    }

    /**
     * Creates the device table, adds three dmdivResult columns, and passes resultValue1 through a
     * temporary name and back. It then adds columns to appointment, drug and thuitparams.
     */
    @Override
    public void onUpgrageTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo116(db, connectionSource);

        // TableUtils.createTable issues a plain CREATE TABLE rather than the if-not-exists form,
        // so it throws if the device table is already there. That exception leaves the step
        // through its throws clause, and the lines after it do not run.
        TableUtils.createTable(connectionSource, DeviceBeans.class);

        addColumn(db,"dmdivResult", "version", SqlType.STRING);
        addColumn(db,"dmdivResult", "dmdivAnalysisSecondaryCode", SqlType.STRING);
        addColumn(db,"dmdivResult", "appointmentOid", SqlType.STRING);
        // After both renames the column is called resultValue1 again, so its name is unchanged.
        // The second rename only works because the first one has already produced
        // resultValue1_tmp; each call is given DmdivResultBeans as the table's bean class.
        renameColumn(db, connectionSource, DmdivResultBeans.class, "dmdivResult", "resultValue1", "resultValue1_tmp");
        renameColumn(db, connectionSource, DmdivResultBeans.class, "dmdivResult", "resultValue1_tmp", "resultValue1");

        addColumn(db, "appointment", "smartphoneVersionCreate", SqlType.STRING);
        addColumn(db, "appointment", "wsVersionCreate", SqlType.STRING);
        addColumn(db, "appointment", "smartphoneVersionModify", SqlType.STRING);
        addColumn(db, "appointment", "wsVersionModify", SqlType.STRING);
        addColumn(db,"drug", "diapasonActivationId", SqlType.LONG);
        addColumn(db,"drug", "doseNew", SqlType.STRING);
        addColumn(db,"drug", "comment", SqlType.STRING);
        addColumn(db,"thuitparams", "avalunLabpadDataPatient", SqlType.BOOLEAN);
        addColumn(db,"thuitparams", "avalunLabpadVersion", SqlType.STRING);
        addColumn(db,"thuitparams", "qrcodeLaboratoryContent", SqlType.STRING);
    }

    /**
     * Drops the device table and removes the columns that step 116 adds. The resultValue1 round
     * trip needs no reversal here, because it leaves the name unchanged.
     */
    @Override
    public void onDowngradeTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo116(db, connectionSource);

        // The last argument of dropTable is ORMLite's ignoreErrors flag, so a device table that is
        // already gone does not stop the downgrade.
        TableUtils.dropTable(connectionSource, DeviceBeans.class, true);

        removeColumn(db, "dmdivResult", "version");
        removeColumn(db, "dmdivResult", "dmdivAnalysisSecondaryCode");
        removeColumn(db, "dmdivResult", "appointmentOid");
        removeColumn(db, "appointment", "smartphoneVersionCreate");
        removeColumn(db, "appointment", "wsVersionCreate");
        removeColumn(db, "appointment", "smartphoneVersionModify");
        removeColumn(db, "appointment", "wsVersionModify");
        removeColumn(db, "drug", "diapasonActivationId");
        removeColumn(db, "drug", "doseNew");
        removeColumn(db, "drug", "comment");
        removeColumn(db, "thuitparams", "avalunLabpadDataPatient");
        removeColumn(db, "thuitparams", "avalunLabpadVersion");
        removeColumn(db, "thuitparams", "qrcodeLaboratoryContent");
    }

    /**
     * Adds four prescription columns and one thuitparams column, then renames
     * prescription.fileName to currentFileName. renameColumn takes the bean class together with
     * the table name and the old and new column names.
     */
    @Override
    public void onUpgrageTo115(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo115(db, connectionSource);

        addColumn(db, "thuitparams", "patientCreate", SqlType.INTEGER);
        addColumn(db, "prescription", "originalFileName", SqlType.STRING);
        addColumn(db, "prescription", "documentTypeId", SqlType.LONG);
        addColumn(db, "prescription", "formatId", SqlType.LONG);
        addColumn(db, "prescription", "label", SqlType.STRING);
        // From this version on, code reads the stored file name from currentFileName, because
        // fileName no longer exists in the prescription table.
        renameColumn(db, connectionSource, PrescriptionBeans.class, "prescription", "fileName", "currentFileName");
    }

    /**
     * Removes the thuitparams and prescription columns that step 115 adds, then calls renameColumn
     * on prescription, after the superclass's downgrade.
     */
    @Override
    public void onDowngradeTo115(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo115(db, connectionSource);

        removeColumn(db, "thuitparams", "patientCreate");
        removeColumn(db, "prescription", "originalFileName");
        removeColumn(db, "prescription", "documentTypeId");
        removeColumn(db, "prescription", "formatId");
        removeColumn(db, "prescription", "label");
        renameColumn(db, connectionSource, PrescriptionBeans.class, "prescription", "fileName", "originalFileName");
    }

    /**
     * Adds two drug columns and batchNumber to dmdivResult, the table that step 110 creates.
     */
    @Override
    public void onUpgrageTo114(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo114(db, connectionSource);

        addColumn(db, "drug", "treatmentStatusId", SqlType.LONG);
        addColumn(db, "drug", "cibleId", SqlType.LONG);
        addColumn(db, "dmdivResult", "batchNumber", SqlType.STRING);
    }

    /**
     * Mirrors step 114 by removing the same three columns.
     */
    @Override
    public void onDowngradeTo114(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo114(db, connectionSource);

        removeColumn(db, "drug", "treatmentStatusId");
        removeColumn(db, "drug", "cibleId");
        removeColumn(db, "dmdivResult", "batchNumber");
    }

    /**
     * Adds an INTEGER action column to 34 of the 35 tables listed in getClasses. The device table
     * is not among them, because it is created later, at step 116.
     */
    @Override
    public void onUpgrageTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo113(db, connectionSource);
        // Table names here are the stored names, and they mix case styles (barcode, barCodeParam,
        // passerelleparams, thuitparams), so each string must be copied exactly.
        addColumn(db, "aes", "action", SqlType.INTEGER);
        addColumn(db, "analysis", "action", SqlType.INTEGER);
        addColumn(db, "analysisResult", "action", SqlType.INTEGER);
        addColumn(db, "analysisResultHeader", "action", SqlType.INTEGER);
        addColumn(db, "appointment", "action", SqlType.INTEGER);
        addColumn(db, "article", "action", SqlType.INTEGER);
        addColumn(db, "barcode", "action", SqlType.INTEGER);
        addColumn(db, "contener", "action", SqlType.INTEGER);
        addColumn(db, "discount", "action", SqlType.INTEGER);
        addColumn(db, "driver", "action", SqlType.INTEGER);
        addColumn(db, "drug", "action", SqlType.INTEGER);
        addColumn(db, "establishmentSample", "action", SqlType.INTEGER);
        addColumn(db, "orderHeader", "action", SqlType.INTEGER);
        addColumn(db, "orderLine", "action", SqlType.INTEGER);
        addColumn(db, "passerelleparams", "action", SqlType.INTEGER);
        addColumn(db, "patientSampler", "action", SqlType.INTEGER);
        addColumn(db, "prescription", "action", SqlType.INTEGER);
        addColumn(db, "racing", "action", SqlType.INTEGER);
        addColumn(db, "racingDeposit", "action", SqlType.INTEGER);
        addColumn(db, "sample", "action", SqlType.INTEGER);
        addColumn(db, "sampler", "action", SqlType.INTEGER);
        addColumn(db, "samplerEstablishment", "action", SqlType.INTEGER);
        addColumn(db, "samplerPasserelle", "action", SqlType.INTEGER);
        addColumn(db, "sentence", "action", SqlType.INTEGER);
        addColumn(db, "thuitparams", "action", SqlType.INTEGER);
        addColumn(db, "tourBag", "action", SqlType.INTEGER);
        addColumn(db, "tour", "action", SqlType.INTEGER);
        addColumn(db, "tourContener", "action", SqlType.INTEGER);
        addColumn(db, "tourDeposit", "action", SqlType.INTEGER);
        addColumn(db, "vehicle", "action", SqlType.INTEGER);
        addColumn(db, "appointmentAttachment", "action", SqlType.INTEGER);
        addColumn(db, "establishmentBarCodeParam", "action", SqlType.INTEGER);
        addColumn(db, "dmdivResult", "action", SqlType.INTEGER);
        addColumn(db, "barCodeParam", "action", SqlType.INTEGER);
    }

    /**
     * Removes the action column from the same 34 tables, in the same order as the upgrade.
     */
    @Override
    public void onDowngradeTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo113(db, connectionSource);

        removeColumn(db, "aes", "action");
        removeColumn(db, "analysis", "action");
        removeColumn(db, "analysisResult", "action");
        removeColumn(db, "analysisResultHeader", "action");
        removeColumn(db, "appointment", "action");
        removeColumn(db, "article", "action");
        removeColumn(db, "barcode", "action");
        removeColumn(db, "contener", "action");
        removeColumn(db, "discount", "action");
        removeColumn(db, "driver", "action");
        removeColumn(db, "drug", "action");
        removeColumn(db, "establishmentSample", "action");
        removeColumn(db, "orderHeader", "action");
        removeColumn(db, "orderLine", "action");
        removeColumn(db, "passerelleparams", "action");
        removeColumn(db, "patientSampler", "action");
        removeColumn(db, "prescription", "action");
        removeColumn(db, "racing", "action");
        removeColumn(db, "racingDeposit", "action");
        removeColumn(db, "sample", "action");
        removeColumn(db, "sampler", "action");
        removeColumn(db, "samplerEstablishment", "action");
        removeColumn(db, "samplerPasserelle", "action");
        removeColumn(db, "sentence", "action");
        removeColumn(db, "thuitparams", "action");
        removeColumn(db, "tourBag", "action");
        removeColumn(db, "tour", "action");
        removeColumn(db, "tourContener", "action");
        removeColumn(db, "tourDeposit", "action");
        removeColumn(db, "vehicle", "action");
        removeColumn(db, "appointmentAttachment", "action");
        removeColumn(db, "establishmentBarCodeParam", "action");
        removeColumn(db, "dmdivResult", "action");
        removeColumn(db, "barCodeParam", "action");
    }

    /**
     * Creates four tables from their bean classes, then adds seven columns: one to thuitparams, a
     * comment to analysis, four to sample and foodConsumptionId to appointment.
     */
    @Override
    public void onUpgrageTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo110(db, connectionSource);

        // ORMLite builds each new table from its bean class's annotated fields. The created tables
        // therefore already carry their full layout and need no addColumn calls at this version.
        TableUtils.createTable(connectionSource, AppointmentAttachmentBeans.class);
        TableUtils.createTable(connectionSource, EstablishmentBarCodeParamBeans.class);
        TableUtils.createTable(connectionSource, DmdivResultBeans.class);
        TableUtils.createTable(connectionSource, BarCodeParamBeans.class);
        addColumn(db, "thuitparams", "appointmentControl", SqlType.INTEGER);
        addColumn(db, "analysis", "comment", SqlType.STRING);
        addColumn(db, "sample", "collectionDate", SqlType.DATE);
        addColumn(db, "sample", "conservationModeId", SqlType.LONG);
        addColumn(db, "sample", "percutageId", SqlType.LONG);
        addColumn(db, "sample", "percutageDate", SqlType.DATE);
        addColumn(db, "appointment", "foodConsumptionId", SqlType.LONG);
    }

    /**
     * Drops the four tables and removes the seven columns that step 110 adds; each dropTable
     * ignores errors.
     */
    @Override
    public void onDowngradeTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo110(db, connectionSource);

        TableUtils.dropTable(connectionSource, AppointmentAttachmentBeans.class, true);
        TableUtils.dropTable(connectionSource, EstablishmentBarCodeParamBeans.class, true);
        TableUtils.dropTable(connectionSource, DmdivResultBeans.class, true);
        TableUtils.dropTable(connectionSource, BarCodeParamBeans.class, true);
        removeColumn(db, "thuitparams", "appointmentControl");
        removeColumn(db, "analysis", "comment");
        removeColumn(db, "sample", "collectionDate");
        removeColumn(db, "sample", "conservationModeId");
        removeColumn(db, "sample", "percutageId");
        removeColumn(db, "sample", "percutageDate");
        removeColumn(db, "appointment", "foodConsumptionId");
    }

    /**
     * Adds one thuitparams column and one sampler column, then creates the table for
     * PasserelleParamsBeans from its annotations.
     */
    @Override
    public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo109(db, connectionSource);

        addColumn(db, "thuitparams", "ipeBarcodeLaboratoryContent", SqlType.STRING);
        addColumn(db, "sampler", "patientFilterControlPK", SqlType.STRING);
        TableUtils.createTable(connectionSource, PasserelleParamsBeans.class);
    }

    /**
     * Mirrors step 109 by removing its two columns and dropping the PasserelleParamsBeans table,
     * ignoring errors.
     */
    @Override
    public void onDowngradeTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo109(db, connectionSource);

        removeColumn(db, "thuitparams", "ipeBarcodeLaboratoryContent");
        removeColumn(db, "sampler", "patientFilterControlPK");
        TableUtils.dropTable(connectionSource, PasserelleParamsBeans.class, true);
    }

    /**
     * Creates seventeen tables from their bean classes and adds six columns to sampler,
     * appointment, establishmentSample and thuitparams. Because createTable throws on an existing
     * table, a failure partway leaves the step with only the earlier tables created.
     */
    @Override
    public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo108(db, connectionSource);
        TableUtils.createTable(connectionSource, OrderHeaderBeans.class);
        TableUtils.createTable(connectionSource, OrderLineBeans.class);
        TableUtils.createTable(connectionSource, ArticleBeans.class);
        addColumn(db, "sampler", "town", SqlType.STRING);
        addColumn(db, "appointment", "transmissionResultEstablishmentId", SqlType.LONG);
        addColumn(db, "establishmentSample", "depositRacingId", SqlType.LONG);
        TableUtils.createTable(connectionSource, SamplerEstablishmentBeans.class);
        TableUtils.createTable(connectionSource, PatientSamplerBeans.class);
        TableUtils.createTable(connectionSource, AesBeans.class);
        TableUtils.createTable(connectionSource, DiscountBeans.class);
        TableUtils.createTable(connectionSource, SamplerPasserelleBeans.class);
        addColumn(db, "thuitparams", "appointmentDocumentTypeIds", SqlType.STRING);
        addColumn(db, "thuitparams", "loginDelay", SqlType.INTEGER);
        addColumn(db, "thuitparams", "loginQuantityMax", SqlType.INTEGER);
        TableUtils.createTable(connectionSource, ContenerBeans.class);
        TableUtils.createTable(connectionSource, DriverBeans.class);
        TableUtils.createTable(connectionSource, RacingBeans.class);
        TableUtils.createTable(connectionSource, RacingDepositBeans.class);
        TableUtils.createTable(connectionSource, TourBagBeans.class);
        TableUtils.createTable(connectionSource, TourBeans.class);
        TableUtils.createTable(connectionSource, TourContenerBeans.class);
        TableUtils.createTable(connectionSource, TourDepositBeans.class);
        TableUtils.createTable(connectionSource, VehicleBeans.class);
    }

    /**
     * Drops the seventeen tables and removes the six columns that step 108 adds, in the upgrade's
     * order, after the superclass's downgrade.
     */
    @Override
    public void onDowngradeTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo108(db, connectionSource);

        TableUtils.dropTable(connectionSource, OrderHeaderBeans.class, true);
        TableUtils.dropTable(connectionSource, OrderLineBeans.class, true);
        TableUtils.dropTable(connectionSource, ArticleBeans.class, true);
        removeColumn(db, "sampler", "town");
        removeColumn(db, "appointment", "transmissionResultEstablishmentId");
        removeColumn(db, "establishmentSample", "depositRacingId");
        TableUtils.dropTable(connectionSource, SamplerEstablishmentBeans.class, true);
        TableUtils.dropTable(connectionSource, PatientSamplerBeans.class, true);
        TableUtils.dropTable(connectionSource, AesBeans.class, true);
        TableUtils.dropTable(connectionSource, DiscountBeans.class, true);
        TableUtils.dropTable(connectionSource, SamplerPasserelleBeans.class, true);
        removeColumn(db, "thuitparams", "appointmentDocumentTypeIds");
        removeColumn(db, "thuitparams", "loginDelay");
        removeColumn(db, "thuitparams", "loginQuantityMax");
        TableUtils.dropTable(connectionSource, ContenerBeans.class, true);
        TableUtils.dropTable(connectionSource, DriverBeans.class, true);
        TableUtils.dropTable(connectionSource, RacingBeans.class, true);
        TableUtils.dropTable(connectionSource, RacingDepositBeans.class, true);
        TableUtils.dropTable(connectionSource, TourBagBeans.class, true);
        TableUtils.dropTable(connectionSource, TourBeans.class, true);
        TableUtils.dropTable(connectionSource, TourContenerBeans.class, true);
        TableUtils.dropTable(connectionSource, TourDepositBeans.class, true);
        TableUtils.dropTable(connectionSource, VehicleBeans.class, true);
    }

    /**
     * Adds qrcodePatientLbrtr to thuitparams inside a catch-all, so any exception that addColumn
     * throws is dropped and the upgrade goes on. Step 106 may already have created the column.
     */
    @Override
    public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo107(db, connectionSource);
        try {
            addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the superclass's downgrade, then calls addColumn for qrcodePatientLbrtr under the same
     * catch-all as the upgrade, so an error there is ignored.
     */
    @Override
    public void onDowngradeTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo107(db, connectionSource);
        try {
            addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
        } catch (Exception e) {
        }
    }

    /**
     * Adds qrcodePatientLbrtr only when existsColumnInTable reports it absent, so running the step
     * against a table that already has the column changes nothing. The probe also answers false
     * when its query fails, for example when there is no thuitparams table, and addColumn then
     * runs anyway.
     */
    @Override
    public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo106(db, connectionSource);
        if (!existsColumnInTable(db, "thuitparams", "qrcodePatientLbrtr") ) {
            addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
        }
    }

    /**
     * Removes the column only when the probe finds it, so a downgrade on a table without
     * qrcodePatientLbrtr does not try to drop it.
     */
    @Override
    public void onDowngradeTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo106(db, connectionSource);
        if (existsColumnInTable(db, "thuitparams", "qrcodePatientLbrtr")) {
            removeColumn(db, "thuitparams", "qrcodePatientLbrtr");
        }
    }

    /**
     * Single-column step: it adds appointmentDocumentTypeIds to thuitparams, and its downgrade
     * removes that column without an existence check.
     */
    @Override
    public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo105(db, connectionSource);
        addColumn(db, "thuitparams", "appointmentDocumentTypeIds", SqlType.STRING);
    }

    @Override
    public void onDowngradeTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo105(db, connectionSource);
        removeColumn(db, "thuitparams", "appointmentDocumentTypeIds");
    }

    /**
     * Steps 101 to 104 change none of this module's tables. Each override only forwards to the
     * superclass, and that super call is what keeps the base module's changes for the version
     * running.
     */
    @Override
    public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo104(db, connectionSource);
    }

    /**
     * Pass-through, like the version-104 upgrade: only the superclass's downgrade runs.
     */
    @Override
    public void onDowngradeTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo104(db, connectionSource);
    }

    /**
     * Pass-through: only the superclass's version-103 upgrade runs.
     */
    @Override
    public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo103(db, connectionSource);
    }

    @Override
    public void onDowngradeTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo103(db, connectionSource);
    }

    /**
     * Pass-through: only the superclass's version-102 upgrade runs.
     */
    @Override
    public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo102(db, connectionSource);
    }

    @Override
    public void onDowngradeTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo102(db, connectionSource);
    }

    /**
     * Pass-through: only the superclass's version-101 upgrade runs; the matching downgrade below
     * does the same.
     */
    @Override
    public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onUpgrageTo101(db, connectionSource);
    }

    @Override
    public void onDowngradeTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
        super.onDowngradeTo101(db, connectionSource);
    }

    /**
     * Reports whether inTable has a column named columnToCheck by reading the column names of an
     * empty result. Any exception, including a missing table, yields false, and the cursor is
     * closed on every path. The table name is concatenated into the SQL, and in this class it is
     * only called with the literal thuitparams.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {

        // Set on both the success path and the exception path before the single return.
        boolean exists;
        // Declared outside the try so that the finally block can close it; it stays null if
        // rawQuery throws.
        Cursor mCursor = null;
        int index;
        try
        {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            index = mCursor.getColumnIndex(columnToCheck);

            // getColumnIndex returns -1 for an unknown name. Checking qrcodePatientLbrtr before
            // step 106 has added it, for example, gives -1 and so false.
            exists = index != -1;

        } catch (Exception e) {
            // Covers a missing table or a failed query: the column is then treated as absent,
            // which is why step 106's upgrade goes on to call addColumn.
            exists = false;
        } finally {
            // Always close the cursor
            if (mCursor != null) mCursor.close();
        }

        return exists;
    }


}
