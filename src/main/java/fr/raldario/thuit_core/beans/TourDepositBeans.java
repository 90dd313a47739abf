package fr.raldario.thuit_core.beans;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Calendar;
import java.util.Date;

/**
 * Point de récupération du courrier.
 */
@DatabaseTable(tableName = TourDepositBeans.TABLE_NAME)
public class TourDepositBeans extends AbstractBeans {

    /**
     * Nom de la table dans la base de données local.
     */
    public static final String TABLE_NAME = "tourDeposit";

    /**
     * Le nom de la colonne de la clé primaire du dépôt.
     */
    public static final String COLUMN_DEPOSIT_PK = "depositPK";

    /**
     * Le nom de la colonne de la clé primaire de la tournée user.
     */
    public static final String COLUMN_TOUR_PK = "tourPK";

    /**
     * Le nom de la colonne de l'ordre de collecte.
     */
    public static final String COLUMN_COLLECT_ORDER = "collectOrder";

    /**
     * Le nom de la colonne du temps de collecte prévu.
     */
    public static final String COLUMN_SCHEDULE_TIME = "scheduleTime";

    /**
     * Le nom de la colonne de la date de début.
     */
    public static final String COLUMN_BEGIN_DATE = "beginDate";

    /**
     * Le nom de la colonne de la date de fin.
     */
    public static final String COLUMN_END_DATE = "endDate";

    /**
     * Le nom de la colonne du commentaire.
     */
    public static final String COLUMN_COMMENT = "comment";

    /**
     * Le nom de la colonne du l'id du retard.
     */
    public static final String COLUMN_LATE_ID = "lateId";

    /**
     * Le nom de la colonne de la longitude.
     */
    public static final String COLUMN_LONGITUDE = "longitude";

    /**
     * Le nom de la colonne de la latitude.
     */
    public static final String COLUMN_LATITUDE = "latitude";

    /**
     * Le nom de la colonne du nombre de bacs restant.
     */
    public static final String COLUMN_UNKNOWN_BAG_NUMBER = "unknownBagNumber";

    /**
     * Identifiant du point de collecte.
     * Jamais null ni vide.
     */
    @JsonProperty("depositId")
    @DatabaseField(columnName = COLUMN_DEPOSIT_PK)
    private String depositPK;

    /**
     * Identifiant de la tournée user.
     * Jamais null ni vide.
     */
    @JsonProperty("tourId")
    @DatabaseField(columnName = COLUMN_TOUR_PK)
    private String tourPK;

    /**
     * Ordre dans la tournée.
     */
    @DatabaseField(columnName = COLUMN_COLLECT_ORDER)
    private Integer collectOrder;

    /**
     * Temps prévu avant de passer au suivant.
     * 0 si pas de temps.
     */
    @DatabaseField(columnName = COLUMN_SCHEDULE_TIME)
    private Integer scheduleTime;

    /**
     * Date de début du vidage.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @DatabaseField(columnName = COLUMN_BEGIN_DATE)
    private Date beginDate;

    /**
     * Date de fin du vidage.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_END_DATE)
    private Date endDate;

    /**
     * Le commentaire. Ce champ est facultatif.
     */
    @DatabaseField(columnName = COLUMN_COMMENT)
    private String comment;

    /**
     * Identifiant du retard.
     */
    @DatabaseField(columnName = COLUMN_LATE_ID)
    private Long lateId;

    /**
     * La longitude de la position de GPS du dépôt.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double longitude;

    /**
     * La latitude de la position de GPS du dépôt.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double latitude;

    /**
     * Cela indique le nombre de bacs qui ont était vidé mais non enregistré.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_UNKNOWN_BAG_NUMBER)
    private int unknownBagNumber;

    /**
     * La tournée associé.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private TourBeans tour;

    /**
     * No-argument constructor required by ORMLite and Jackson.
     */
    public TourDepositBeans() {
    }

    /**
     * Construit un {@link TourDepositBeans} à partir du bean passé en paramètre.
     *
     * @param pDeposit Le bean utiliser pour initialiser ce nouveau bean.
     */
    public TourDepositBeans(TourDepositBeans pDeposit) {
        // Copies every persisted field except the tour, which must be set before saving because it
        // is canBeNull = false. beginDate and endDate are the same Date instances as in the
        // source.
        super(pDeposit);
        this.depositPK = pDeposit.getDepositPK();
        this.tourPK = pDeposit.getTourPK();
        this.collectOrder = pDeposit.getCollectOrder();
        this.scheduleTime = pDeposit.getScheduleTime();
        this.beginDate = pDeposit.getBeginDate();
        this.endDate = pDeposit.getEndDate();
        this.comment = pDeposit.getComment();
        this.lateId = pDeposit.getLateId();
        // Coordinates and the bag count are primitives, so unset values copy as 0.
        this.longitude = pDeposit.getLongitude();
        this.latitude = pDeposit.getLatitude();
        this.unknownBagNumber = pDeposit.getUnknownBagNumber();
    }

