/*
 * Maps a tour to the "tour" table through ORMLite and to JSON through Jackson: vehicle, dates, bag
 * counts, the driver, and three child collections of containers, deposits and bags that ORMLite
 * loads eagerly with the tour. The copy constructor, which clone also uses, builds a copy whose
 * children are clones re-pointed at the copy through their setTour. merge takes a received version
 * of the same tour, copies its serverPK if this tour has none, and hands each child to the merge
 * of the child at the same position, so both tours must list their children in matching order.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = TourBeans.TABLE_NAME)
public class TourBeans extends AbstractBeans implements Cloneable
{
    public static final String TABLE_NAME = "tour";

    public static final String COLUMN_VEHICLE_PK = "vehiclePK";

    public static final String COLUMN_BEGIN_DATE = "beginDate";

    public static final String COLUMN_BAD_NUMBER = "bagNumber";

    public static final String COLUMN_END_DATE = "endDate";

    public static final String COLUMN_FINISH_ID = "finishId";

    public static final String COLUMN_LAST_DEPOSIT_PK = "lastDepositPK";

    public static final String COLUMN_LATE_ID = "lateId";
    
    public static final String COLUMN_RACING_PK = "racingPK";

    public static final String COLUMN_UNKNOWN_BAG_NUMBER = "unknownBagNumber";

    /**
     * Column vehiclePK, JSON name vehicleId; lastDepositPK and racingPK below follow the same
     * pattern with lastDepositId and racingId.
     */
    @DatabaseField(columnName = COLUMN_VEHICLE_PK)
    @JsonProperty("vehicleId")
    private String       vehiclePK;

    @DatabaseField(columnName = COLUMN_BEGIN_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date         beginDate;

    @DatabaseField(columnName = COLUMN_END_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date         endDate;

    @DatabaseField(columnName = COLUMN_BAD_NUMBER)
    private Integer      bagNumber;

    @DatabaseField(columnName = COLUMN_FINISH_ID)
    private Long         finishId;

    @DatabaseField(columnName = COLUMN_LATE_ID)
    private Long         lateId;

    /**
     * Required foreign key; foreignAutoRefresh makes ORMLite load the driver's columns when the
     * tour is queried, so getDriver returns a filled object rather than one holding only its id.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private DriverBeans  driver;

    @DatabaseField(columnName = COLUMN_LAST_DEPOSIT_PK)
    @JsonProperty("lastDepositId")
    private String       lastDepositPK;
    
    @DatabaseField(columnName = COLUMN_RACING_PK)
    @JsonProperty("racingId")
    private String racingPK;
    
    /**
     * Kept only in the database: JsonIgnore keeps it out of JSON in both directions, while the
     * copy constructor still copies it.
     */
    @JsonIgnore
    @DatabaseField(columnName = COLUMN_UNKNOWN_BAG_NUMBER)
    private int unknownBagNumber;

    /**
     * ORMLite fills these eager collections with the tour's children when it loads the tour; the
     * copy constructor and merge later replace them with plain LinkedList or ArrayList copies.
     */
    @ForeignCollectionField(eager = true)
    private Collection<TourContenerBeans> contenerList;

    @ForeignCollectionField(eager = true)
    private Collection<TourDepositBeans>  depositList;

    @ForeignCollectionField(eager = true)
    private Collection<TourBagBeans>      bagList;

    public TourBeans()
    {
        super();
    }

    /**
     * Requires a non-null driver and three non-null child collections, since each is dereferenced
     * here; the driver is duplicated through its own clone, while the simple fields are copied by
     * reference or value.
     */
    public TourBeans(final TourBeans pTour)
    {
        super(pTour);
        this.beginDate = pTour.getBeginDate();
        this.endDate = pTour.getEndDate();
        this.vehiclePK = pTour.getVehiclePK();
        this.lastDepositPK = pTour.getLastDepositPK();
        this.bagNumber = pTour.getBagNumber();
        this.finishId = pTour.getFinishId();
        this.lateId = pTour.getLateId();
        this.driver = pTour.getDriver().clone();
        this.racingPK = pTour.getRacingPK();
        this.unknownBagNumber = pTour.getUnknownBagNumber();

        // Each child is cloned and then re-pointed with setTour, so saving the copy links its
        // children to it rather than to the source tour; a cloned bag carries no tour at all, so
        // this call is what fills its non-null tour column.
        final Collection<TourContenerBeans> containerListCopy = new LinkedList<TourContenerBeans>();
        TourContenerBeans containerCopy;
        for (final TourContenerBeans curContainer : pTour.getContenerList())
        {
            containerCopy = curContainer.clone();
            containerCopy.setTour(this);
            containerListCopy.add(containerCopy);
        }

        this.contenerList = containerListCopy;

        final Collection<TourDepositBeans> depositListCopy = new LinkedList<TourDepositBeans>();
        TourDepositBeans depositCopy;
        for (final TourDepositBeans curDeposit : pTour.getDepositList())
        {
            depositCopy = curDeposit.clone();
            depositCopy.setTour(this);
            depositListCopy.add(depositCopy);
        }

        this.depositList = depositListCopy;

        final Collection<TourBagBeans> bagListCopy = new LinkedList<TourBagBeans>();
        TourBagBeans bagCopy;
        for (final TourBagBeans curBag : pTour.getBagList())
        {
            bagCopy = curBag.clone();
            bagCopy.setTour(this);
            bagListCopy.add(bagCopy);
        }

        this.bagList = bagListCopy;
    }

    public Date getBeginDate()
    {
        return beginDate;
    }

    public void setBeginDate(final Date pBeginDate)
    {
        this.beginDate = pBeginDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(final Date pEndDate)
    {
        this.endDate = pEndDate;
    }

    public String getVehiclePK()
    {
        return vehiclePK;
    }

    public void setVehiclePK(final String pVehiclePK)
    {
        this.vehiclePK = pVehiclePK;
    }

    public String getLastDepositPK()
    {
        return lastDepositPK;
    }

    public void setLastDepositPK(final String pLastDepositPK)
    {
        this.lastDepositPK = pLastDepositPK;
    }

    public String getRacingPK()
    {
        return racingPK;
    }

    public void setRacingPK(final String pRacingPK)
    {
        this.racingPK = pRacingPK;
    }

    public Integer getBagNumber()
    {
        return bagNumber;
    }

    public void setBagNumber(final Integer pBagNumber)
    {
        this.bagNumber = pBagNumber;
    }

    public Long getFinishId()
    {
        return finishId;
    }

    public void setFinishId(final Long pFinishId)
    {
        this.finishId = pFinishId;
    }

    public Long getLateId()
    {
        return lateId;
    }

    public void setLateId(final Long pLateId)
    {
        this.lateId = pLateId;
    }

    public DriverBeans getDriver()
    {
        return driver;
    }

    public void setDriver(final DriverBeans pDriver)
    {
        this.driver = pDriver;
    }

    public Collection<TourContenerBeans> getContenerList()
    {
        return contenerList;
    }

    public void setContenerList(final Collection<TourContenerBeans> pContenerList)
    {
        this.contenerList = pContenerList;
    }

    public Collection<TourDepositBeans> getDepositList()
    {
        return depositList;
    }

    public void setDepositList(final Collection<TourDepositBeans> pDepositList)
    {
        this.depositList = pDepositList;
    }

    public Collection<TourBagBeans> getBagList()
    {
        return bagList;
    }

    public void setBagList(final Collection<TourBagBeans> pBagList)
    {
        this.bagList = pBagList;
    }

    public int getUnknownBagNumber()
    {
        return unknownBagNumber;
    }

    public void setUnknownBagNumber(final int pUnknownBagNumber)
    {
        this.unknownBagNumber = pUnknownBagNumber;
    }

    /**
     * Public override that delegates to the copy constructor, so it has the same need for a driver
     * and three non-null collections.
     */
    @Override
    public TourBeans clone()
    {
        return new TourBeans(this);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("TourBeans{");
        sb.append("serverId=").append(this.serverPK);
        sb.append(", vehiculePk=").append(this.vehiclePK);
        sb.append(", beginDate=").append(this.beginDate);
        sb.append(", endDate=").append(this.endDate);
        sb.append(", bagNumber=").append(this.bagNumber);
        sb.append(", finishId=").append(this.finishId);
        sb.append(", lateId=").append(this.lateId);
        sb.append(", driver=").append(this.driver);

        // Children are appended one after another with no separator; each bag's own toString omits
        // its tour, so this does not recurse.
        sb.append(", contenerList=");
        for (final TourContenerBeans curContener : this.contenerList)
        {
            sb.append(curContener.toString());
        }

        sb.append(", depositList=");
        for (final TourDepositBeans curDeposit : this.depositList)
        {
            sb.append(curDeposit.toString());
        }
        
        sb.append(", bagList=");
        for (final TourBagBeans curBag : this.bagList)
        {
            sb.append(curBag.toString());
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Merge la version de la tournée reçue et l'ancienne version de la tournée
     * 
     * @param pNewTour
     *            tournée reçue en version
     */
    public void merge(final TourBeans pNewTour)
    {
        // Merges only when both ids compare equal with ==; otherwise the call leaves this tour
        // untouched.
        if (this.id == pNewTour.id)
        {
            // A server key already held locally wins over the received one.
            if (this.serverPK == null)
            {
                this.serverPK = pNewTour.serverPK;
            }

            // ////////////////////Point de collecte////////////////

            final List<TourDepositBeans> oldTourDepositList = new ArrayList<TourDepositBeans>(this.depositList);
            // Children are paired by position in each collection's iteration order, not by any
            // key, so both sides must list them in the same order.
            final List<TourDepositBeans> newTourDepositList = new ArrayList<TourDepositBeans>(pNewTour.getDepositList());

            // The loop stops at the shorter list: with 3 old and 2 new deposits, deposits 0 and 1
            // are merged and deposit 2 is left as is; with 2 old and 3 new, the third received
            // deposit is dropped rather than added.
            for (int curDepositNum = 0; (curDepositNum < newTourDepositList.size())
                    && (curDepositNum < oldTourDepositList.size()); ++curDepositNum)
            {
                // The received tour, not this one, is passed down, so children read its values;
                // for example a bag with a null tourPK takes pNewTour's serverPK.
                oldTourDepositList.get(curDepositNum).merge(pNewTour, newTourDepositList.get(curDepositNum));
            }

            // Same elements, now held in an ArrayList in place of the collection ORMLite loaded.
            this.depositList = oldTourDepositList;

            // ////////////////////Conteneur////////////////

            final List<TourContenerBeans> oldContenerList = new ArrayList<TourContenerBeans>(this.contenerList);
            final List<TourContenerBeans> newContenerList = new ArrayList<TourContenerBeans>(pNewTour.getContenerList());

            for (int curContenerNum = 0; (curContenerNum < newContenerList.size())
                    && (curContenerNum < oldContenerList.size()); ++curContenerNum)
            {
                oldContenerList.get(curContenerNum).merge(pNewTour, newContenerList.get(curContenerNum));
            }

            this.contenerList = oldContenerList;

            // ////////////////////Ordered Bag////////////////

            final List<TourBagBeans> oldOrderedBagList = new ArrayList<TourBagBeans>(this.bagList);
            // Same positional pairing as for deposits and containers; each merged bag fills only a
            // missing tourPK and serverPK.
            final List<TourBagBeans> newOrderedBagList = new ArrayList<TourBagBeans>(pNewTour.getBagList());

            for (int curOrderedBagNum = 0; (curOrderedBagNum < newOrderedBagList.size())
                    && (curOrderedBagNum < oldOrderedBagList.size()); ++curOrderedBagNum)
            {
                oldOrderedBagList.get(curOrderedBagNum).merge(pNewTour, newOrderedBagList.get(curOrderedBagNum));
            }

            this.bagList = oldOrderedBagList;
        }
    }
}
