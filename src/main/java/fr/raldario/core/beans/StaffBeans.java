/*
 * Maps a staff member's personal and professional record to the staff table. It covers name,
 * addresses, phones, mails, birth data, marital status, health-profession references and four free
 * qualification lines. Each field carries its column name through a shared constant, and the two
 * Date fields pass through custom JSON converters. Copies are made by the copy constructor, which
 * clone() calls. That constructor hands the source to EntityBeans and then copies every field
 * declared here, so the copy is shallow. UserBeans extends this class and reuses the protected
 * fields.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Cloneable is declared, but clone() builds the copy with the copy constructor and never calls
 * Object.clone.
 */
@DatabaseTable(tableName = StaffBeans.TABLE_NAME)
public class StaffBeans extends EntityBeans implements Cloneable {

    /**
     * Nom de la table en base de donnees.
     */
    public static final String TABLE_NAME         = "staff";

    /**
     * Nom des colonnes.
     */
    public static final String COLUMN_FIRSTNAME   = "firstName";
    public static final String COLUMN_ADR1        = "adr1";
    public static final String COLUMN_ADR2        = "adr2";
    public static final String COLUMN_PHONE       = "phone";
    public static final String COLUMN_PHONEPORTABLE = "phonePortable";
    public static final String COLUMN_MAIL        = "mail";
    public static final String COLUMN_FONCTIONID  = "fonctionId";
    /**
     * Column for the sex letter; the value is stored as a plain string, with no check on what it
     * holds.
     */
    public static final String COLUMN_SEX         = "sex";
    /**
     * Column for the birthday Date; its storage type is left to ORMLite's default, unlike
     * UserBeans.beginDate.
     */
    public static final String COLUMN_BIRTHDAY    = "birthday";
    public static final String COLUMN_PREFIXID    = "prefixId";
    public static final String COLUMN_MARITALSTATUSID = "maritalStatusId";
    public static final String COLUMN_NATIONALITY = "nationality";
    public static final String COLUMN_ROOTAPPLICATIONID = "rootApplicationId";
    public static final String COLUMN_EXTERNALID  = "externalId";
    /**
     * Declared among the other constants, but its field is the last one in the class.
     */
    public static final String COLUMN_ADELI       = "adeli";
    public static final String COLUMN_RPPS        = "rpps";
    public static final String COLUMN_POSTCODE    = "postCode";
    public static final String COLUMN_POSTCODEBIRTHPLACE = "postCodeBirthPlace";
    public static final String COLUMN_PHONEPERSONAL = "phonePersonal";
    public static final String COLUMN_MAILPERSONAL = "mailPersonal";
    public static final String COLUMN_MARITALSTATUSBEGINDATE = "maritalStatusBeginDate";
    public static final String COLUMN_FAX = "fax";
    public static final String COLUMN_BIRTHTOWN = "birthTown";
    public static final String COLUMN_NATIONALNUMBER = "nationalNumber";
    public static final String COLUMN_QUALIFICATIONLINE1 = "qualificationLine1";
    public static final String COLUMN_QUALIFICATIONLINE2 = "qualificationLine2";
    public static final String COLUMN_QUALIFICATIONLINE3 = "qualificationLine3";
    /**
     * The four qualification columns are separate free-text fields with no set meaning in this
     * class.
     */
    public static final String COLUMN_QUALIFICATIONLINE4 = "qualificationLine4";    
    public static final String COLUMN_TOWN        = "town";


    /**
     * Held as a String, so leading zeros and any letters are kept exactly as entered.
     */
    @DatabaseField(columnName = COLUMN_RPPS)
    protected String rpps;

    /**
     * Fields are protected rather than private, so subclasses such as UserBeans can read them
     * without getters.
     */
    @DatabaseField(columnName = COLUMN_FIRSTNAME)
    protected String firstName;

    @DatabaseField(columnName = COLUMN_ADR1)
    protected String adr1;

    @DatabaseField(columnName = COLUMN_ADR2)
    protected String adr2;

    /**
     * Main phone number; the mobile, personal and fax numbers each have their own field and
     * column.
     */
    @DatabaseField(columnName = COLUMN_PHONE)
    protected String phone;

