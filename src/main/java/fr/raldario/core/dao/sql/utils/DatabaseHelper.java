/*
 * Creates, upgrades and downgrades one SQLite database through OrmLite, with one table per bean
 * class. getInstance and init build a single shared helper whose file name comes from the
 * environment's client. onCreate builds the tables listed by getClasses, while onUpgrade and
 * onDowngrade step the schema through numbered migration methods. Those methods rely on addColumn,
 * removeColumn and renameColumn, which first test the column with existsColumnInTable, so
 * re-running a step does not fail on columns already present or already gone. When a migration
 * throws a SQL exception, reset drops and recreates every listed table, discarding their rows.
 */
package fr.raldario.core.dao.sql.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.AttributeBeans;
import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.CatalogTranslateBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.FieldMonoValueBeans;
import fr.raldario.core.beans.FieldTextBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.FormCatalogBeans;
import fr.raldario.core.beans.FormCatalogTranslateBeans;
import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.beans.FormFieldTranslateBeans;
import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.beans.MenuBeans;
import fr.raldario.core.beans.StaffBeans;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Database manager<br>
 * <b>For new version</b> raise "protected static final int DB_VERSION = xxx;" and add 2 methods
 * <u>onUpgrageTo</u> and <u>onDowngradeTo</u> 
 * in <u>onUpgrageTo</u> write every change to do to make available the update<br>
 * <u>onDowngradeTo</u> write every change to do to make available downgrade (from new version) (backward)
 * 
 * <b> if you use renameColumn, all DAO of given table can exploit only last version of database </b>
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

	/**
	 * Shared helper. init overwrites it every time it is called, while getInstance builds it only
	 * when it is still null.
	 */
	protected static DatabaseHelper instance;
	private final static String TAG = "fr.raldario";
	/**
	 * Passed to the OrmLite open helper. On open, Android compares it with the version stored in
	 * the file and calls onCreate, onUpgrade or onDowngrade. Raising it needs a matching guarded
	 * step in onUpgrade, because onUpgrade ignores newVersion.
	 */
	protected static final int DB_VERSION = 119;
	private final Context mContext;
	/**
	 * Static, so it holds the environment of the last constructed helper. onUpgrade hands it to
	 * Logger when a migration fails, and getmEnvironment exposes it.
	 */
	private static Environment mEnvironment;
	
	/**
	 * Lazy access. Once an instance exists, later context and environment arguments are ignored,
	 * so a different client reaches a different database only through init.
	 */
	public static DatabaseHelper getInstance(final Context pContext,final Environment pEnvironment){
		if(instance == null){
			init(pContext, pEnvironment);
		}
		return instance;
	}


	/**
	 * Uses the application context so the helper does not keep a shorter-lived context. The
	 * database file is the client name plus ".sqlite"; for example, client "demo" opens
	 * "demo.sqlite".
	 */
	public static void init(final Context pContext, final Environment pEnvironment) {
		instance = new DatabaseHelper(pContext.getApplicationContext(), pEnvironment,pEnvironment.getClient()+".sqlite", DB_VERSION);
	}


	/**
	 * Hands the name and version to the OrmLite helper with no cursor factory, then keeps the
	 * context and overwrites the static environment.
	 */
	protected DatabaseHelper(final Context pContext, final Environment pEnvironment,final String pDatabaseName, final int pDatabaseVersion) {
		super(pContext, pDatabaseName , null, pDatabaseVersion);
		mContext = pContext;
		mEnvironment = pEnvironment;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public static Environment getmEnvironment() {
		return mEnvironment;
	}
	
	/**
	 * Returns the list containing all the classes that handle the database
	 * @return the list of classes for the database
	 */
	public Collection<Class<?>> getClasses() {
		// A HashSet, so the iteration order in onCreate and reset is not defined, and a class
		// added twice appears only once.
		Collection<Class<?>> lClasses = new HashSet<Class<?>>();
		lClasses.add(CatalogBeans.class);
		lClasses.add(CatalogTranslateBeans.class);
		lClasses.add(UserBeans.class);
		lClasses.add(EnterpriseBeans.class);
		lClasses.add(ColorBeans.class);
		lClasses.add(Synchronize.class);
		lClasses.add(FactBeans.class);
		lClasses.add(EnclosureBeans.class);
		lClasses.add(UserKeyBeans.class);
		lClasses.add(EntityCommentBeans.class);
		lClasses.add(MenuBeans.class);
		lClasses.add(VideoBeans.class);
		lClasses.add(VideoSeenBeans.class);

		lClasses.add(FormBeans.class);
		lClasses.add(FormFieldBeans.class);
		lClasses.add(AttributeBeans.class);
		lClasses.add(FieldMonoValueBeans.class);
		lClasses.add(FieldTextBeans.class);
		lClasses.add(FormCatalogBeans.class);
		lClasses.add(FormFieldTranslateBeans.class);
		lClasses.add(FormCatalogTranslateBeans.class);
		lClasses.add(LandBeans.class);
		return lClasses;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Table creation
		Class<?> clazz = null;
		try {
			Log.d(TAG, "Creating table");
			// clazz tracks the class being processed, so the error log can name the table whose
			// creation failed.
			for (Class<?> _class : getClasses()) {
				clazz = _class;
				Log.d(TAG, "Creating table " + _class.getName());
				TableUtils.createTable(connectionSource, _class);
			}
		} catch (android.database.SQLException se) {
			Log.e(TAG, "Can't create database (error on table " + clazz.getName() + ")", se);
			throw new RuntimeException(se);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database (error on table " + clazz.getName() + ")", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {		
		Log.i(TAG, String.format("oldVersion %d, newVersion %d",oldVersion, newVersion));

		try {
			
			// Each step is guarded by oldVersion < N and runs in ascending order. Example: a
			// stored version of 112 runs steps 113 through 119, each once. The chain has no 105 or
			// 106 step, so a database at 104 goes straight to the 107 step.
			if(oldVersion < 101) onUpgrageTo101(db, connectionSource);
			if(oldVersion < 102) onUpgrageTo102(db, connectionSource);
			if(oldVersion < 103) onUpgrageTo103(db, connectionSource);
			if(oldVersion < 104) onUpgrageTo104(db, connectionSource);
			if(oldVersion < 107) onUpgrageTo107(db, connectionSource);
			if(oldVersion < 108) onUpgrageTo108(db, connectionSource);
			if(oldVersion < 109) onUpgrageTo109(db, connectionSource);
			if(oldVersion < 110) onUpgrageTo110(db, connectionSource);
			if(oldVersion < 111) onUpgrageTo111(db, connectionSource);
			if(oldVersion < 112) onUpgrageTo112(db, connectionSource);
			if(oldVersion < 113) onUpgrageTo113(db, connectionSource);
			if(oldVersion < 114) onUpgrageTo114(db, connectionSource);
			if(oldVersion < 115) onUpgrageTo115(db, connectionSource);
			if(oldVersion < 116) onUpgrageTo116(db, connectionSource);
			if(oldVersion < 117) onUpgrageTo117(db, connectionSource);
			if(oldVersion < 118) onUpgrageTo118(db, connectionSource);
			if(oldVersion < 119) onUpgrageTo119(db, connectionSource);

			
			// Reached only when every applicable step finished without a SQL exception.
			Log.i(TAG,"MAJ bdd r\u00e9ussi");
		
		} catch (android.database.SQLException se) {
			// The exception is swallowed after logging and reset, so onUpgrade returns normally.
			// Android then records the new version even though the tables were rebuilt empty.
			Log.e(TAG, "Error onUpgrade ", se);
			// Besides logcat, the failure message goes through Logger together with the static
			// environment.
			Logger.log(LogLevel.ERROR, mContext, mEnvironment, se.getLocalizedMessage(), this.getClass(), "onUpgrade");
			reset();
		} catch (SQLException e) {
			Log.e(TAG, "Error onUpgrade ", e);
			Logger.log(LogLevel.ERROR, mContext, mEnvironment, e.getLocalizedMessage(), this.getClass(), "onUpgrade");
			reset();
		}
		
	}

	/**
	* Downgrade perform the downgrade check if you need to downgrade
	*/
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, String.format("oldVersion %d, newVersion %d", oldVersion, newVersion));

		try {
			// Steps run in descending order. Step N runs only when N lies strictly between
			// newVersion and oldVersion. Example: from 119 to 117, only onDowngradeTo118 matches,
			// so only the land table is dropped. connectionSource here is the field inherited from
			// the OrmLite helper, since this callback has no such parameter.
			if (oldVersion > 119 && newVersion < 119)
				onDowngradeTo119(db, connectionSource);
			if (oldVersion > 118 && newVersion < 118)
				onDowngradeTo118(db, connectionSource);
			if (oldVersion > 117 && newVersion < 117)
				onDowngradeTo117(db, connectionSource);
			if (oldVersion > 116 && newVersion < 116)
				onDowngradeTo116(db, connectionSource);
			if (oldVersion > 115 && newVersion < 115)
				onDowngradeTo115(db, connectionSource);
			if (oldVersion > 114 && newVersion < 114)
				onDowngradeTo114(db, connectionSource);
			if (oldVersion > 113 && newVersion < 113)
				onDowngradeTo113(db, connectionSource);
			if (oldVersion > 112 && newVersion < 112)
				onDowngradeTo112(db, connectionSource);
			if (oldVersion > 111 && newVersion < 111)
				onDowngradeTo111(db, connectionSource);
			if (oldVersion > 110 && newVersion < 110)
				onDowngradeTo110(db, connectionSource);
			if (oldVersion > 109 && newVersion < 109)
				onDowngradeTo109(db, connectionSource);
			if (oldVersion > 108 && newVersion < 108)
				onDowngradeTo108(db, connectionSource);
			if (oldVersion > 107 && newVersion < 107)
				onDowngradeTo107(db, connectionSource);
			if (oldVersion > 104 && newVersion < 104)
				onDowngradeTo104(db, connectionSource);
			if (oldVersion > 103 && newVersion < 103)
				onDowngradeTo103(db, connectionSource);
			if (oldVersion > 102 && newVersion < 102)
				onDowngradeTo102(db, connectionSource);
			if (oldVersion > 101 && newVersion < 101)
				onDowngradeTo101(db, connectionSource);

			Log.i(TAG, "MAJ bdd r\u00e9ussi");

		} catch (android.database.SQLException se) {
			Log.e(TAG, "Error onUpgrade ", se);
			// Unlike onUpgrade, the failure is only written to logcat before reset rebuilds every
			// listed table empty.
			reset();
		} catch (SQLException e) {
			Log.e(TAG, "Error onUpgrade ", e);
			reset();
		}
	}
		
	
	
	/* ###################################
	 * upgrade base
	 * ################################### */
	
	public void onUpgrageTo119(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		// Both columns are added through addColumn, so a column that already exists is skipped
		// instead of raising an error.
		addColumn(db,"enclosure","originalFileNameCopy",SqlType.STRING);
		addColumn(db,"fact","visible",SqlType.INTEGER);
	}
	
	public void onUpgrageTo118(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		// TableUtils.createTable issues a plain CREATE TABLE. If land already exists the SQL error
		// reaches onUpgrade's handler, which resets all tables.
		TableUtils.createTable(connectionSource, LandBeans.class);
	}
	
	public void onUpgrageTo117(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		addColumn(db,"formField","inputObligatory",SqlType.LONG);
		// The staff table is created here as part of step 117.
		TableUtils.createTable(connectionSource, StaffBeans.class);
		addColumn(db,"user","adeli",SqlType.STRING);
		addColumn(db,"user","rpps",SqlType.STRING);
		
	}
	
	/**
	 * Does nothing; version 116 brings no schema change.
	 */
	public void onUpgrageTo116(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	/**
	 * Adds two text columns, one to enclosure and one to catalog.
	 */
	public void onUpgrageTo115(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		addColumn(db,"enclosure","originalFileName",SqlType.STRING);
		addColumn(db,"catalog","enclosure",SqlType.STRING);
	}
	public void onUpgrageTo114(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	/**
	 * Adds an integer action column to each listed table. Every call is independently skipped when
	 * the column is already there.
	 */
	public void onUpgrageTo113(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		addColumn(db,"catalog","action",SqlType.INTEGER);
		addColumn(db,"catalogTranslate","action",SqlType.INTEGER);
		addColumn(db,"user","action",SqlType.INTEGER);
		addColumn(db,"entreprise","action",SqlType.INTEGER);
		addColumn(db,"color","action",SqlType.INTEGER);
		addColumn(db,"fact","action",SqlType.INTEGER);
		addColumn(db,"enclosure","action",SqlType.INTEGER);
		addColumn(db,"userkey","action",SqlType.INTEGER);
		addColumn(db,"entityComment","action",SqlType.INTEGER);
		addColumn(db,"menu","action",SqlType.INTEGER);
		addColumn(db,"video","action",SqlType.INTEGER);
		addColumn(db,"videoSeen","action",SqlType.INTEGER);
		addColumn(db,"form","action",SqlType.INTEGER);
		addColumn(db,"formField","action",SqlType.INTEGER);
		addColumn(db,"attribute","action",SqlType.INTEGER);
		addColumn(db,"formCatalog","action",SqlType.INTEGER);
		addColumn(db,"formFieldTranslate","action",SqlType.INTEGER);
		addColumn(db,"formCatalogTranslate","action",SqlType.INTEGER);
		
		// Placed after enclosure gets its action column. renameColumn copies data by selecting
		// every column of the rebuilt table from the old one, so the old table must already hold
		// the bean's other columns.
		renameColumn(db,connectionSource,EnclosureBeans.class,"enclosure","fileName","currentFileName");
	}

	public void onUpgrageTo112(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		// Creates the eight form-related tables before the column additions below. Any createTable
		// failure aborts the rest of this step.
		TableUtils.createTable(connectionSource, FormBeans.class);
		TableUtils.createTable(connectionSource, FormFieldBeans.class);
		TableUtils.createTable(connectionSource, AttributeBeans.class);
		TableUtils.createTable(connectionSource, FieldMonoValueBeans.class);
		TableUtils.createTable(connectionSource, FieldTextBeans.class);
		TableUtils.createTable(connectionSource, FormCatalogBeans.class);
		TableUtils.createTable(connectionSource, FormFieldTranslateBeans.class);
		TableUtils.createTable(connectionSource, FormCatalogTranslateBeans.class);
		
		// Adds columns to menu, catalog, catalogTranslate and enclosure for version 112.
		addColumn(db,"menu","mnemonic",SqlType.STRING);
		addColumn(db,"catalog","ordr",SqlType.INTEGER);
		addColumn(db,"catalogTranslate","ordr",SqlType.INTEGER);
		addColumn(db,"enclosure","documentTypeId",SqlType.LONG);
		addColumn(db,"enclosure","formatId",SqlType.LONG);
		addColumn(db,"enclosure","label",SqlType.STRING);
		
	}
	public void onUpgrageTo111(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	public void onUpgrageTo110(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
		// Creates the catalog translation table.
		TableUtils.createTable(connectionSource, CatalogTranslateBeans.class);
	}
	public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
		// Each of the first two columns is added only when absent.
		if (!existsColumnInTable(db, "userkey", "dataId")){addColumn(db,"userkey","dataId",SqlType.LONG);}
		if (!existsColumnInTable(db, "userkey", "dataDate")){addColumn(db,"userkey","dataDate",SqlType.DATE);}
		addColumn(db,"userkey","dataStr",SqlType.STRING);
		addColumn(db,"userkey","formFieldId",SqlType.LONG);
		
		// Creates the video and video-seen tables.
		TableUtils.createTable(connectionSource, VideoBeans.class);
		TableUtils.createTable(connectionSource, VideoSeenBeans.class);
		
		addColumn(db,"user","town",SqlType.STRING);
	}
	
	public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	
	/**
	 * Neither this step nor onUpgrageTo105 is called from onUpgrade.
	 */
	public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
	}
	
	public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		
		// Enclosure and userkey tables must exist before the later steps add columns to them.
		TableUtils.createTable(connectionSource, EnclosureBeans.class);
		TableUtils.createTable(connectionSource, UserKeyBeans.class);

		addColumn(db,"fact","fatherId",SqlType.STRING);
		addColumn(db,"fact","fatherInternalId",SqlType.STRING);
		addColumn(db,"fact","entityInternalPk",SqlType.STRING);
		addColumn(db,"fact","authorPk",SqlType.STRING);
		
		addColumn(db,"user","roleCode",SqlType.STRING);
		
		addColumn(db,"catalog","upperLabel",SqlType.STRING);
		
		addColumn(db,"catalog","defaultValue",SqlType.STRING);
		
		TableUtils.createTable(connectionSource, EntityCommentBeans.class);
		TableUtils.createTable(connectionSource, MenuBeans.class);
		
		addColumn(db,"entreprise","label1",SqlType.STRING);
		addColumn(db,"user","firstName",SqlType.STRING);
		addColumn(db,"user","adr1",SqlType.STRING);
		addColumn(db,"user","adr2",SqlType.STRING);
		addColumn(db,"user","phone",SqlType.STRING);
		addColumn(db,"user","phonePortable",SqlType.STRING);
		addColumn(db,"user","mail",SqlType.STRING);
		// The SqlType constant's name becomes the SQL type text, so these columns are declared
		// with the type LONG_STRING.
		addColumn(db,"user","fonctionId",SqlType.LONG_STRING);
		addColumn(db,"user","sex",SqlType.STRING);
		addColumn(db,"user","birthday",SqlType.DATE);
		addColumn(db,"user","prefixId",SqlType.LONG_STRING);
		addColumn(db,"user","maritalStatusId",SqlType.LONG_STRING);
		addColumn(db,"user","nationality",SqlType.STRING);
		addColumn(db,"user","rootApplicationId",SqlType.STRING);
		addColumn(db,"user","externalId",SqlType.STRING);
		addColumn(db,"user","postCode",SqlType.STRING);
		addColumn(db,"user","postCodeBirthPlace",SqlType.STRING);
		addColumn(db,"user","phonePersonal",SqlType.STRING);
		addColumn(db,"user","mailPersonal",SqlType.STRING);
		addColumn(db,"user","maritalStatusBeginDate",SqlType.DATE);
		addColumn(db,"user","fax",SqlType.STRING);
		addColumn(db,"user","birthTown",SqlType.STRING);
		addColumn(db,"user","nationalNumber",SqlType.STRING);
		addColumn(db,"user","qualificationLine1",SqlType.STRING);
		addColumn(db,"user","qualificationLine2",SqlType.STRING);
		addColumn(db,"user","qualificationLine3",SqlType.STRING);
		addColumn(db,"user","qualificationLine4",SqlType.STRING);
		
		//add auditable information
		onUpgrageAbstractTo103(db, "catalog");
		// Each call adds the same seven audit columns (dates, users, flags, uuid) to one table.
		onUpgrageAbstractTo103(db, "user");
		onUpgrageAbstractTo103(db, "entreprise");
		onUpgrageAbstractTo103(db, "color");
		onUpgrageAbstractTo103(db, "fact");
	}

	public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		// Adds catalog.orderNumber and entreprise.finess as text columns.
		addColumn(db,"catalog","orderNumber",SqlType.STRING);
		addColumn(db,"entreprise","finess",SqlType.STRING);
		Log.i(TAG,"MAJ bdd 102 r\u00e9ussi");
	}

	public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws android.database.SQLException, SQLException{
		// Creates fact, adds the 101 columns, then deletes every row of the Synchronize table
		// while keeping the table itself.
		TableUtils.createTable(connectionSource, FactBeans.class);
		addColumn(db,"catalog","shortLabel",SqlType.STRING);
		addColumn(db,"user","merge",SqlType.BOOLEAN);
		addColumn(db,"entreprise","natureId",SqlType.LONG);
		addColumn(db,"entreprise","merge",SqlType.BOOLEAN);
		addColumn(db,"color","orderNumber",SqlType.STRING);
		TableUtils.clearTable(connectionSource, Synchronize.class);
	}

	
	/* ###################################
	 * downgrade base
	 * ################################### */
	
	public void onDowngradeTo119(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		
		// Reverses the two column additions of step 119. Each removal is skipped when the column
		// is absent.
		removeColumn(db, "enclosure", "originalFileNameCopy");
		removeColumn(db, "fact", "visible");
	}
	
	public void onDowngradeTo118(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		
		// The last argument of dropTable tells OrmLite to ignore errors, so a missing land table
		// does not abort the downgrade.
		TableUtils.dropTable(connectionSource, LandBeans.class, true);
	}

	public void onDowngradeTo117(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		// Reverses step 117 in the same order it was applied: formField column, staff table, then
		// two user columns.
		removeColumn(db, "formField", "inputObligatory");
		TableUtils.dropTable(connectionSource, StaffBeans.class, true);
		removeColumn(db, "user", "adeli");
		removeColumn(db, "user", "rpps");
	}

	/**
	 * Does nothing, matching the empty step 116.
	 */
	public void onDowngradeTo116(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	
	public void onDowngradeTo115(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		// Reverses step 115.
		removeColumn(db, "enclosure", "originalFileName");

		removeColumn(db, "catalog", "enclosure");
	}
	
	public void onDowngradeTo114(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	
	public void onDowngradeTo113(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

		// Reverses the action column additions of step 113, table by table.
		removeColumn(db, "catalog", "action");
		removeColumn(db, "catalogTranslate", "action");
		removeColumn(db, "user", "action");
		removeColumn(db, "entreprise", "action");
		removeColumn(db, "color", "action");
		removeColumn(db, "fact", "action");
		removeColumn(db, "enclosure", "action");
		removeColumn(db, "userkey", "action");
		removeColumn(db, "entityComment", "action");
		removeColumn(db, "menu", "action");
		removeColumn(db, "video", "action");
		removeColumn(db, "videoSeen", "action");
		removeColumn(db, "form", "action");
		removeColumn(db, "formField", "action");
		removeColumn(db, "attribute", "action");
		removeColumn(db, "formCatalog", "action");
		removeColumn(db, "formFieldTranslate", "action");
		removeColumn(db, "formCatalogTranslate", "action");
		
		// renameColumn rebuilds the table from the current EnclosureBeans, which still has the
		// columns removed above, so the column is renamed in place.
		if (existsColumnInTable(db, "enclosure", "currentFileName") && !existsColumnInTable(db, "enclosure", "fileName"))
			db.execSQL("ALTER TABLE 'enclosure' RENAME COLUMN currentFileName TO fileName");

	}
	
	public void onDowngradeTo112(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		
		// Drops the eight form tables, ignoring errors, then removes the 112 columns from the
		// surviving tables.
		TableUtils.dropTable(connectionSource, FormBeans.class, true);
		TableUtils.dropTable(connectionSource, FormFieldBeans.class, true);
		TableUtils.dropTable(connectionSource, AttributeBeans.class, true);
		TableUtils.dropTable(connectionSource, FieldMonoValueBeans.class, true);
		TableUtils.dropTable(connectionSource, FieldTextBeans.class, true);
		TableUtils.dropTable(connectionSource, FormCatalogBeans.class, true);
		TableUtils.dropTable(connectionSource, FormFieldTranslateBeans.class, true);
		TableUtils.dropTable(connectionSource, FormCatalogTranslateBeans.class, true);

		removeColumn(db, "menu", "mnemonic");
		removeColumn(db, "catalog", "ordr");
		removeColumn(db, "catalogTranslate", "ordr");
		removeColumn(db, "enclosure", "documentTypeId");
		removeColumn(db, "enclosure", "formatId");
		removeColumn(db, "enclosure", "label");
	}

	public void onDowngradeTo111(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	public void onDowngradeTo110(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

		// Reverses step 110 by dropping the catalog translation table.
		TableUtils.dropTable(connectionSource, CatalogTranslateBeans.class, true);
	}
	public void onDowngradeTo109(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	public void onDowngradeTo108(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

		// Reverses step 108. Columns go first, then the video tables, then user.town.
		removeColumn(db, "userkey", "dataId");
		removeColumn(db, "userkey", "dataDate");
		removeColumn(db, "userkey", "dataStr");
		removeColumn(db, "userkey", "formFieldId");

		TableUtils.dropTable(connectionSource, VideoBeans.class, true);
		TableUtils.dropTable(connectionSource, VideoSeenBeans.class, true);

		removeColumn(db, "user", "town");	}

	public void onDowngradeTo107(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}

	/**
	 * Has nothing to undo; onDowngrade calls neither this method nor onDowngradeTo105.
	 */
	public void onDowngradeTo106(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	public void onDowngradeTo105(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}
	public void onDowngradeTo104(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

	}

	public void onDowngradeTo103(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {

		// Dropping enclosure and userkey also discards every row they held; errors are ignored.
		TableUtils.dropTable(connectionSource, EnclosureBeans.class, true);
		TableUtils.dropTable(connectionSource, UserKeyBeans.class, true);

		removeColumn(db, "fact", "fatherId");
		removeColumn(db, "fact", "fatherInternalId");
		removeColumn(db, "fact", "entityInternalPk");
		removeColumn(db, "fact", "authorPk");

		removeColumn(db, "user", "roleCode");

		removeColumn(db, "catalog", "upperLabel");

		removeColumn(db, "catalog", "defaultValue");

		TableUtils.dropTable(connectionSource, EntityCommentBeans.class, true);
		TableUtils.dropTable(connectionSource, MenuBeans.class, true);

		removeColumn(db, "entreprise", "label1");
		removeColumn(db, "user", "firstName");
		removeColumn(db, "user", "adr1");
		removeColumn(db, "user", "adr2");
		removeColumn(db, "user", "phone");
		removeColumn(db, "user", "phonePortable");
		removeColumn(db, "user", "mail");
		removeColumn(db, "user", "fonctionId");
		removeColumn(db, "user", "sex");
		removeColumn(db, "user", "birthday");
		removeColumn(db, "user", "prefixId");
		removeColumn(db, "user", "maritalStatusId");
		removeColumn(db, "user", "nationality");
		removeColumn(db, "user", "rootApplicationId");
		removeColumn(db, "user", "externalId");
		removeColumn(db, "user", "postCode");
		removeColumn(db, "user", "postCodeBirthPlace");
		removeColumn(db, "user", "phonePersonal");
		removeColumn(db, "user", "mailPersonal");
		removeColumn(db, "user", "maritalStatusBeginDate");
		removeColumn(db, "user", "fax");
		removeColumn(db, "user", "birthTown");
		removeColumn(db, "user", "nationalNumber");
		removeColumn(db, "user", "qualificationLine1");
		removeColumn(db, "user", "qualificationLine2");
		removeColumn(db, "user", "qualificationLine3");
		removeColumn(db, "user", "qualificationLine4");

		// Removes the seven audit columns from each of the five tables that step 103 extended.
		onDowngradeAbstractTo103(db, "catalog");
		onDowngradeAbstractTo103(db, "user");
		onDowngradeAbstractTo103(db, "entreprise");
		onDowngradeAbstractTo103(db, "color");
		onDowngradeAbstractTo103(db, "fact");

	}

	public void onDowngradeTo102(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		// Reverses step 102.
		removeColumn(db, "catalog", "orderNumber");
		removeColumn(db, "entreprise", "finess");
		Log.i(TAG, "Down bdd 102 r\u00e9ussi");
	}

	public void onDowngradeTo101(SQLiteDatabase db, ConnectionSource connectionSource)
			throws android.database.SQLException, SQLException {
		// Drops fact and the 101 columns, then empties Synchronize again, as the upgrade did.
		TableUtils.dropTable(connectionSource, FactBeans.class, true);
		removeColumn(db, "catalog", "shortLabel");
		removeColumn(db, "user", "merge");
		removeColumn(db, "entreprise", "natureId");
		removeColumn(db, "entreprise", "merge");
		removeColumn(db, "color", "orderNumber");
		TableUtils.clearTable(connectionSource, Synchronize.class);
	}

	/**
	 * Called by migration to 103
	 */
	protected final void onUpgrageAbstractTo103(SQLiteDatabase db, String pTableName) {
		// Each addColumn is independent. If only some audit columns exist, only the missing ones
		// are added. dateC and dateM are declared as DATE, the user columns as STRING.
		addColumn(db, pTableName, "dateC", SqlType.DATE);
		addColumn(db, pTableName, "dateM", SqlType.DATE);
		addColumn(db, pTableName, "userC", SqlType.STRING);
		addColumn(db, pTableName, "userM", SqlType.STRING);

		addColumn(db, pTableName, "modify", SqlType.BOOLEAN);
		addColumn(db, pTableName, "del", SqlType.BOOLEAN);

		addColumn(db, pTableName, "uuid", SqlType.STRING);
	}
	
	/**
	 * downgrade method on audited field for 103 
	 */
	protected final void onDowngradeAbstractTo103(SQLiteDatabase db, String pTableName) {
		// Mirror of onUpgrageAbstractTo103. Each column is dropped only if existsColumnInTable
		// finds it.
		removeColumn(db, pTableName, "dateC");
		removeColumn(db, pTableName, "dateM");
		removeColumn(db, pTableName, "userC");
		removeColumn(db, pTableName, "userM");
		
		removeColumn(db, pTableName, "modify");
		removeColumn(db, pTableName, "del");
		
		removeColumn(db, pTableName, "uuid");
	}

	// * ##################################################################
	private static final String 
		ALTER_TABLE_ADD_COLUMN = "ALTER TABLE '%s' ADD COLUMN %s %s",
		ALTER_TABLE_DROP_COLUMN = "ALTER TABLE '%s' DROP COLUMN %s",
		ALTER_TABLE_RENAME = "ALTER TABLE '%s' RENAME TO %s",
		INSERT_FROM_SELECT = "INSERT INTO %s (%s) SELECT %s FROM %s",
		DROP_TABLE = "DROP TABLE %s";

	/**
	 * Issues ALTER TABLE ADD COLUMN only when the column is absent, which makes repeated migration
	 * steps harmless. The type text is the SqlType name; for example, SqlType.LONG gives "ALTER
	 * TABLE 'enclosure' ADD COLUMN formatId LONG".
	 */
	public final void addColumn(final SQLiteDatabase db, final String pTableName, final String pColumnName, SqlType pColumnType) {
		if (!existsColumnInTable(db, pTableName, pColumnName)) {
			db.execSQL(String.format(ALTER_TABLE_ADD_COLUMN, pTableName, pColumnName, pColumnType));
		}
	}
	
	@Deprecated
	public final void removeColumn(final SQLiteDatabase db, final String pTableName, final String pColumnName) {
		// Issues ALTER TABLE DROP COLUMN only when existsColumnInTable finds the column; otherwise
		// it does nothing.
		if (existsColumnInTable(db, pTableName, pColumnName)) {
			db.execSQL(String.format(ALTER_TABLE_DROP_COLUMN, pTableName, pColumnName));
		}
	}
	
	/**
	 * Renames a column by rebuilding the table from the bean's current create statement
	 * and copying the data of the old table into it.
	 * If you use rename, all DAO of given table can exploit only last version of database
	 */
	public final void renameColumn(final SQLiteDatabase db, final ConnectionSource pConnectionSource, final Class<? extends AbstractBeans> clazz, final String pTableName, final String pOldColumnName, final String pNewColumnName) throws android.database.SQLException, SQLException {
		// Acts only when the old column exists and the new one does not, so calling it again after
		// a successful rename does nothing.
		if (existsColumnInTable(db, pTableName, pOldColumnName)) {
	        if (!existsColumnInTable(db, pTableName, pNewColumnName)) {

	        	// Moves the current table aside as <table>_old so the bean's create statement can
	        	// reuse the original name.
	        	db.execSQL(String.format(ALTER_TABLE_RENAME, pTableName, pTableName + "_old"));

	        	// The first create statement generated for the bean defines the new table, using
	        	// the bean's current column list.
	        	db.execSQL(TableUtils.getCreateTableStatements(pConnectionSource, clazz).get(0));
	        	
	        	// Columns are read from the freshly created table, in declared order. Example:
	        	// "id,currentFileName,label" becomes the select list "id,fileName,label" after the
	        	// new name is replaced by the old one.
	        	String columns = TextUtils.join(",", getTableColumns(db,pTableName));
                db.execSQL(String.format(INSERT_FROM_SELECT, pTableName, columns, columns.replace(pNewColumnName, pOldColumnName), pTableName + "_old"));
	        	
	        	// Drops the copy only after the INSERT succeeded. A failure earlier throws before
	        	// this line, and the _old table remains.
	        	db.execSQL(String.format(DROP_TABLE, pTableName + "_old"));
	        }
		}
	}
	 
	
	private static List<String> getTableColumns(final SQLiteDatabase db, final String tableName) {
		 List<String> ar = new ArrayList<String>();
	        Cursor cur = db.rawQuery("pragma table_info(" + tableName + ");", null);
	        while (cur.moveToNext()) {
	        	ar.add(cur.getString(cur.getColumnIndex("name")));
	        }
	        // Closed after the loop so the cursor is released before the caller runs the next
	        // statement.
	        cur.close();
	        return ar;
	}


	
	/**
	 * A query with LIMIT 0 returns no rows but still exposes the column names. Any exception, such
	 * as a missing table, is reported as false, so callers treat it as an absent column.
	 */
	private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
	  Cursor mCursor = null;
	  try {
	    // Query no row, only the column names are needed
	    mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

	    // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
	    return mCursor.getColumnIndex(columnToCheck) != -1;

	  } catch (Exception Exp) {
	    // Something went wrong. Missing the database? The table?
	    return false;
	  } finally {
	    // mCursor stays null when rawQuery itself threw, so it is closed only if it was created.
	    if (mCursor != null) 
	    	mCursor.close();
	  }
	}
	// * ##################################################################
	
	public void reset(){
		// Drops each class from getClasses, ignoring errors, and recreates it, which discards
		// every stored row. It uses the inherited connectionSource. A SQL failure is rethrown
		// unchecked, so a broken reset propagates out of onUpgrade or onDowngrade.
		try {
			for (Class<?> _class : getClasses()) {
				TableUtils.dropTable(connectionSource, _class, true);
				TableUtils.createTable(connectionSource, _class);
			}
		} catch (android.database.SQLException se) {
			throw new RuntimeException(se);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	

}
