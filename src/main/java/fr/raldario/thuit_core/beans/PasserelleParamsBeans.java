/*
 * Maps the private-sale gateway settings to the ORMLite table "passerelleparams"; its only own
 * column is vpWsUrl.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Paramètres de la passerelle des ventes privées
 */
@DatabaseTable(tableName = PasserelleParamsBeans.TABLE_NAME)
public class PasserelleParamsBeans extends AbstractBeans {

    public static final String TABLE_NAME = "passerelleparams";

    public static final String COLUMN_VP_WS_URL = "vpWsUrl";

    @DatabaseField(columnName = COLUMN_VP_WS_URL)
    private String vpWsUrl;

    public String getVpWsUrl() {
        return vpWsUrl;
    }

    /**
     * Stores the value as given, with no format check.
     */
    public void setVpWsUrl(final String pVpWsUrl) {
        vpWsUrl = pVpWsUrl;
    }
}