    @DatabaseField(columnName = COLUMN_PHONEPORTABLE)
    protected String phonePortable;

    @DatabaseField(columnName = COLUMN_MAIL)
    protected String mail;

    /**
     * A Long rather than a long, so that a missing function can stay null instead of becoming
     * zero.
     */
    @DatabaseField(columnName = COLUMN_FONCTIONID)
    /**
     * Identifiant d'une fonction.
     */
    protected Long fonctionId;

    /**
     * Only a free String; nothing in this class limits it to the letters given in the comment
     * below.
     */
    @DatabaseField(columnName = COLUMN_SEX)
    /**
     * Sex caracterise par une lette : F = Femme, M = Homme
     */
    protected String sex;

    /**
     * Jackson converts this through DateTimeSerializer and DateTimeDeserializer rather than its
     * default date format, while ORMLite persists it with its default Date handling.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_BIRTHDAY)
    protected Date birthday;


    /**
     * Nullable Long, like maritalStatusId, so an unset prefix is null rather than zero.
     */
    @DatabaseField(columnName = COLUMN_PREFIXID)
    /**
     * Identifiant d'un MnemonicCode pour le prefixe.
     */
    protected Long prefixId;

    @DatabaseField(columnName = COLUMN_MARITALSTATUSID)
    /**
     * Identifiant d'un MnemonicCode pour la situation familiale.
     */
    protected Long maritalStatusId;

    /**
     * Free text, unlike the prefix and the marital status, which are stored as identifiers.
     */
    @DatabaseField(columnName = COLUMN_NATIONALITY)
    /**
     * Nom de la nationalite d'une personne.
     */
    protected String nationality;

    /**
     * Kept as a String, so any application identifier format fits; nothing here sets it on its
     * own.
     */
    @DatabaseField(columnName = COLUMN_ROOTAPPLICATIONID)
    /**
     * Identifiant de l'application qui est a l'origine de la creation.
     */
    protected String rootApplicationId;

    /**
     * Free-form identifier with no check on format or uniqueness in this class.
     */
    @DatabaseField(columnName = COLUMN_EXTERNALID)
    protected String externalId;

    /**
     * A String rather than a number, so postal codes with leading zeros keep them.
     */
    @DatabaseField(columnName = COLUMN_POSTCODE)
    /**
     * Code postal de la residence de cette personne.
     */
    protected String postCode;

    @DatabaseField(columnName = COLUMN_POSTCODEBIRTHPLACE)
    /**
     * Code postal du lieu de naissance de cette personne.
     */
    protected String postCodeBirthPlace;

    @DatabaseField(columnName = COLUMN_PHONEPERSONAL)
    /**
     * Numero de telephone personnel.
     */
    protected String phonePersonal;

    @DatabaseField(columnName = COLUMN_MAILPERSONAL)
    /**
     * Adresse courriel personnel.
     */
    protected String mailPersonal;

    /**
     * Uses the same JSON converters as birthday, so both dates share one wire format.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_MARITALSTATUSBEGINDATE)
    /**
     * Date du debut de la situation familiale.
     */
    protected Date maritalStatusBeginDate;

    @DatabaseField(columnName = COLUMN_FAX)
    /**
     * Numero de fax.
     */
    protected String fax;

    @DatabaseField(columnName = COLUMN_BIRTHTOWN)
    /**
     * Ville de naissance.
     */
    protected String birthTown;

    /**
     * Numero de securite sociale
     */
    @DatabaseField(columnName = COLUMN_NATIONALNUMBER)
    protected String nationalNumber;

