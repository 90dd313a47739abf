/*
 * ORMLite-mapped entity for the racing table, holding a name, a code, a type identifier, two scan
 * identifiers and the RacingDepositBeans attached to it. Each deposit row points back through its
 * non-null foreign racing column, and because the collection is eager, ORMLite fills depositList
 * from those rows whenever a racing is read.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Data model
 *
 */
@DatabaseTable(tableName = RacingBeans.TABLE_NAME)
public class RacingBeans extends AbstractBeans {

	/**
	 * Table name of database
	 */
	public static final String TABLE_NAME = "racing";

	/**
	 * column name of database
	 */
	public static final String COLUMN_NAME = "name";
	/**
	 * column code of database
	 */
	public static final String COLUMN_CODE = "code";
	/**
	 * column type id of database
	 */
	public static final String COLUMN_TYPE_ID = "typeId";

	/**
	 * These strings are the column names ORMLite maps in the racing table, so changing a value
	 * changes which column the field is read from and written to.
	 */
	public static final String COLUMN_CONTENER_SCAN_ID = "contenerScannId";
	public static final String COLUMN_BAG_SCAN_ID = "bagScannId";

	/**
	 * Values meant for typeId. They lie outside the range Java caches for Long, so compare them
	 * with a boxed typeId using equals; == compares references and can be false for equal numbers.
	 */
	public static final Long ENTITY_TYPE_RACING_COURIER = -70105L;
	public static final Long ENTITY_TYPE_RACING_SAMPLER = -70106L;

	@DatabaseField(columnName = RacingBeans.COLUMN_NAME)
	private String name;
	@DatabaseField(columnName = RacingBeans.COLUMN_CODE)
	private String code;

	/**
	 * column type id of database
	 * 
	 * @see #ENTITY_TYPE_RACING_COURIER
	 * @see #ENTITY_TYPE_RACING_SAMPLER
	 */
	@DatabaseField(columnName = RacingBeans.COLUMN_TYPE_ID)
	private Long typeId;

	@DatabaseField(columnName = RacingBeans.COLUMN_CONTENER_SCAN_ID)
	private Long contenerScannId;
	@DatabaseField(columnName = RacingBeans.COLUMN_BAG_SCAN_ID)
	private Long bagScannId;

	/**
	 * @see RacingDepositBeans
	 */
	@ForeignCollectionField(eager = true)
	private Collection<RacingDepositBeans> depositList = new ArrayList<RacingDepositBeans>();

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		name = pName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String pCode) {
		code = pCode;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getContenerScannId() {
		return contenerScannId;
	}

	public void setContenerScannId(Long contenerScannId) {
		this.contenerScannId = contenerScannId;
	}

	public Long getBagScannId() {
		return bagScannId;
	}

	public void setBagScannId(Long bagScannId) {
		this.bagScannId = bagScannId;
	}

	/**
	 * Starts as an empty ArrayList, so it is non-null unless setDepositList is given null.
	 */
	public Collection<RacingDepositBeans> getDepositList() {
		return depositList;
	}

	public void setDepositList(Collection<RacingDepositBeans> pDepositList) {
		depositList = pDepositList;
	}

	/**
	 * Returns the fields of the RacingBeans object in a string.
	 */
	@Override
	public String toString() {
		// typeId and both scan ids are left out. Each deposit prints through its own toString,
		// which does not print its racing back, so no loop occurs.
		return "RacingBeans" + "{" + "name='" + name + '\'' + ", code='" + code + '\'' + ", depositList=" + depositList + '}';
	}

}
