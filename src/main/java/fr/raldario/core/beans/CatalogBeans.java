/*
 * ORMLite-mapped catalog entry in the catalog table, holding a type, a mnemonic, several labels,
 * an order and an optional linked enclosure. compareTo defines the sort order. Entries with an
 * order number come first, ranked by that number. Entries where both sides lack an order fall back
 * to a case-insensitive label comparison and then to the server id.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Élément de catalogue
 */
@DatabaseTable(tableName = CatalogBeans.TABLE_NAME)
public class CatalogBeans extends AbstractBeans implements Comparable<CatalogBeans> {

	private static final long serialVersionUID = -8451379452511543135L;

	public static final String TABLE_NAME = "catalog";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_MNEMO = "mnemo";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_SHORT_LABEL = "shortLabel";
	public static final String COLUMN_UPPER_LABEL = "upperLabel";
	public static final String COLUMN_ORDER_NUMBER = "orderNumber";
	public static final String COLUMN_DEFAULT_VALUE = "defaultValue";
	/**
	 * The order field maps to a column named "ordr", not "order", so queries must use this
	 * constant.
	 */
	public static final String COLUMN_ORDER = "ordr";
	public static final String COLUMN_ENCLOSURE = "enclosure";

	@DatabaseField(columnName = COLUMN_TYPE)
	private Long type;

	@DatabaseField(columnName = COLUMN_MNEMO)
	private String mnemo;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	@DatabaseField(columnName = COLUMN_SHORT_LABEL)
	private String shortLabel;

	@DatabaseField(columnName = COLUMN_UPPER_LABEL)
	private String upperLabel;

	@DatabaseField(columnName = COLUMN_ORDER_NUMBER)
	private String orderNumber;

	@DatabaseField(columnName = COLUMN_DEFAULT_VALUE)
	private String defaultValue;

	@DatabaseField(columnName = COLUMN_ORDER)
	private Integer order;

	/**
	 * With foreign set, only the enclosure's id is stored in this column; foreignAutoRefresh makes
	 * ORMLite load the full EnclosureBeans whenever a catalog row is read.
	 */
	@DatabaseField(columnName = COLUMN_ENCLOSURE, foreign = true, foreignAutoRefresh = true)
	private EnclosureBeans enclosure;

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getMnemo() {
		return mnemo;
	}

	public void setMnemo(final String mnemo) {
		this.mnemo = mnemo;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public void setShortLabel(final String pShortLabel) {
		this.shortLabel = pShortLabel;
	}

	public String getUpperLabel() {
		return upperLabel;
	}

	public void setUpperLabel(final String pUpperLabel) {
		this.upperLabel = pUpperLabel;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String pOrderNumber) {
		this.orderNumber = pOrderNumber;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(final Integer order) {
		this.order = order;
	}

	public EnclosureBeans getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(final EnclosureBeans enclosure) {
		this.enclosure = enclosure;
	}

	@Override
	public int compareTo(final CatalogBeans o) {
		// Returning 1 ranks this entry above a null argument, so nulls sort first.
		if (o == null) {
			return 1;
		}

		/*
		 * Tri sur l'ordre indiqué, si on ne l'a pas alors on trie sur le label
		 */
		if (this.order == null && o.getOrder() == null) {
			int val;
			if (this.label == null || o.getLabel() == null) {
				// A null label sorts last: this null against "A" gives 1, "A" against null gives
				// -1, and two nulls give 0 and move on to the server id.
				val = this.label == null ? (o.getLabel() == null ? 0 : 1) : -1;
			} else {
				val = this.label.compareToIgnoreCase(o.getLabel());
			}
			if (val != 0) {
				return val;
			}
			// Equal labels, or two missing labels, are ranked by comparing the getServerId values.
			return this.getServerId().compareTo(o.getServerId());
		}

		// When only one side has an order, that side sorts first: order 2 against null returns -1.
		if (this.order == null && o.getOrder() != null) {
			return 1;
		} else if (this.order != null && o.getOrder() == null) {
			return -1;
		}

		// Both orders are set here, so they are compared numerically, 3 against 10 giving a
		// negative value; equal orders return 0 without looking at labels.
		return this.order.compareTo(o.getOrder());
	}

	@Override
	public String toString() {
		// The enclosure is printed through its own toString.
		return "CatalogBeans{" + "type=" + type + ", mnemo='" + mnemo + '\'' + ", label='" + label + '\''
				+ ", shortLabel='" + shortLabel + '\'' + ", upperLabel='" + upperLabel + '\'' + ", orderNumber='"
				+ orderNumber + '\'' + ", defaultValue='" + defaultValue + '\'' + ", order=" + order + ", enclosure="
				+ enclosure + '}';
	}

}
