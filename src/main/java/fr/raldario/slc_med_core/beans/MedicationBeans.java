package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Médicament proposé à la saisie (médicament ou anticoagulant, selon typeId)
 */
@DatabaseTable(tableName = MedicationBeans.TABLE_NAME)
public class MedicationBeans extends AbstractBeans {

    public static final String TABLE_NAME = "medication";

    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_ORDER_INT = "orderInt";
    public static final String COLUMN_DOSAGE = "dosage";

    @DatabaseField(columnName = COLUMN_TYPE_ID)
    private Long typeId;
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;
    @DatabaseField(columnName = COLUMN_ORDER_INT)
    private Integer orderInt;
    /**
     * Preset dosages, separated by '#'.
     */
    @DatabaseField(columnName = COLUMN_DOSAGE)
    private String dosage;

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long pTypeId) {
        typeId = pTypeId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public Integer getOrderInt() {
        return orderInt;
    }

    public void setOrderInt(Integer pOrderInt) {
        orderInt = pOrderInt;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String pDosage) {
        dosage = pDosage;
    }
}
