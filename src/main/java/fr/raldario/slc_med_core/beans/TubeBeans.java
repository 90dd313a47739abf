/*
 * Maps a tube record to the ORMLite table named by TABLE_NAME as a plain bean: each field is
 * persisted under the column named by its COLUMN_ constant and read or written through a getter
 * and setter. The enclosure is a foreign row loaded along with the tube. No constructor is
 * declared, so ORMLite builds instances through the implicit no-arg one, and equality is whatever
 * AbstractBeans provides.
 */
package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnclosureBeans;

@DatabaseTable(tableName = TubeBeans.TABLE_NAME)
public class TubeBeans extends AbstractBeans {

    public static final String TABLE_NAME = "tube";

    public static final String COLUMN_ADDITIVE = "additive";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_ENCLOSURE = "enclosure";
    public static final String COLUMN_FORM_ID = "formId";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_LIFE_DAY = "lifeDay";
    public static final String COLUMN_MANAGEMENT_ID = "managementId";
    public static final String COLUMN_NATURE = "nature";
    public static final String COLUMN_ORDER = "order";
    public static final String COLUMN_ORDER_INT = "orderInt";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_UPPER_LABEL = "upperLabel";
    public static final String COLUMN_VOLUME = "volume";

    @DatabaseField(columnName = COLUMN_ADDITIVE)
    private String additive;
    @DatabaseField(columnName = COLUMN_CODE)
    private String code;
    /**
     * Only the enclosure's id is stored in this column; foreignAutoRefresh makes ORMLite load the
     * full EnclosureBeans row whenever a tube is read, costing one extra query per tube.
     */
    @DatabaseField(columnName = COLUMN_ENCLOSURE, foreign = true, foreignAutoRefresh = true)
    private EnclosureBeans enclosure;
    /**
     * Ids and counters use boxed types, so an absent value reads as null rather than 0.
     */
    @DatabaseField(columnName = COLUMN_FORM_ID)
    private Long formId;
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;
    @DatabaseField(columnName = COLUMN_LIFE_DAY)
    private Integer lifeDay;
    @DatabaseField(columnName = COLUMN_MANAGEMENT_ID)
    private Long managementId;
    @DatabaseField(columnName = COLUMN_NATURE)
    private String nature;
    /**
     * order holds a String and orderInt an Integer in separate columns; nothing here converts one
     * into the other, so sorting by order compares text, where "10" comes before "9", while
     * orderInt sorts numerically.
     */
    @DatabaseField(columnName = COLUMN_ORDER)
    private String order;
    @DatabaseField(columnName = COLUMN_ORDER_INT)
    private Integer orderInt;
    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;
    /**
     * Stored in its own column; setLabel does not touch it, so it keeps its last value even after
     * label changes.
     */
    @DatabaseField(columnName = COLUMN_UPPER_LABEL)
    private String upperLabel;
    @DatabaseField(columnName = COLUMN_VOLUME)
    private String volume;

    public String getCode() {
        return code;
    }

    public void setCode(String pCode) {
        code = pCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public String getUpperLabel() {
        return upperLabel;
    }

    public void setUpperLabel(String pUpperLabel) {
        upperLabel = pUpperLabel;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long pFormId) {
        formId = pFormId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long pTypeId) {
        typeId = pTypeId;
    }

    public Long getManagementId() {
        return managementId;
    }

    public void setManagementId(Long pManagementId) {
        managementId = pManagementId;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String pOrder) {
        order = pOrder;
    }

    public String getAdditive() {
        return additive;
    }

    public void setAdditive(String pAdditive) {
        additive = pAdditive;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String pVolume) {
        volume = pVolume;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String pNature) {
        nature = pNature;
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans pEnclosure) {
        enclosure = pEnclosure;
    }

    public Integer getLifeDay() {
        return lifeDay;
    }

    public void setLifeDay(Integer pLifeDay) {
        lifeDay = pLifeDay;
    }

    public Integer getOrderInt() {
        return orderInt;
    }

    public void setOrderInt(Integer orderInt) {
        this.orderInt = orderInt;
    }

    /**
     * Prints every field, with the enclosure shown through its own toString; since no equals or
     * hashCode is declared here, this is the only Object method the class overrides.
     */
    @Override
    public String toString() {
        return "TubeBeans{" +
                "code='" + code + '\'' +
                ", label='" + label + '\'' +
                ", upperLabel='" + upperLabel + '\'' +
                ", formId=" + formId +
                ", typeId=" + typeId +
                ", managementId=" + managementId +
                ", order='" + order + '\'' +
                ", additive='" + additive + '\'' +
                ", volume='" + volume + '\'' +
                ", nature='" + nature + '\'' +
                ", enclosure=" + enclosure +
                ", lifeDay=" + lifeDay +
                ", orderInt=" + orderInt +
                '}';
    }
}
