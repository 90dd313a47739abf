/*
 * Extends a shared database helper with this module's schema. It registers seven bean classes for
 * table handling. For each numbered schema step it overrides, it first calls the parent's step and
 * then creates or drops tables, or adds, removes or renames columns in tables such as patient,
 * biologyAnalysis, medication and tube. Each downgrade step mirrors the upgrade step with the same
 * number, so a table or column added in one must be handled in the other. Steps that make no
 * module changes still override and only delegate to the parent.
 */
package fr.raldario.slc_med_core.dao.sql.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisControlBeans;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;

import java.util.Collection;

public class MedCoreDatabaseHelper extends DatabaseHelper {

	/**
	 * Protected, so only subclasses or classes in this package can create it; all four arguments
	 * pass unchanged to the parent constructor.
	 */
	protected MedCoreDatabaseHelper(final Context pContext, Environment pEnvironment, final String pDatabaseName, final int pDatabaseVersion) {
		super(pContext, pEnvironment, pDatabaseName, pDatabaseVersion);
	}

	@Override
	public Collection<Class<?>> getClasses() {
		// Starts from the parent's collection so the shared classes stay included, then appends
		// this module's seven bean classes; the collection the parent returns must accept add, or
		// these calls throw.
		Collection<Class<?>> classes = super.getClasses();
		classes.add(PatientBeans.class);
		classes.add(BiologyAnalysisBeans.class);
		classes.add(MedicationBeans.class);
		classes.add(BiologicalAnalysisTubeBeans.class);
		classes.add(TubeBeans.class);
		classes.add(BiologicalAnalysisControlBeans.class);
		classes.add(CityDoctorBeans.class);

		return classes;
	}

	@Override
	public void onUpgrageTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		// The parent's step runs before this module's change, so the base schema for a step is in
		// place before module columns are touched; every override here keeps that order.
		super.onUpgrageTo118(db, connectionSource);

