/*
 * Represents an order header stored in the "orderHeader" table, whose reference keys are kept as
 * strings under *PK names in the database but exchanged in JSON under *Id names. Its order lines
 * are a foreign collection loaded eagerly with the header. The copy constructor duplicates the
 * scalar fields and builds a new line list from OrderLineBeans copies, re-pointing each copy at
 * the new header so the copy never shares line objects with its source.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

@DatabaseTable(tableName = OrderHeaderBeans.TABLE_NAME)
public class OrderHeaderBeans extends AbstractBeans {

	public static final String TABLE_NAME = "orderHeader";

    public static final String COLUMN_SAMPLER_PK = "samplerPK";
    public static final String COLUMN_ORDER_DATE = "orderDate";
    public static final String COLUMN_STATUS_PK = "statusPK";
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_PK = "establishmentSamplePK";
    public static final String COLUMN_LABORATORY_CARE_PK = "laboratoryCarePK";
    public static final String COLUMN_COLLECTOR_PK = "collectorPK";
    public static final String COLUMN_COMMENT = "comment";

	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_SAMPLER_PK)
    @JsonProperty(value = "samplerId")
    private String samplerPK;
	/**
	 * orderDate keeps its own name in JSON and goes through the core DateTimeSerializer and
	 * DateTimeDeserializer.
	 */
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_ORDER_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date orderDate;
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_STATUS_PK)
    @JsonProperty(value = "statusId")
    private String statusPK;
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_ESTABLISHMENT_SAMPLE_PK)
    @JsonProperty(value = "establishmentSampleId")
    private String establishmentSamplePK;
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_LABORATORY_CARE_PK)
    @JsonProperty(value = "laboratoryCareId")
    private String laboratoryCarePK;
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_COLLECTOR_PK)
    @JsonProperty(value = "collectorId")
    private String collectorPK;
	@DatabaseField(columnName = OrderHeaderBeans.COLUMN_COMMENT)
    private String comment;

	/**
	 * eager = true loads all order lines that reference this header as soon as the header is read.
	 */
	@ForeignCollectionField( eager = true)
    private Collection<OrderLineBeans> orderLineList;

	/**
	 * No-argument constructor used when ORMLite builds a header from a row.
	 */
	public OrderHeaderBeans(){
		super();
	}

    /**
     * pBeans must not be null; the no-argument super constructor is called, so nothing held by
     * AbstractBeans is taken from pBeans.
     */
    public OrderHeaderBeans( final OrderHeaderBeans pBeans ){
        super();

        samplerPK = pBeans.getSamplerPK();
        // The Date object is shared with the source, so changing it in place through setTime
        // changes both headers.
        orderDate = pBeans.getOrderDate();
        statusPK = pBeans.getStatusPK();
        establishmentSamplePK = pBeans.getEstablishmentSamplePK();
        laboratoryCarePK = pBeans.getLaboratoryCarePK();
        collectorPK = pBeans.getCollectorPK();
        comment = pBeans.getComment();

        // A fresh list is built even when the source has none: getOrderLineList turns a null
        // source list into an empty one, so the loop simply runs zero times.
        orderLineList = new LinkedList<>();
        for( OrderLineBeans orderLine : pBeans.getOrderLineList() ){
            OrderLineBeans orderLineClone = new OrderLineBeans( orderLine );
            // Re-points each copied line at this new header; with two source lines, the copy holds
            // two new line objects that both refer to the copy.
            orderLineClone.setOrderHeader( this );
            orderLineList.add( orderLineClone );
        }


    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setSamplerPK( final String pSamplerPK ) {
        samplerPK = pSamplerPK;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate( final Date pOrderDate ) {
        orderDate = pOrderDate;
    }

    public String getStatusPK() {
        return statusPK;
    }

    public void setStatusPK( final String pStatusPK ) {
        statusPK = pStatusPK;
    }

    public String getEstablishmentSamplePK() {
        return establishmentSamplePK;
    }

    public void setEstablishmentSamplePK( final String pEstablishmentSamplePK ) {
        establishmentSamplePK = pEstablishmentSamplePK;
    }

    public String getLaboratoryCarePK() {
        return laboratoryCarePK;
    }

    public void setLaboratoryCarePK( final String pLaboratoryCarePK ) {
        laboratoryCarePK = pLaboratoryCarePK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK( final String pCollectorPK ) {
        collectorPK = pCollectorPK;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( final String pComment ) {
        comment = pComment;
    }

    /**
     * Returns the collection itself; a null field is replaced by a detached LinkedList whose
     * additions are not stored in the database.
     */
    public Collection<OrderLineBeans> getOrderLineList() {

        if( orderLineList == null ) {
            orderLineList = new LinkedList<>();
        }

        return orderLineList;
    }

    /**
     * Stores the collection as given, without copying; a null is turned into an empty list on the
     * next get.
     */
    public void setOrderLineList(Collection <OrderLineBeans> pOrderLineList) {
        orderLineList = pOrderLineList;
    }

    /**
     * The line list prints through each OrderLineBeans toString.
     */
    @Override
    public String toString() {
        return "OrderHeaderBeans{" +
                "samplerPK='" + samplerPK + '\'' +
                ", orderDate=" + orderDate +
                ", statusPK='" + statusPK + '\'' +
                ", establishmentSamplePK='" + establishmentSamplePK + '\'' +
                ", laboratoryCarePK='" + laboratoryCarePK + '\'' +
                ", collectorPK='" + collectorPK + '\'' +
                ", comment='" + comment + '\'' +
                ", orderLineList=" + orderLineList +
                '}';
    }
}
