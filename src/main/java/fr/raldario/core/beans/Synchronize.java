/*
 * Persists, through ORMLite, one row for each synchronized URL with its last date; SynchronizeDao
 * finds these rows by local id or by url and saves them. Unlike the other beans it does not extend
 * AbstractBeans and carries its own generated id.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Date of the last successful synchronization of one expanded REST URL, sent back to the server
 * as If-Modified-Since.
 */
@DatabaseTable(tableName = Synchronize.TABLE_NAME)
public class Synchronize implements Cloneable {

    public static final String TABLE_NAME = "synchronize";

    public static final String COLUMN_ID   = "id";
    public static final String COLUMN_URL  = "url";
    public static final String COLUMN_DATE = "date";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;
    /**
     * Indexed because rows are looked up by url, as in SynchronizeDao.findByUrl.
     */
    @DatabaseField(columnName = COLUMN_URL, index = true)
    private String url;
    @DatabaseField(columnName = COLUMN_DATE)
    private Date date;

    public Synchronize() {
        super();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String pUrl) {
        url = pUrl;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date pDate) {
        date = pDate;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same Date instance; because
     * the class implements Cloneable, this call does not throw.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Synchronize [id=" + id + ", url=" + url + ", date=" + date + "]";
    }
}
