/*
 * Maps one bag of a tour to the "tourBag" table through ORMLite and to JSON through Jackson,
 * holding its container and tour keys, deposit order, code and delivery details. Each bag row
 * points to its owning TourBeans through the foreign tour field, which TourBeans sets when it
 * copies a tour. The copy constructor and clone duplicate the bag's own fields, and merge fills in
 * still-missing server keys from a received version of the same tour.
 */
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

@DatabaseTable(tableName = TourBagBeans.TABLE_NAME)
public class TourBagBeans extends AbstractBeans
{
    public static final String TABLE_NAME = "tourBag";

    public static final String COLUMN_CONTENER_PK = "contenerPK";

    public static final String COLUMN_DEPOSIT_COLLECTOR_ORDER = "depositCollectOrder";

    public static final String COLUMN_CODE = "code";

    public static final String COLUMN_TOUR_PK = "tourPK";

    public static final String COLUMN_TOUR_DEPOSIT_ID = "tourDepositId";

    public static final String COLUMN_DELIVERY_DATE = "deliveryDate";

    public static final String COLUMN_DELIVERY_ID = "deliveryId";

    /**
     * Stored under the column contenerPK but read and written in JSON as contenerId; tourPK below
     * follows the same pattern with tourId.
     */
    @DatabaseField(columnName = COLUMN_CONTENER_PK)
    @JsonProperty("contenerId")
    private String      contenerPK;
    
    @DatabaseField(columnName = COLUMN_TOUR_PK)
    @JsonProperty("tourId")
    private String      tourPK;

    @DatabaseField(columnName = COLUMN_DEPOSIT_COLLECTOR_ORDER)
    private Integer     depositCollectOrder;

    /**
     * Foreign key to the owning tour; the column cannot be null, so it must be set before the bag
     * is saved. It is left out of JSON because TourBeans serializes its bagList, and including it
     * would loop from bag back to tour.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private TourBeans   tour;
    
    @DatabaseField(columnName = COLUMN_TOUR_DEPOSIT_ID)
    private String tourDepositId;

    @DatabaseField(columnName = COLUMN_CODE)
    private String code;
    
    /**
     * JSON goes through DateTimeSerializer and DateTimeDeserializer, so the date uses the format
     * those providers define rather than Jackson's default.
     */
    @DatabaseField(columnName = COLUMN_DELIVERY_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date deliveryDate;
    
    @DatabaseField(columnName = COLUMN_DELIVERY_ID)
    private Long deliveryId;

    public TourBagBeans()
    {
    }

    /**
     * Copies every own field except tour, which stays null, so the caller must attach the copy to
     * a tour, as the TourBeans copy constructor does with setTour; fields of the base class are
     * handled by super(pBag).
     */
    public TourBagBeans(final TourBagBeans pBag)
    {
        super(pBag);
        this.contenerPK = pBag.getContenerPK();
        this.tourPK = pBag.getTourPK();
        this.depositCollectOrder = pBag.getDepositCollectOrder();
        this.tourDepositId = pBag.getTourDepositId();
        this.code = pBag.getCode();
        this.deliveryDate = pBag.getDeliveryDate();
        this.deliveryId = pBag.getDeliveryId();
    }

    public String getContenerPK()
    {
        return contenerPK;
    }

    public void setContenerPK(final String pContenerPK)
    {
        this.contenerPK = pContenerPK;
    }

    public String getTourPK()
    {
        return tourPK;
    }

    public void setTourPK(final String pTourPK)
    {
        this.tourPK = pTourPK;
    }

    public Integer getDepositCollectOrder()
    {
        return depositCollectOrder;
    }

    public void setDepositCollectOrder(final Integer pDepositCollectOrder)
    {
        this.depositCollectOrder = pDepositCollectOrder;
    }

    public String getTourDepositId()
    {
        return tourDepositId;
    }

    public void setTourDepositId(final String pTourDepositId)
    {
        this.tourDepositId = pTourDepositId;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(final String pCode)
    {
        this.code = pCode;
    }
    
    public Date getDeliveryDate()
    {
        return deliveryDate;
    }
    
    public void setDeliveryDate(final Date pDeliveryDate)
    {
        this.deliveryDate = pDeliveryDate;
    }
    
    public Long getDeliveryId()
    {
        return deliveryId;
    }
    
    public void setDeliveryId(final Long pDeliveryId)
    {
        this.deliveryId = pDeliveryId;
    }

    public TourBeans getTour()
    {
        return tour;
    }

    public void setTour(final TourBeans pTour)
    {
        this.tour = pTour;
    }

    /**
     * Protected, but TourBeans can still call it because it is in the same package; it goes
     * through the copy constructor, so the result has no tour set.
     */
    @Override
    protected TourBagBeans clone()
    {
        return new TourBagBeans(this);
    }

    /**
     * Leaves out tour, so printing a TourBeans, which prints each of its bags, does not recurse
     * back into the tour.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("TourBagBeans{");
        sb.append("contenerPK=").append(this.contenerPK);
        sb.append(", tourPK=").append(this.tourPK);
        sb.append(", depositCollectOrder=").append(this.depositCollectOrder);
        sb.append(", tourDepositId=").append(this.tourDepositId);
        sb.append(", code='").append(this.code).append('\'');
        sb.append(", deliveryDate=").append(this.deliveryDate);
        sb.append(", deliveryId=").append(this.deliveryId);
        sb.append('}');

        return sb.toString();
    }
    
    /**
     * Complète l'ID de la tournée et l'ID serveur du sac à partir de la version reçue
     * 
     * @param pTourBeans
     *            tournée reçue en version
     * @param pTourBagBeans
     *            sac reçu en version
     */
    public void merge(final TourBeans pTourBeans, final TourBagBeans pTourBagBeans)
    {
        // Only fills a missing value: a bag whose tourPK is null takes the received tour's server
        // key, for example null with a received serverPK of T1 becomes T1, while a bag that
        // already has a tourPK keeps it.
        if (this.tourPK == null)
        {
            this.tourPK = pTourBeans.getServerPK();
        }

        // pTourBagBeans is read only here, so it may be null as long as this bag already has a
        // serverPK; otherwise this field access throws a NullPointerException.
        if (this.serverPK == null)
        {
            // On copie le serverId du sac recu en version dans le
            // sac de destination
            this.serverPK = pTourBagBeans.serverPK;
        }
    }
}
