/*
 * Maps a private-sale offer both to the ORMLite table "discount" and to JSON, with the end date
 * converted both ways by the project's DateTime serializer pair. Each field has an unchecked
 * getter and setter, and the public COLUMN_ constants give the column names for use in queries.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Offre de vente privée, rattachée au compte passerelle (vpPk) qui la reçoit
 */
@DatabaseTable(tableName = DiscountBeans.TABLE_NAME)
public class DiscountBeans extends AbstractBeans {

    public static final String TABLE_NAME = "discount";

    public static final String COLUMN_DISCOUNT_PK = "discountPk";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_URL = "url";

    /**
     * vpPk of the passerelle account the offer belongs to.
     */
    @DatabaseField(columnName = COLUMN_DISCOUNT_PK)
    private String discountPk;

    @DatabaseField(columnName = COLUMN_TITLE)
    private String title;

    /**
     * ORMLite stores this Date, and JSON goes through DateTimeDeserializer and DateTimeSerializer,
     * so the two JSON converters must agree on one format.
     */
    @DatabaseField(columnName = COLUMN_END_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date endDate;

    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    private String description;

    /**
     * A decimal number as text.
     */
    @DatabaseField(columnName = COLUMN_PERCENT)
    private String percent;

    /**
     * "RDCTN" or "DSCNT".
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    @DatabaseField(columnName = COLUMN_URL)
    private String url;

    /**
     * Returns the owning account's vpPk, the same kind of value that
     * SamplerPasserelleBeans.getVpPk() returns, so all offers of one account share it.
     */
    public String getDiscountPk() {
        return discountPk;
    }

    public void setDiscountPk(final String pDiscountPk) {
        discountPk = pDiscountPk;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String pTitle) {
        title = pTitle;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(final Date pEndDate) {
        endDate = pEndDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String pDescription) {
        description = pDescription;
    }

    /**
     * Returns the percent exactly as stored, with no parsing; a caller that needs a number must
     * convert it, for example "12.5" to 12.5.
     */
    public String getPercent() {
        return percent;
    }

    public void setPercent(final String pPercent) {
        percent = pPercent;
    }

    /**
     * Returns the raw type code with no check against the two values listed on the field, so any
     * other string passes through as it is.
     */
    public String getType() {
        return type;
    }

    public void setType(final String pType) {
        type = pType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String pUrl) {
        url = pUrl;
    }
}
