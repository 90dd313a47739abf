/*
 * Maps a tube colour to the color table, adding only an orderNumber text column to what
 * AbstractBeans brings; the column name is a constant shared with the annotation.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Couleur de tube
 */
@DatabaseTable(tableName = ColorBeans.TABLE_NAME)
public class ColorBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "color";
	public static final String COLUMN_ORDER_NUMBER = "orderNumber";

	@DatabaseField(columnName = COLUMN_ORDER_NUMBER)
	private String orderNumber;

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(final String pOrderNumber) {
		this.orderNumber = pOrderNumber;
	}

}
