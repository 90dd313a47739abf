package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.EnterpriseBeans;

/**
 * Data model
 *
 */
@DatabaseTable(tableName = RacingDepositBeans.TABLE_NAME)
public class RacingDepositBeans extends AbstractBeans {

	/**
	 * Nom de la table de base de données.
	 */
	public static final String TABLE_NAME = "racingDeposit";

	/**
	 * Nom de la colonne de l'identifiant du type en base de données
	 */
	public static final String COLUMN_TYPE_ID = "typeId";

	/**
	 * Nom de la colonne du numéro d'ordre du prélèvement en base de données.
	 */
	public static final String COLUMN_ORDER = "order";
	/**
	 * Nom de la colonne de l'identifiant de la navette en base de données.
	 */
	public static final String COLUMN_RACING_ID = "racingId";
	/**
	 * Nom de la colonne de l'heure de prélèvement de l'échantillon en base de
	 * données.
	 */
	public static final String COLUMN_SCHEDULE_TIME = "scheduleTime";
	/**
	 * Type identifier
	 */
	@DatabaseField(columnName = RacingDepositBeans.COLUMN_TYPE_ID)
	private Long typeId;

	/**
	 * @see EnterpriseBeans
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private EnterpriseBeans deposit;

	/**
	 * Identifier of the racing
	 */
	@DatabaseField(columnName = RacingDepositBeans.COLUMN_RACING_ID)
	private Long racingId;

	/**
	 * Order number of sampling
	 */
	@DatabaseField(columnName = RacingDepositBeans.COLUMN_ORDER)
	private Integer order;

	/**
	 * The hour of taking the sample
	 */
	@DatabaseField(columnName = RacingDepositBeans.COLUMN_SCHEDULE_TIME)
	private Integer scheduleTime;


	/**
	 * @see RacingBeans
	 */
	@JsonIgnore
	@DatabaseField(canBeNull = false, foreign = true)
	private RacingBeans racing;

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long pTypeId) {
		typeId = pTypeId;
	}

	/**
	 * With foreignAutoRefresh, loading a deposit also runs a query for its EnterpriseBeans.
	 */
	public EnterpriseBeans getDeposit() {
		return deposit;
	}

	public void setDeposit(EnterpriseBeans pDeposit) {
		deposit = pDeposit;
	}

	public Long getRacingId() {
		return racingId;
	}

	public void setRacingId(Long pRacingId) {
		racingId = pRacingId;
	}

	/**
	 * The column is named "order", an SQL reserved word. ORMLite escapes it in the SQL it builds,
	 * but hand-written queries must quote it.
	 */
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer pOrder) {
		order = pOrder;
	}

	public Integer getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(Integer pScheduleTime) {
		scheduleTime = pScheduleTime;
	}

	/**
	 * The racing is required when the row is stored, yet it is never part of JSON, so a
	 * deserialized deposit arrives without it and must have it set. racingId is a separate plain
	 * column that this class never keeps in step with racing.
	 */
	public RacingBeans getRacing() {
		return racing;
	}

	public void setRacing(RacingBeans pRacing) {
		racing = pRacing;
	}

	/**
	 * Returns the fields of the RacingDepositBeans object in a string.
	 */
	@Override
	public String toString() {
		// Leaves out racing so that printing a RacingBeans does not recurse.
		return "RacingDepositRestBeans{" + "typeId=" + typeId + ", deposit=" + deposit + ", racingId=" + racingId + ", order=" + order + ", scheduleTime=" + scheduleTime + '}';
	}

}
