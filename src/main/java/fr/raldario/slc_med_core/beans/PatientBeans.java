/*
 * Maps one patient record to the ORMLite table named by TABLE_NAME and to JSON, as a plain bean
 * whose private fields are read and written through getters and setters. Each persisted field
 * takes its column name from a COLUMN_ constant, and the two dates are stored as text in a fixed
 * pattern. The referring doctor is a foreign row loaded together with the patient. Equality and
 * hashing rely only on state inherited from EntityBeans plus getId, and a static helper packs
 * three sex flags into an int bitmask.
 */
package fr.raldario.slc_med_core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EntityBeans;
import fr.raldario.core.beans.provider.DateDeserializer;
import fr.raldario.core.beans.provider.DateSerializer;

import java.util.Date;

@DatabaseTable(tableName = PatientBeans.TABLE_NAME)
public class PatientBeans extends EntityBeans {

    public final static String TABLE_NAME = "patient";

    public final static String COLUMN_ADR1 = "adr1";
    public final static String COLUMN_ADR2 = "adr2";
    public final static String COLUMN_BIRTHDAY = "birthday";
    public final static String COLUMN_BIRTH_NAME = "birthName";
    public final static String COLUMN_DEATHDAY = "deathday";
    public final static String COLUMN_UPPER_FIRST_NAME = "upperFirstName";
    public final static String COLUMN_FIRSTNAME = "firstName";
    public final static String COLUMN_IPP = "ipp";
    public final static String COLUMN_MARITAL_STATUS = "maritalStatusPk";
    public final static String COLUMN_PHONE = "phone";
    public final static String COLUMN_PORTABLE_PHONE = "portablePhone";
    public final static String COLUMN_MAIL = "mail";
    public final static String COLUMN_POST_CODE_NUMBER = "postCodeNumber";
    public final static String COLUMN_SEX = "sex";
    public final static String COLUMN_TOWN = "town";
    public final static String COLUMN_SOCIAL_SECURITY = "socialSecurity";
    public final static String COLUMN_LONGITUDE = "longitude";
    public final static String COLUMN_LATITUDE = "latitude";
    public final static String COLUMN_BIRTHDAY_STRING = "birthdayString";
    public final static String COLUMN_BIRTH_PLACE = "birthPlace";
    public final static String COLUMN_REFERRING_DOCTOR = "referringDoctor";

    public final static int SEX_M = 0x1;
    public final static int SEX_F = 0x2;
    public final static int SEX_I = 0x4;

    /**
     * Equal to SEX_M | SEX_F | SEX_I; getSex returns it both when all three flags are set and when
     * none is.
     */
    public final static int SEX_ALL = 0x7;

