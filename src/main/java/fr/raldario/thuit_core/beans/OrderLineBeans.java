package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Orderline model object
 *
 */
@DatabaseTable(tableName = OrderLineBeans.TABLE_NAME)
public class OrderLineBeans extends AbstractBeans {

	/**
	 * Table name of database
	 */
	public static final String TABLE_NAME = "orderLine";
	
	/**
	 * Column name of database for articlePK
	 */
	static final String COLUMN_ARTICLE_PK = "articlePK";

	/**
	 * Column name of database for quantity
	 */
	static final String COLUMN_QUANTITY = "quantity";

	/**
	 * @see OrderHeaderBeans
	 */
	@JsonIgnore
	@DatabaseField(canBeNull = false, foreign = true)
	private OrderHeaderBeans orderHeader;

	/**
	 * articlePK/Reference of an article
	 */
	@JsonProperty("articleId")
	@DatabaseField(columnName = OrderLineBeans.COLUMN_ARTICLE_PK)
	private String articlePK;
	/**
	 * Quantity of an article
	 */
	@DatabaseField(columnName = OrderLineBeans.COLUMN_QUANTITY)
	private Integer quantity;

	/**
	 * Default constructor
	 */
	public OrderLineBeans() {
		super();
	}

	/**
	 * Copies the article reference and quantity of another line
	 * 
	 * @param pBeans
	 */
	public OrderLineBeans(OrderLineBeans pBeans) {
		// Copies only the article reference and quantity. The order header is left null and must
		// be set before the line is stored, because that column is not nullable. Nothing inherited
		// from AbstractBeans is copied. A null pBeans throws NullPointerException.
		this.articlePK = pBeans.getArticlePK();
		this.quantity = pBeans.getQuantity();
	}

	public OrderHeaderBeans getOrderHeader() {
		return orderHeader;
	}

	public void setOrderHeader(OrderHeaderBeans pOrderHeader) {
		orderHeader = pOrderHeader;
	}

	public String getArticlePK() {
		return articlePK;
	}

	public void setArticlePK(String pArticlePK) {
		articlePK = pArticlePK;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer pQuantity) {
		quantity = pQuantity;
	}

	/**
	 * Returns the fields of the OrderLineBeans object in a string.
	 */
	@Override
	public String toString() {
		// The header is left out, so printing a line never touches its OrderHeaderBeans.
		return "OrderLineBeans" + "{" + ", articlePK=" + articlePK + ", quantity=" + quantity + "}";
	}
}
