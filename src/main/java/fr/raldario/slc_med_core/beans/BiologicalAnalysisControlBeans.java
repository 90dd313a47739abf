/*
 * ORMLite mapping of a row that links a biology analysis to a control. It holds two plain Long id
 * columns plus a required foreign key to the owning BiologyAnalysisBeans, which reads these rows
 * eagerly into its controlList.
 */
package fr.raldario.slc_med_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * The table name is written here as a literal and again in TABLE_NAME, so a rename must change
 * both.
 */
@DatabaseTable(tableName = "biologicalAnalysisControl")
public class BiologicalAnalysisControlBeans extends AbstractBeans {

    public static final String COLUMN_BIOLOGICAL_ANALYSIS_ID = "biologicalAnalysisId";
    public static final String COLUMN_CONTROL_ID = "controlId";
    public static final String TABLE_NAME = "biologicalAnalysisControl";

    @DatabaseField(columnName = COLUMN_CONTROL_ID)
    private Long controlId;
    /**
     * This is a plain number column, separate from the foreign key column ORMLite creates for
     * biologyAnalysis. Nothing in this class keeps the two equal.
     */
    @DatabaseField(columnName = COLUMN_BIOLOGICAL_ANALYSIS_ID)
    private Long biologicalAnalysisId;
    /**
     * It is left out of JSON, so serialising an analysis with its controlList does not loop back
     * into the analysis. canBeNull=false makes the column NOT NULL.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private BiologyAnalysisBeans biologyAnalysis;

    public Long getControlId() {
        return controlId;
    }

    public void setControlId(Long controlId) {
        this.controlId = controlId;
    }

    public Long getBiologicalAnalysisId() {
        return biologicalAnalysisId;
    }

    public void setBiologicalAnalysisId(Long biologicalAnalysisId) {
        this.biologicalAnalysisId = biologicalAnalysisId;
    }

    public BiologyAnalysisBeans getBiologyAnalysis() {
        return biologyAnalysis;
    }

    public void setBiologyAnalysis(BiologyAnalysisBeans biologyAnalysis) {
        this.biologyAnalysis = biologyAnalysis;
    }

    @Override
    public String toString() {
        // It leaves out biologyAnalysis, so printing the parent's controlList does not recurse.
        return "BiologicalAnalysisControlBeans{" +
                "controlId=" + controlId +
                ", biologicalAnalysisId=" + biologicalAnalysisId +
                '}';
    }
}
