/*
 * ORMLite mapping of a row that joins a biology analysis to a tube and carries a coordination id.
 * The owning BiologyAnalysisBeans loads these rows eagerly into its tubeList.
 */
package fr.raldario.slc_med_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

@DatabaseTable(tableName = BiologicalAnalysisTubeBeans.TABLE_NAME)
public class BiologicalAnalysisTubeBeans extends AbstractBeans {

    public static final String COLUMN_COORDINATION_ID = "coordinationId";
    public static final String COLUMN_TUBE = "tube";
    public static final String TABLE_NAME = "biologicalAnalysisTube";

    @DatabaseField(columnName = COLUMN_COORDINATION_ID)
    private Long coordinationId;

    /**
     * foreignAutoRefresh makes ORMLite load the whole TubeBeans on each query, not just its id, so
     * tube is fully filled when read through tubeList.
     */
    @DatabaseField(columnName = COLUMN_TUBE, foreign = true, foreignAutoRefresh = true)
    private TubeBeans tube;

    /**
     * It is not serialised, so the JSON of the parent's tubeList does not cycle. It is stored as a
     * NOT NULL foreign key column.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private BiologyAnalysisBeans biologyAnalysis;

    public Long getCoordinationId() {
        return coordinationId;
    }

    public void setCoordinationId(Long pCoordinationId) {
        this.coordinationId = pCoordinationId;
    }

    public TubeBeans getTube() {
        return tube;
    }

    public void setTube(TubeBeans pTube) {
        this.tube = pTube;
    }

    public BiologyAnalysisBeans getBiologyAnalysis() {
        return biologyAnalysis;
    }

    public void setBiologyAnalysis(BiologyAnalysisBeans pBiologyAnalysis) {
        this.biologyAnalysis = pBiologyAnalysis;
    }

    @Override
    public String toString() {
        // It prints coordinationId under the label coordinationPK and skips biologyAnalysis, so it
        // does not recurse into the parent.
        return "BiologicalAnalysisTubeBeans{" +
                "coordinationPK='" + coordinationId + '\'' +
                ", tube=" + tube +
                '}';
    }
}