		// Added as a STRING column to the existing biologyAnalysis table; the downgrade to 118
		// removes the same column by name.
		addColumn(db, "biologyAnalysis", "loincCode", SqlType.STRING);
	}

	@Override
	public void onDowngradeTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo118(db, connectionSource);

		removeColumn(db, "biologyAnalysis", "loincCode");
	}

	@Override
	public void onUpgrageTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo117(db, connectionSource);

		// ORMLite builds both tables from their bean annotations; the downgrade to 117 drops the
		// same two tables.
		TableUtils.createTable(connectionSource, BiologicalAnalysisControlBeans.class);
		TableUtils.createTable(connectionSource, CityDoctorBeans.class);
		// Stored as a LONG column on patient, next to the STRING birthPlace column added below.
		addColumn(db, "patient", "referringDoctor", SqlType.LONG);
		addColumn(db, "patient", "birthPlace", SqlType.STRING);
	}

	@Override
	public void onDowngradeTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo117(db, connectionSource);

		// With ignoreErrors set to false, ORMLite rethrows if the drop fails, for example when the
		// table is already missing; the drops in the 110 and 103 steps pass true and ignore such
		// errors.
		TableUtils.dropTable(connectionSource, BiologicalAnalysisControlBeans.class, false);
		TableUtils.dropTable(connectionSource, CityDoctorBeans.class, false);
		removeColumn(db, "patient", "referringDoctor");
		removeColumn(db, "patient", "birthPlace");
	}

	@Override
	public void onUpgrageTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo116(db, connectionSource);

		// The tube table is created in the 110 step and medication in the 103 step, so those steps
		// must have run before this one.
		addColumn(db, "tube", "orderInt", SqlType.INTEGER);
		addColumn(db, "medication", "orderInt", SqlType.INTEGER);
	}

	@Override
	public void onDowngradeTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo116(db, connectionSource);

		// Removes the same orderInt columns that the upgrade to 116 added, table by table.
		removeColumn(db, "tube", "orderInt");
		removeColumn(db, "medication", "orderInt");
	}

	@Override
	public void onUpgrageTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo113(db, connectionSource);

		// Adds the same INTEGER action column to five tables; biologicalAnalysisTube and tube must
		// already exist from the 110 step.
		addColumn(db, "patient", "action", SqlType.INTEGER);
		addColumn(db, "biologyAnalysis", "action", SqlType.INTEGER);
		addColumn(db, "medication", "action", SqlType.INTEGER);
		addColumn(db, "biologicalAnalysisTube", "action", SqlType.INTEGER);
		addColumn(db, "tube", "action", SqlType.INTEGER);
	}

	@Override
	public void onDowngradeTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo113(db, connectionSource);

		removeColumn(db, "patient", "action");
		removeColumn(db, "biologyAnalysis", "action");
		removeColumn(db, "medication", "action");
		removeColumn(db, "biologicalAnalysisTube", "action");
		removeColumn(db, "tube", "action");
	}

	@Override
	public void onUpgrageTo111(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo111(db, connectionSource);

		// Adds lifeDay as an INTEGER column to the tube table, which the 110 step created.
		addColumn(db, "tube", "lifeDay", SqlType.INTEGER);
	}

	@Override
	public void onDowngradeTo111(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo111(db, connectionSource);

		removeColumn(db, "tube", "lifeDay");
	}

	@Override
	public void onUpgrageTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo110(db, connectionSource);

		// Both tables are created before the biologyAnalysis columns are added; the eight new
		// columns mix LONG, STRING and BIG_DECIMAL types, with price stored as BIG_DECIMAL.
		TableUtils.createTable(connectionSource, BiologicalAnalysisTubeBeans.class);
		TableUtils.createTable(connectionSource, TubeBeans.class);
		addColumn(db, "biologyAnalysis", "titlePK", SqlType.LONG);
		addColumn(db, "biologyAnalysis", "subTitlePK", SqlType.LONG);
		addColumn(db, "biologyAnalysis", "preAnalyticAlert", SqlType.STRING);
		addColumn(db, "biologyAnalysis", "groupingPK", SqlType.LONG);
		addColumn(db, "biologyAnalysis", "valueChoice", SqlType.STRING);
		addColumn(db, "biologyAnalysis", "documentaryUrl", SqlType.STRING);
		addColumn(db, "biologyAnalysis", "platform", SqlType.STRING);
		addColumn(db, "biologyAnalysis", "price", SqlType.BIG_DECIMAL);
	}

	@Override
	public void onDowngradeTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo110(db, connectionSource);

		// Passes ignoreErrors true, so a failed drop does not stop the remaining column removals
		// in this step.
		TableUtils.dropTable(connectionSource, BiologicalAnalysisTubeBeans.class, true);
		TableUtils.dropTable(connectionSource, TubeBeans.class, true);
		removeColumn(db, "biologyAnalysis", "titlePK");
		removeColumn(db, "biologyAnalysis", "subTitlePK");
		removeColumn(db, "biologyAnalysis", "preAnalyticAlert");
		removeColumn(db, "biologyAnalysis", "groupingPK");
		removeColumn(db, "biologyAnalysis", "valueChoice");
		removeColumn(db, "biologyAnalysis", "documentaryUrl");
		removeColumn(db, "biologyAnalysis", "platform");
		removeColumn(db, "biologyAnalysis", "price");
	}

	@Override
	public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		// No module schema change at step 109; only the parent's step runs.
		super.onUpgrageTo109(db, connectionSource);

	}

	@Override
	public void onDowngradeTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo109(db, connectionSource);

	}

	@Override
	public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo108(db, connectionSource);

		addColumn(db, "biologyAnalysis", "resultDelay", SqlType.STRING);
	}

	@Override
	public void onDowngradeTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo108(db, connectionSource);

		removeColumn(db, "biologyAnalysis", "resultDelay");
	}

	@Override
	public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		// Steps 104 to 107, here and below, make no module change and only delegate to the parent,
		// in both directions.
		super.onUpgrageTo107(db, connectionSource);

	}

	@Override
	public void onDowngradeTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo107(db, connectionSource);

	}

	@Override
	public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo106(db, connectionSource);

	}

	@Override
	public void onDowngradeTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo106(db, connectionSource);

	}

	@Override
	public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo105(db, connectionSource);

	}

	@Override
	public void onDowngradeTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo105(db, connectionSource);

	}

	@Override
	public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo104(db, connectionSource);

	}

	@Override
	public void onDowngradeTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo104(db, connectionSource);

	}

	@Override
	public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo103(db, connectionSource);
		
		// The medication table is created here, which the later 113 and 116 steps rely on when
		// they add columns to it.
		TableUtils.createTable(connectionSource, MedicationBeans.class);
		// The parent's step-103 routine runs once for each of the patient and biologyAnalysis
		// tables.
		onUpgrageAbstractTo103(db, "patient");
		onUpgrageAbstractTo103(db, "biologyAnalysis");
	}

	@Override
	public void onDowngradeTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo103(db, connectionSource);
		
		// Dropped with ignoreErrors true, then the parent's downgrade routine runs for the same
		// two tables as in the upgrade.
		TableUtils.dropTable(connectionSource, MedicationBeans.class, true);
		onDowngradeAbstractTo103(db, "patient");
		onDowngradeAbstractTo103(db, "biologyAnalysis");
	}

	@Override
	public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo102(db, connectionSource);

		// Adds birthdayString as a STRING column to patient; the downgrade to 102 removes it.
		addColumn(db, "patient", "birthdayString", SqlType.STRING);
	}

	@Override
	public void onDowngradeTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo102(db, connectionSource);

		removeColumn(db, "patient", "birthdayString");
	}

	@Override
	public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onUpgrageTo101(db, connectionSource);

		addColumn(db, "patient", "upperFirstName", SqlType.STRING);
		addColumn(db, "patient", "merge", SqlType.BOOLEAN);
		// Stored as a STRING column even though its name ends in _id.
		addColumn(db, "biologyAnalysis", "colorCodedTube_id", SqlType.STRING);
		// Arguments are the bean class, the table, the old column name and then the new one; the
		// downgrade swaps the two names to rename refundPK back to paidAnalysisPk.
		renameColumn(db, connectionSource, BiologyAnalysisBeans.class, "biologyAnalysis", "paidAnalysisPk", "refundPK");
	}

	@Override
	public void onDowngradeTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException, java.sql.SQLException {
		super.onDowngradeTo101(db, connectionSource);

		// Reverses the upgrade to 101 on the same tables, removing the three added columns before
		// renaming refundPK back.
		removeColumn(db, "patient", "upperFirstName");
		removeColumn(db, "patient", "merge");
		removeColumn(db, "biologyAnalysis", "colorCodedTube_id");
		renameColumn(db, connectionSource, BiologyAnalysisBeans.class, "biologyAnalysis", "refundPK", "paidAnalysisPk");
	}

}
