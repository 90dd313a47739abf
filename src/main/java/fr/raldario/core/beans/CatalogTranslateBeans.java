/*
 * Maps one row of the catalogTranslate table through ORMLite, and the same object to JSON through
 * Jackson. Each column name is a public constant that its DatabaseField annotation reuses, so a
 * query naming a column can use the same constant rather than a literal. Every value is a String
 * or a boxed number, so a column may hold NULL and a JSON property that is missing stays null.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Traduction d'un élément de catalogue dans une langue
 */
@DatabaseTable(tableName = CatalogTranslateBeans.TABLE_NAME)
public class CatalogTranslateBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "catalogTranslate";
	public static final String COLUMN_CATALOG_ID = "catalogId";
	public static final String COLUMN_LANGAGE_ID = "langageId";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_MNEMO = "mnemo";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_UPPER_LABEL = "upperLabel";
	public static final String COLUMN_ORDER_NUMBER = "orderNumber";
	/**
	 * Same column name as in the catalog table, "ordr".
	 */
	public static final String COLUMN_ORDER = "ordr";

	/**
	 * The Java field is named catalogPK, but its JSON name is catalogId, the same text as its
	 * column, so server payloads and table rows use one key for the catalog entry being
	 * translated.
	 */
	@JsonProperty("catalogId")
	@DatabaseField(columnName = COLUMN_CATALOG_ID)
	private String catalogPK;

	@DatabaseField(columnName = COLUMN_LANGAGE_ID)
	private Long langageId;

	@DatabaseField(columnName = COLUMN_TYPE)
	private Long type;

	@DatabaseField(columnName = COLUMN_MNEMO)
	private String mnemo;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	@DatabaseField(columnName = COLUMN_UPPER_LABEL)
	private String upperLabel;

	/**
	 * Kept as text, unlike order below: compared as strings, "10" sorts before "9".
	 */
	@DatabaseField(columnName = COLUMN_ORDER_NUMBER)
	private String orderNumber;

	/**
	 * The Java name order is stored under the column ordr, while its JSON name comes from
	 * getOrder.
	 */
	@DatabaseField(columnName = COLUMN_ORDER)
	private Integer order;

	public String getCatalogPK() {
		return catalogPK;
	}

	public void setCatalogPK(final String pCatalogPK) {
		this.catalogPK = pCatalogPK;
	}

	public Long getLangageId() {
		return langageId;
	}

	public void setLangageId(final Long pLangageId) {
		this.langageId = pLangageId;
	}

	public Long getType() {
		return type;
	}

	public void setType(final Long pType) {
		this.type = pType;
	}

	public String getMnemo() {
		return mnemo;
	}

	public void setMnemo(final String pMnemo) {
		this.mnemo = pMnemo;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String pLabel) {
		this.label = pLabel;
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

	public void setOrderNumber(final String pOrderNumber) {
		this.orderNumber = pOrderNumber;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(final Integer pOrder) {
		this.order = pOrder;
	}

}