    /**
     * Champs suplementaire 1
     */
    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE1)
    protected String qualificationLine1;

    /**
     * Champs suplementaire 2
     */
    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE2)
    protected String qualificationLine2;

    /**
     * Champs suplementaire 3
     */
    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE3)
    protected String qualificationLine3;

    /**
     * Champs suplementaire 4
     */
    @DatabaseField(columnName = COLUMN_QUALIFICATIONLINE4)
    protected String qualificationLine4;

    /**
     * Ville de residence.
     */
    @DatabaseField(columnName = COLUMN_TOWN)
    protected String town;

    /**
     * Reference pour le centre Adeli du professionel de sante.
     */
    @DatabaseField(columnName = COLUMN_ADELI)
    protected String adeli;

    /**
     * ORMLite and Jackson need this no-argument constructor to build the bean before filling its
     * fields by reflection; every field declared here starts null.
     */
    public StaffBeans() { }

    /**
     * Passes stringPK to the EntityBeans constructor as it stands; the fields declared here are
     * left null.
     */
    public StaffBeans(String stringPK) {
        super(stringPK);
    }

    /**
     * pStaff must not be null: even if the superclass accepted it, the first getter call would
     * throw NullPointerException. The copy is shallow. Strings are immutable, but the two Date
     * fields end up as the same objects in both beans.
     */
    public StaffBeans(StaffBeans pStaff) {
        super(pStaff);

        firstName   = pStaff.getFirstName();
        adr1        = pStaff.getAdr1();
        adr2        = pStaff.getAdr2();
        phone       = pStaff.getPhone();
        phonePortable = pStaff.getPhonePortable();
        mail        = pStaff.getMail();
        fonctionId  = pStaff.getFonctionId();
        sex         = pStaff.getSex();
        // Same Date instance as in pStaff: calling setTime on it changes both beans, while
        // setBirthday on one leaves the other alone.
        birthday    = pStaff.getBirthday();
        prefixId    = pStaff.getPrefixId();
        maritalStatusId = pStaff.getMaritalStatusId();
        nationality = pStaff.getNationality();
        rootApplicationId = pStaff.getRootApplicationId();
        externalId  = pStaff.getExternalId();
        postCode    = pStaff.getPostCode();
        postCodeBirthPlace = pStaff.getPostCodeBirthPlace();
        phonePersonal = pStaff.getPhonePersonal();
        mailPersonal = pStaff.getMailPersonal();
        // Shared Date instance as well, with the same effect as birthday.
        maritalStatusBeginDate = pStaff.getMaritalStatusBeginDate();
        fax         = pStaff.getFax();
        birthTown   = pStaff.getBirthTown();
        nationalNumber = pStaff.getNationalNumber();
        qualificationLine1 = pStaff.getQualificationLine1();
        qualificationLine2 = pStaff.getQualificationLine2();
        qualificationLine3 = pStaff.getQualificationLine3();
        qualificationLine4 = pStaff.getQualificationLine4();
        town        = pStaff.getTown();
        adeli       = pStaff.getAdeli();
        town        = pStaff.getTown();
        // Last field copied; the copy relies on the getters, so an override of any getter in a
        // subclass changes what is copied.
        rpps        = pStaff.getRpps();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(String adr2) {
        this.adr2 = adr2;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonePortable() {
        return phonePortable;
    }

    public void setPhonePortable(String phonePortable) {
        this.phonePortable = phonePortable;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Long getFonctionId() {
        return fonctionId;
    }

    public void setFonctionId(Long fonctionId) {
        this.fonctionId = fonctionId;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Stores any string, including null or more than one letter.
     */
    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Returns the stored Date itself, so changes made through it alter this bean and any clone
     * that shares it.
     */
    public Date getBirthday() {
        return birthday;
    }

    /**
     * Keeps the reference as given; null is accepted and clears the value.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Long getPrefixId() {
        return prefixId;
    }

    public void setPrefixId(Long prefixId) {
        this.prefixId = prefixId;
    }

    public Long getMaritalStatusId() {
        return maritalStatusId;
    }

    public void setMaritalStatusId(Long maritalStatusId) {
        this.maritalStatusId = maritalStatusId;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getRootApplicationId() {
        return rootApplicationId;
    }

    public void setRootApplicationId(String rootApplicationId) {
        this.rootApplicationId = rootApplicationId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPostCodeBirthPlace() {
        return postCodeBirthPlace;
    }

    public void setPostCodeBirthPlace(String postCodeBirthPlace) {
        this.postCodeBirthPlace = postCodeBirthPlace;
    }

    public String getPhonePersonal() {
        return phonePersonal;
    }

    public void setPhonePersonal(String phonePersonal) {
        this.phonePersonal = phonePersonal;
    }

    public String getMailPersonal() {
        return mailPersonal;
    }

    public void setMailPersonal(String mailPersonal) {
        this.mailPersonal = mailPersonal;
    }

    public Date getMaritalStatusBeginDate() {
        return maritalStatusBeginDate;
    }

    public void setMaritalStatusBeginDate(Date maritalStatusBeginDate) {
        this.maritalStatusBeginDate = maritalStatusBeginDate;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getBirthTown() {
        return birthTown;
    }

    public void setBirthTown(String birthTown) {
        this.birthTown = birthTown;
    }

    /**
     * Returns the raw string exactly as stored, with no formatting.
     */
    public String getNationalNumber() {
        return nationalNumber;
    }

    public void setNationalNumber(String nationalNumber) {
        this.nationalNumber = nationalNumber;
    }

    public String getQualificationLine1() {
        return qualificationLine1;
    }

    public void setQualificationLine1(String qualificationLine1) {
        this.qualificationLine1 = qualificationLine1;
    }

    public String getQualificationLine2() {
        return qualificationLine2;
    }

    public void setQualificationLine2(String qualificationLine2) {
        this.qualificationLine2 = qualificationLine2;
    }

    public String getQualificationLine3() {
        return qualificationLine3;
    }

    public void setQualificationLine3(String qualificationLine3) {
        this.qualificationLine3 = qualificationLine3;
    }

    public String getQualificationLine4() {
        return qualificationLine4;
    }

    public void setQualificationLine4(String qualificationLine4) {
        this.qualificationLine4 = qualificationLine4;
    }

    public String getTown() {
        return town;
    }

    /**
     * Stores the town name as given; null clears it.
     */
    public void setTown(String pTown) {
        this.town = pTown;
    }

    public String getAdeli() {
        return adeli;
    }

    public void setAdeli(String adeli) {
        this.adeli = adeli;
    }

    public String getRpps() {
        return rpps;
    }

    /**
     * No check on length or format; any string, including null, is kept.
     */
    public void setRpps(String rpps) {
        this.rpps = rpps;
    }

    /**
     * Creation d'un clone de cet objet.
     */
    @Override
    public StaffBeans clone() {
        // Covariant return: callers get a StaffBeans without a cast. The copy shares its Date
        // objects with this bean, as the copy constructor does.
        return (new StaffBeans(this));
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class and none inherited from EntityBeans. Unlike
        // UserBeans, which masks its password, every value here is printed as stored,
        // nationalNumber and personal contacts included.
        return "StaffBeans{" +
                "firstName='" + firstName + '\'' +
                ", adr1='" + adr1 + '\'' +
                ", adr2='" + adr2 + '\'' +
                ", phone='" + phone + '\'' +
                ", phonePortable='" + phonePortable + '\'' +
                ", mail='" + mail + '\'' +
                ", fonctionId=" + fonctionId +
                ", sex='" + sex + '\'' +
                ", birthday=" + birthday +
                ", prefixId=" + prefixId +
                ", maritalStatusId=" + maritalStatusId +
                ", nationality='" + nationality + '\'' +
                ", rootApplicationId='" + rootApplicationId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", postCode='" + postCode + '\'' +
                ", postCodeBirthPlace='" + postCodeBirthPlace + '\'' +
                ", phonePersonal='" + phonePersonal + '\'' +
                ", mailPersonal='" + mailPersonal + '\'' +
                ", maritalStatusBeginDate=" + maritalStatusBeginDate +
                ", fax='" + fax + '\'' +
                ", birthTown='" + birthTown + '\'' +
                ", nationalNumber='" + nationalNumber + '\'' +
                ", qualificationLine1='" + qualificationLine1 + '\'' +
                ", qualificationLine2='" + qualificationLine2 + '\'' +
                ", qualificationLine3='" + qualificationLine3 + '\'' +
                ", qualificationLine4='" + qualificationLine4 + '\'' +
                ", town='" + town + '\'' +
                ", adeli='" + adeli + '\'' +
                ", rpps='" + rpps + '\'' +
                '}';
    }
}
