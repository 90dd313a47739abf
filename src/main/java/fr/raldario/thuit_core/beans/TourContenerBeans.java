package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Benne de récupération du courrier.
 */
@DatabaseTable(tableName = TourContenerBeans.TABLE_NAME)
public class TourContenerBeans extends AbstractBeans {

    /**
     * Nom de la table dans la base de données local.
     */
    public static final String TABLE_NAME = "tourContener";

    /**
     * Le nom de la colonne de la clé primaire de la tournée user.
     */
    public final static String COLUMN_TOUR_PK = "tourPK";

    /**
     * Le nom de la colonne de la clé primaire de la benne.
     */
    public final static String COLUMN_CONTENER_PK = "contenerPK";

    /**
     * Le nom de la colonne de l'id de la livraison.
     */
    public final static String COLUMN_TOUR_DELIVERY_ID = "deliveryId";

    /**
     * Le nom de la colonne de le id du type de livraison.
     */
    public final static String COLUMN_DELIVERY_TYPE_ID = "deliveryTypeId";

    /**
     * Le nom de la colonne de la date de livraison.
     */
    public final static String COLUMN_DEPOSIT_DELIVERY_DATE = "deliveryDate";

    /**
     * Le nom de la colonne de statut.
     */
    public final static String COLUMN_DELIVERY = "delivery";

    /**
     * Persisted in the "delivery" column. ORMLite stores enums by constant name by default, so
     * renaming or removing a constant leaves existing rows unreadable. Reordering the constants is
     * harmless.
     */
    public enum StatusOfDelivery {
        NOT_DELIVERY,
        DELIVERY,
        DELIVERY_UPDATE_ON_SERVER,
    }

    /**
     * Identifiant de la benne.
     * Jamais null ni vide.
     */
    @JsonProperty("contenerId")
    @DatabaseField(columnName = COLUMN_CONTENER_PK)
    private String contenerPK;

    /**
     * Identifiant de la tournée user.
     * Jamais null ni vide.
     */
    @JsonProperty("tourId")
    @DatabaseField(columnName = COLUMN_TOUR_PK)
    private String tourPK;

    /**
     * Date de la livraison.
     */
    @JsonSerialize(using = DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @DatabaseField(columnName = COLUMN_DEPOSIT_DELIVERY_DATE)
    private Date deliveryDate;

    /**
     * Identifiant de livraison.
     */
    @DatabaseField(columnName = COLUMN_TOUR_DELIVERY_ID)
    private String deliveryId;

    /**
     * Identifiant du type de livraison.
     */
    @DatabaseField(columnName = COLUMN_DELIVERY_TYPE_ID)
    private Long deliveryTypeId;

    /**
     * La tournée associé.
     */
    @JsonIgnore
    @DatabaseField(canBeNull = false, foreign = true)
    private TourBeans tour;

    /**
     * Statut de la livraison.
     */
    @JsonProperty("delivery")
    @DatabaseField(columnName = COLUMN_DELIVERY)
    private StatusOfDelivery delivery;

    /**
     * No-argument constructor used by ORMLite and Jackson to instantiate the bean before filling
     * its fields.
     */
    public TourContenerBeans() {
    }

    /**
     * Construit un {@link TourContenerBeans} à partir du bean passé en paramètre.
     *
     * @param pContener Le bean utiliser pour initialiser ce nouveau bean.
     */
    public TourContenerBeans(TourContenerBeans pContener) {
        // Copies every persisted field except the tour. The copy therefore has a null tour, which
        // is declared canBeNull = false, so it must be set before saving. The Date instance is
        // shared with the source, not duplicated.
        super(pContener);
        this.contenerPK = pContener.getContenerPK();
        this.tourPK = pContener.getTourPK();
        this.deliveryDate = pContener.getDeliveryDate();
        this.deliveryId = pContener.getDeliveryId();
        this.deliveryTypeId = pContener.getDeliveryTypeId();
        this.delivery = pContener.getDelivery();
    }

    /**
     * Only the benne identifier is set; every other field, including the tour, stays null.
     */
    public TourContenerBeans(String pContenerPK) {
        this.contenerPK = pContenerPK;
    }

    /**
     * Retourne l'identifiant de la benne.
     */
    public String getContenerPK() {
        return contenerPK;
    }

    public void setContenerPK(String pContenerPK) {
        this.contenerPK = pContenerPK;
    }

    /**
     * Retourne l'identifiant de la tournée user.
     */
    public String getTourPK() {
        return tourPK;
    }

    public void setTourPK(String pTourPK) {
        this.tourPK = pTourPK;
    }

    /**
     * Retourne la date de la livraison.
     */
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date pDeliveryDate) {
        this.deliveryDate = pDeliveryDate;
    }

    /**
     * Retourne l'identifiant métier de la livraison.
     */
    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String pDeliveryId) {
        this.deliveryId = pDeliveryId;
    }

    /**
     * Retourne la tournée associée.
     */
    public TourBeans getTour() {
        return tour;
    }

    public void setTour(TourBeans pTour) {
        this.tour = pTour;
    }

    public Long getDeliveryTypeId() {
        return deliveryTypeId;
    }

    public void setDeliveryTypeId(Long deliveryTypeId) {
        this.deliveryTypeId = deliveryTypeId;
    }

    public StatusOfDelivery getDelivery() {
        return delivery;
    }

    public void setDelivery(StatusOfDelivery delivery) {
        this.delivery = delivery;
    }

    /**
     * Goes through the copy constructor rather than Object.clone, so the result shares the same
     * gaps: no tour, and a shared deliveryDate.
     */
    @Override
    protected TourContenerBeans clone() {
        return new TourContenerBeans(this);
    }

    /* ************* */
    /* Les méthodes. */
    /* ************* */

    @Override
    public String toString() {
        // Omits deliveryTypeId, delivery and tour.
        return "TourContenerBeans{" +
                "contenerPK='" + contenerPK + '\'' +
                ", tourPK='" + tourPK + '\'' +
                ", deliveryDate=" + deliveryDate +
                ", deliveryId=" + deliveryId +
                '}';
    }

    /**
     * Fills only the identifiers that are still missing, then takes the delivery status from
     * pTourContenerBeans. pTourContenerBeans is always dereferenced, so it must not be null.
     * pTourBeans is used only when tourPK is null.
     */
    public void merge(TourBeans pTourBeans, TourContenerBeans pTourContenerBeans) {
        if (tourPK == null) {
            tourPK = pTourBeans.getServerPK();
        }

        if (serverPK == null) {
            serverPK = pTourContenerBeans.serverPK;
        }

        // Overwritten unconditionally, even when the other bean's status is null.
        delivery = pTourContenerBeans.delivery;
    }
}