    @DatabaseField(columnName = COLUMN_ADR1)
    private String adr1;
    @DatabaseField(columnName = COLUMN_ADR2)
    private String adr2;
    /**
     * DATE_STRING makes ORMLite store the date as text in the given pattern, so only minute
     * precision survives a save and reload, and seconds and milliseconds are dropped. JSON
     * conversion goes through DateSerializer and DateDeserializer instead.
     */
    @DatabaseField(columnName = COLUMN_BIRTHDAY, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    @JsonDeserialize(using = DateDeserializer.class)
    @JsonSerialize(using = DateSerializer.class)
    private Date birthday;
    @DatabaseField(columnName = COLUMN_BIRTH_NAME)
    private String birthName;
    /**
     * Uses the same text pattern and JSON converters as birthday, so the same minute precision
     * applies.
     */
    @DatabaseField(columnName = COLUMN_DEATHDAY, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    private Date deathday;
    /**
     * Kept as its own column; nothing in this class derives it from firstName, so setting
     * firstName leaves it unchanged.
     */
    @DatabaseField(columnName = COLUMN_UPPER_FIRST_NAME)
    private String upperFirstName;
    @DatabaseField(columnName = COLUMN_FIRSTNAME)
    private String firstName;
    @DatabaseField(columnName = COLUMN_IPP)
    private String ipp;
    /**
     * Holds a key as a plain string rather than a foreign object, so no related row is loaded with
     * the patient.
     */
    @DatabaseField(columnName = COLUMN_MARITAL_STATUS)
    private String maritalStatusPk;
    @DatabaseField(columnName = COLUMN_PHONE)
    private String phone;
    @DatabaseField(columnName = COLUMN_PORTABLE_PHONE)
    private String portablePhone;
    @DatabaseField(columnName = COLUMN_MAIL)
    private String mail;
    @DatabaseField(columnName = COLUMN_POST_CODE_NUMBER)
    private String postCodeNumber;
    @DatabaseField(columnName = COLUMN_SEX)
    private String sex;
    @DatabaseField(columnName = COLUMN_TOWN)
    private String town;
    @DatabaseField(columnName = COLUMN_SOCIAL_SECURITY)
    private String socialSecurity;
    /**
     * Boxed Double, so a patient without coordinates keeps null rather than 0.0.
     */
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private Double longitude;
    @DatabaseField(columnName = COLUMN_LATITUDE)
    private Double latitude;
    /**
     * Stored apart from birthday; no code here keeps the two in step.
     */
    @DatabaseField(columnName = COLUMN_BIRTHDAY_STRING)
    private String birthdayString;
    @DatabaseField(columnName = COLUMN_BIRTH_PLACE)
    private String birthPlace;
    /**
     * foreign = true stores only the doctor's id in this column; foreignAutoRefresh makes ORMLite
     * query the doctor row when the patient is read, so getReferringDoctor returns a filled object
     * rather than one holding only its id.
     */
    @DatabaseField(columnName = COLUMN_REFERRING_DOCTOR, foreign = true, foreignAutoRefresh = true)
    private CityDoctorBeans referringDoctor;

    /**
     * No-arg constructor that ORMLite and Jackson use to create instances before filling fields;
     * it has to be written out because declaring the other constructors removes the implicit
     * default one.
     */
    public PatientBeans() {
    }

    /**
     * Passes the string key to EntityBeans; every patient field starts null.
     */
    public PatientBeans(String aStringPk) {
        super(aStringPk);
    }

    /**
     * Copies each patient field through the getters after EntityBeans copies its own state. The
     * copy is shallow: birthday, deathday and referringDoctor end up as the same objects in both
     * beans, so changing a Date in place shows in both.
     */
    public PatientBeans(PatientBeans pPatient) {
        super(pPatient);
        adr1 = pPatient.getAdr1();
        adr2 = pPatient.getAdr2();
        birthday = pPatient.getBirthday();
        birthName = pPatient.getBirthName();
        deathday = pPatient.getDeathday();
        upperFirstName = pPatient.getUpperFirstName();
        firstName = pPatient.getFirstName();
        ipp = pPatient.getIpp();
        maritalStatusPk = pPatient.getMaritalStatusPk();
        phone = pPatient.getPhone();
        portablePhone = pPatient.getPortablePhone();
        mail = pPatient.getMail();
        postCodeNumber = pPatient.getPostCodeNumber();
        sex = pPatient.getSex();
        town = pPatient.getTown();
        socialSecurity = pPatient.getSocialSecurity();
        longitude = pPatient.getLongitude();
        latitude = pPatient.getLatitude();
        birthdayString = pPatient.getBirthdayString();
        birthPlace = pPatient.getBirthPlace();
        referringDoctor = pPatient.getReferringDoctor();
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

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getBirthName() {
        return birthName;
    }

    public void setBirthName(String birthName) {
        this.birthName = birthName;
    }

    public Date getDeathday() {
        return deathday;
    }

    public void setDeathday(Date deathday) {
        this.deathday = deathday;
    }

    public String getUpperFirstName() {
        return upperFirstName;
    }

    public void setUpperFirstName(String pUpperFirstName) {
        upperFirstName = pUpperFirstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getIpp() {
        return ipp;
    }

    public void setIpp(String ipp) {
        this.ipp = ipp;
    }

    public String getMaritalStatusPk() {
        return maritalStatusPk;
    }

    public void setMaritalStatusPk(String maritalStatusPk) {
        this.maritalStatusPk = maritalStatusPk;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortablePhone() {
        return portablePhone;
    }

    public void setPortablePhone(String portablePhone) {
        this.portablePhone = portablePhone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPostCodeNumber() {
        return postCodeNumber;
    }

    public void setPostCodeNumber(String postCodeNumber) {
        this.postCodeNumber = postCodeNumber;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public void setSocialSecurity(String socialSecurity) {
        this.socialSecurity = socialSecurity;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getBirthdayString() {
        return birthdayString;
    }

    public void setBirthdayString(String pBirthdayString) {
        birthdayString = pBirthdayString;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public CityDoctorBeans getReferringDoctor() {
        return referringDoctor;
    }

    public void setReferringDoctor(CityDoctorBeans pReferringDoctor) {
        referringDoctor = pReferringDoctor;
    }

    /**
     * Lists every field; the referring doctor is printed through its own toString.
     */
    @Override
    public String toString() {
        return "PatientBeans{" +
                "adr1='" + adr1 + '\'' +
                ", adr2='" + adr2 + '\'' +
                ", birthday=" + birthday +
                ", birthName='" + birthName + '\'' +
                ", deathday=" + deathday +
                ", upperFirstName='" + upperFirstName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", ipp='" + ipp + '\'' +
                ", maritalStatusPk='" + maritalStatusPk + '\'' +
                ", phone='" + phone + '\'' +
                ", portablePhone='" + portablePhone + '\'' +
                ", mail='" + mail + '\'' +
                ", postCodeNumber='" + postCodeNumber + '\'' +
                ", sex='" + sex + '\'' +
                ", town='" + town + '\'' +
                ", socialSecurity='" + socialSecurity + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", birthdayString='" + birthdayString + '\'' +
                ", birthPlace='" + birthPlace + '\'' +
                ", referringDoctor=" + referringDoctor +
                '}';
    }

    /**
     * Two patients are equal only when they have the same runtime class, EntityBeans considers
     * them equal and getId matches; none of the patient fields above are compared, so beans
     * differing only in name or address are still equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PatientBeans beans = (PatientBeans) o;

        if (getId() != beans.getId()) return false;

        return true;
    }

    /**
     * Built from the same inputs as equals, super.hashCode and getId, so equal beans hash alike.
     * Example: a super hash of 10 and an id of 5 give 31 * 10 + 5 = 315.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getId();
        return result;
    }

    /**
     * Packs three booleans into a bitmask of the SEX_ constants. When no flag is set the result is
     * SEX_ALL rather than 0, so none chosen means the same as all three. Example: isM false, isF
     * true, isI true gives 0 | 0x2 | 0x4 = 6. This static int helper is separate from the String
     * sex field and its getter.
     */
    public static int getSex(boolean isM, boolean isF, boolean isI) {
        if(isM || isF || isI) {
            int r = 0;
            // Plain assignment is enough here since r is still 0; the later flags use |= so
            // earlier bits are kept.
            if(isM) {
                r = SEX_M;
            }
            if(isF) {
                r |= SEX_F;
            }
            if(isI) {
                r |= SEX_I;
            }
            return r;
        }
        else {
            return SEX_ALL;
        }
    }

}
