/*
 * Maps the sampler's account on the private-sale gateway to the ORMLite table "samplerPasserelle".
 * It holds the login, names, postal fields, two phone numbers, the vpPk key, the owning sampler's
 * server id and the chosen password. Each column is a String except samplerPasserelleId, which is
 * a Long. Each has a getter and a setter with no checks.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * Compte du préleveur sur la passerelle des ventes privées
 */
@DatabaseTable(tableName = SamplerPasserelleBeans.TABLE_NAME)
public class SamplerPasserelleBeans extends AbstractBeans {

    public static final String TABLE_NAME = "samplerPasserelle";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FIRST_NAME = "firstName";
    public static final String COLUMN_ADR1 = "adr1";
    public static final String COLUMN_ADR2 = "adr2";
    public static final String COLUMN_POST_CODE = "postCode";
    public static final String COLUMN_TOWN = "town";
    public static final String COLUMN_PHONE_PERSONAL = "phonePersonal";
    public static final String COLUMN_PHONE_PORTABLE = "phonePortable";
    /**
     * Column of vpPk, the value that DiscountBeans.discountPk holds for the offers of this
     * account.
     */
    public static final String COLUMN_VP_PK = "vpPk";
    public static final String COLUMN_SAMPLER_PASSERELLE_ID = "samplerPasserelleId";
    public static final String COLUMN_VP_PASSWORD = "vpPassword";

    /**
     * Identifiant (adresse mail) du compte
     */
    @DatabaseField(columnName = COLUMN_LOGIN)
    private String login;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_FIRST_NAME)
    private String firstName;

    @DatabaseField(columnName = COLUMN_ADR1)
    private String adr1;

    @DatabaseField(columnName = COLUMN_ADR2)
    private String adr2;

    /**
     * Kept as a String, so leading zeros survive; a code such as 01100 would lose its first digit
     * if stored as a number.
     */
    @DatabaseField(columnName = COLUMN_POST_CODE)
    private String postCode;

    @DatabaseField(columnName = COLUMN_TOWN)
    private String town;

    /**
     * Kept as a String, so a leading 0 or a + prefix stays exactly as typed.
     */
    @DatabaseField(columnName = COLUMN_PHONE_PERSONAL)
    private String phonePersonal;

    /**
     * Kept as a String like phonePersonal, so leading zeros and a + prefix are preserved.
     */
    @DatabaseField(columnName = COLUMN_PHONE_PORTABLE)
    private String phonePortable;

    /**
     * Clé du compte côté ventes privées
     */
    @DatabaseField(columnName = COLUMN_VP_PK)
    private String vpPk;

    /**
     * Server id of the sampler that owns the account
     */
    @DatabaseField(columnName = COLUMN_SAMPLER_PASSERELLE_ID)
    private Long samplerPasserelleId;

    /**
     * Mot de passe choisi pour le compte ventes privées
     */
    @DatabaseField(columnName = COLUMN_VP_PASSWORD)
    private String vpPassword;

    /**
     * Returns the login as stored; nothing in this class checks that it is a valid mail address.
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(final String pLogin) {
        login = pLogin;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        name = pName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String pFirstName) {
        firstName = pFirstName;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(final String pAdr1) {
        adr1 = pAdr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(final String pAdr2) {
        adr2 = pAdr2;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(final String pPostCode) {
        postCode = pPostCode;
    }

    public String getTown() {
        return town;
    }

    public void setTown(final String pTown) {
        town = pTown;
    }

    public String getPhonePersonal() {
        return phonePersonal;
    }

    public void setPhonePersonal(final String pPhonePersonal) {
        phonePersonal = pPhonePersonal;
    }

    public String getPhonePortable() {
        return phonePortable;
    }

    public void setPhonePortable(final String pPhonePortable) {
        phonePortable = pPhonePortable;
    }

    /**
     * Returns the account key that the getDiscountPk() values of this account's offers carry.
     */
    public String getVpPk() {
        return vpPk;
    }

    public void setVpPk(final String pVpPk) {
        vpPk = pVpPk;
    }

    /**
     * Returns the owning sampler's server id, which can be null because the field is a boxed Long.
     */
    public Long getSamplerPasserelleId() {
        return samplerPasserelleId;
    }

    public void setSamplerPasserelleId(final Long pSamplerPasserelleId) {
        samplerPasserelleId = pSamplerPasserelleId;
    }

    public String getVpPassword() {
        return vpPassword;
    }

    public void setVpPassword(final String pVpPassword) {
        vpPassword = pVpPassword;
    }
}
