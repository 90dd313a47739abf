/*
 * Maps each row of the ORMLite table "aes" to a bean with a PDF name and an uploaded flag, read
 * and written through plain getters and setters.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Document AES du préleveur ; pdf is the name of the local copy in the app's files folder.
 */
@DatabaseTable(tableName = AesBeans.TABLE_NAME)
public class AesBeans extends AbstractBeans {

    public static final String TABLE_NAME = "aes";

    public static final String COLUMN_PDF = "pdf";
    public static final String COLUMN_UPLOADED = "uploaded";

    @DatabaseField(columnName = COLUMN_PDF)
    private String pdf;

    /**
     * This is a primitive boolean, so a new bean starts at false until setUploaded is called.
     */
    @DatabaseField(columnName = COLUMN_UPLOADED)
    private boolean uploaded;

    public String getPdf() {
        return pdf;
    }

    public void setPdf(final String pPdf) {
        pdf = pPdf;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(final boolean pUploaded) {
        uploaded = pUploaded;
    }
}