    /**
     * Retourne l'identifiant médier du dépôt.
     *
     * @return Le code du dépôt (jamais null ni vide)
     */
    public String getDepositPK() {
        return depositPK;
    }

    public void setDepositPK(String pDepositPK) {
        this.depositPK = pDepositPK;
    }

    /**
     * Retourne l'identifiant médier de la tournée user.
     *
     * @return Le code de la tournée (jamais null ni vide)
     */
    public String getTourPK() {
        return tourPK;
    }

    public void setTourPK(String pTourPK) {
        this.tourPK = pTourPK;
    }

    /**
     * Retourne l'ordre de ce point dans la tournée user.
     *
     * @return L'ordre.
     */
    public Integer getCollectOrder() {
        return collectOrder;
    }

    public void setCollectOrder(Integer pCollectOrder) {
        this.collectOrder = pCollectOrder;
    }

    /**
     * Retrourne le temps de collecte prévu avant de passer au suivant.
     *
     * @return Le temps (0 si pas de temps spécifié).
     */
    public Integer getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Integer pScheduleTime) {
        this.scheduleTime = pScheduleTime;
    }

    /**
     * Retourne la date de début.
     *
     * @return La date de début.
     */
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date pBeginDate) {
        this.beginDate = pBeginDate;
    }

    /**
     * Retourne la date de fin.
     *
     * @return La date de fin.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date pEndDate) {
        this.endDate = pEndDate;
    }

    /**
     * Retourne le commentaire.
     *
     * @return Le commentaire ou <code>null</code> s'il n'y en a pas.
     */
    public String getComment() {
        return comment;
    }

    public void setComment(String pComment) {
        this.comment = pComment;
    }

    /**
     * Retourne l'id du retard.
     *
     * @return L'id du retard ou <code>null</code> si on ne sait pas s'il l'est.
     */
    public Long getLateId() {
        return lateId;
    }

    public void setLateId(Long pLateId) {
        this.lateId = pLateId;
    }

    public TourBeans getTour() {
        return tour;
    }

    public void setTour(TourBeans pTour) {
        this.tour = pTour;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getUnknownBagNumber() {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(int unknownBagNumber) {
        this.unknownBagNumber = unknownBagNumber;
    }

    /**
     * Returns null when either coordinate is exactly 0.0, the default of an unset double. A stored
     * point whose latitude or longitude is genuinely 0 also yields null.
     */
    public Location makeLocation() {
        if (longitude == 0.0 || latitude == 0.0) {
            return null;
        }

        // The provider name "gps" is only a label; the coordinates come from this bean, not from a
        // live fix.
        Location location = new Location("gps");
        location.setLongitude(longitude);
        location.setLatitude(latitude);

        return location;
    }

    /**
     * A null location is ignored and the previous coordinates are kept. The call therefore can
     * never reset the coordinates to "unknown".
     */
    public void changeLocation(Location location) {
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    }

    /**
     * Built with the copy constructor, so the clone has no tour and shares its Date instances.
     */
    @Override
    protected TourDepositBeans clone() {
        return new TourDepositBeans(this);
    }

    @Override
    public String toString() {
        // Omits longitude, latitude, unknownBagNumber and tour.
        return "TourDepositBeans{" +
                "serverId=" + this.serverPK +
                ", depositPK=" + this.depositPK +
                ", tourPK='" + tourPK + '\'' +
                ", collectOrder=" + collectOrder +
                ", scheduleTime=" + scheduleTime +
                ", beginDate=" + beginDate +
                ", endDate=" + endDate +
                ", comment='" + comment + '\'' +
                ", lateId=" + lateId +
                '}';
    }

    /**
     * tourPK and serverPK are filled only when missing. sync is always taken from
     * pTourDepositBeans, so that bean must not be null. pTourBeans is read only when tourPK is
     * null.
     */
    public void merge(TourBeans pTourBeans, TourDepositBeans pTourDepositBeans) {
        if (tourPK == null) {
            tourPK = pTourBeans.getServerPK();
        }

        if (serverPK == null) {
            serverPK = pTourDepositBeans.serverPK;
        }

        // Unconditional, unlike the two identifiers above.
        this.sync = pTourDepositBeans.sync;
    }

    /**
     * beginDate, scheduleTime and endDate must all be non-null. A null scheduleTime fails when it
     * is unboxed for Calendar.add, and a null endDate fails at the comparison. Example: a
     * beginDate of 08:00 with a scheduleTime of 15 gives a threshold of 08:15. An endDate of 08:20
     * sets lateId to 0, while an endDate of exactly 08:15 sets it to -1, because after() is
     * strict.
     */
    public void isLate() {
        Calendar cal = Calendar.getInstance();   // creates calendar
        cal.setTime(beginDate);
        // scheduleTime is counted in minutes here.
        cal.add(Calendar.MINUTE, scheduleTime);
        Date am_time = cal.getTime();

        if (endDate.after(am_time)) {
            lateId = Long.valueOf("0");
        } else {
            lateId = Long.valueOf("-1");
        }
    }
}
