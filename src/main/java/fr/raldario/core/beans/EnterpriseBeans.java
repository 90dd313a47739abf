/*
 * ORMLite-mapped enterprise record in the entreprise table, extending EntityBeans. It adds a
 * nature id, two address lines, town, postcode, fax, mail, web site, phone, finess and a label.
 * Every added field is a nullable object written to the column named by its constant. The getters
 * and setters only read and write those fields, and toString lists them.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entreprise.
 */
@DatabaseTable(tableName = EnterpriseBeans.TABLE_NAME)
@SuppressWarnings("serial")
public class EnterpriseBeans extends EntityBeans {

	/**
	 * The table name is spelled "entreprise", so raw SQL must use this constant rather than the
	 * class name.
	 */
	public static final String TABLE_NAME = "entreprise";
	public static final String COLUMN_NATURE = "natureId";
	public static final String COLUMN_ADR1 = "adr1";
	public static final String COLUMN_ADR2 = "adr2";
	public static final String COLUMN_TOWN = "town";
	public static final String COLUMN_POSTCODENUMBER = "postCodeNumber";
	public static final String COLUMN_FAX = "fax";
	public static final String COLUMN_MAIL = "mail";
	public static final String COLUMN_WEB = "web";
	public static final String COLUMN_TEL = "tel";
	public static final String COLUMN_FINESS = "finess";
	public static final String COLUMN_LABEL1 = "label1";

	public static final Long ENTITY_TYPE_ETAB_INTERN = Long.valueOf(-112l);

	/**
	 * Nature de l'entreprise
	 */
	@DatabaseField(columnName = COLUMN_NATURE)
	private Long natureId;

	/**
	 * Adresse ligne 1
	 */
	@DatabaseField(columnName = COLUMN_ADR1)
	private String adr1;

	/**
	 * Adresse ligne 2
	 */
	@DatabaseField(columnName = COLUMN_ADR2)
	private String adr2;

	/**
	 * Ville
	 */
	@DatabaseField(columnName = COLUMN_TOWN)
	private String town;

	/**
	 * code postal de la ville
	 */
	@DatabaseField(columnName = COLUMN_POSTCODENUMBER)
	private String postCodeNumber;

	/**
	 * numero téléphone fax
	 */
	@DatabaseField(columnName = COLUMN_FAX)
	private String fax;

	/**
	 * Adresse mail
	 */
	@DatabaseField(columnName = COLUMN_MAIL)
	private String mail;

	/**
	 * Site WEB
	 */
	@DatabaseField(columnName = COLUMN_WEB)
	private String web;

	/**
	 * numero téléphone
	 */
	@DatabaseField(columnName = COLUMN_TEL)
	private String tel;

	/**
	 * finess
	 */
	@DatabaseField(columnName = COLUMN_FINESS)
	private String finess;

	/**
	 * Libellé
	 */
	@DatabaseField(columnName = COLUMN_LABEL1)
	private String label1;

	/**
	 * natureId is a Long, so an unset nature reads as null and callers must check before unboxing.
	 */
	public Long getNatureId() {
		return natureId;
	}

	public void setNatureId(Long pNatureId) {
		this.natureId = pNatureId;
	}

	public String getAdr1() {
		return adr1;
	}

	public void setAdr1(final String adr1) {
		this.adr1 = adr1;
	}

	public String getAdr2() {
		return adr2;
	}

	public void setAdr2(final String adr2) {
		this.adr2 = adr2;
	}

	public String getTown() {
		return town;
	}

	public void setTown(final String town) {
		this.town = town;
	}

	/**
	 * The postcode is kept as text, so a code such as 01000 keeps its leading zero.
	 */
	public String getPostCodeNumber() {
		return postCodeNumber;
	}

	public void setPostCodeNumber(final String postCodeNumber) {
		this.postCodeNumber = postCodeNumber;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(final String fax) {
		this.fax = fax;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(final String mail) {
		this.mail = mail;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(final String web) {
		this.web = web;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(final String tel) {
		this.tel = tel;
	}

	public String getFiness() {
		return finess;
	}

	public void setFiness(String pFiness) {
		this.finess = pFiness;
	}

	public String getLabel1() {
		return label1;
	}

	public void setLabel1(String pLabel1) {
		this.label1 = pLabel1;
	}

	@Override
	public String toString() {
		// The string starts from this class's own fields and does not call super.toString, so
		// fields inherited from EntityBeans are left out.
		return "EnterpriseBeans{" + "natureId=" + natureId + ", adr1='" + adr1 + '\'' + ", adr2='" + adr2 + '\''
				+ ", town='" + town + '\'' + ", postCodeNumber='" + postCodeNumber + '\'' + ", fax='" + fax + '\''
				+ ", mail='" + mail + '\'' + ", web='" + web + '\'' + ", tel='" + tel + '\'' + ", finess='" + finess
				+ '\'' + ", label1='" + label1 + '\'' + '}';
	}
}
