/*
 * Maps the drivers kept on the tablet to the "driver" table and declares no fields of its own, so
 * everything it copies or prints comes from UserBeans. The copy constructor hands the whole copy
 * to UserBeans, and clone is built on that constructor, so both produce exactly what the parent
 * copy logic copies.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.UserBeans;

/** Bean des chauffeurs stockés sur la tablette
 * 
 * 
 */
@DatabaseTable(tableName= DriverBeans.TABLE_NAME)
public class DriverBeans extends UserBeans {

    public static final String TABLE_NAME = "driver";

    /** Constructeur */
    public DriverBeans() {
        // A public no-argument constructor is what ORMLite uses to create an instance for each row
        // it reads.
        super();
    }

    /** Constructeur par copie
     *
     * @param pDriver chauffeur à partir duquel on va créer le clone
     */
    public DriverBeans( final DriverBeans pDriver ) {
        // All copying is delegated to UserBeans, so which fields are duplicated, and how deeply,
        // is decided there.
        super( pDriver );
    }

    /** Création d'un clone de l'objet sur lequel la méthode est appelée
     *
     * @return Clone de l'objet sur lequel la méthode est appelée
     */
    @Override
    public DriverBeans clone() {

        // Builds the copy through the copy constructor instead of Object.clone, and narrows the
        // return type to DriverBeans so callers need no cast.
        return new DriverBeans ( this );
    }

    @Override
    public String toString() {
        // Reads the inherited fields directly, so they must stay visible to this subclass; a null
        // field prints as the text null.
        return "DriverBeans" + "{" +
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
                '}';
    }
}
