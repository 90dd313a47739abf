package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Attribut d'un champ de formulaire ; seules les colonnes communes sont utilisées.
 */
@DatabaseTable(tableName = AttributeBeans.TABLE_NAME)
public class AttributeBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "attribute";

}
