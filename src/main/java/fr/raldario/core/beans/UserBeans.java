/*
 * Extends the staff record with login data: a role code, a password and a begin date, all
 * persisted in the user table. It also holds collections of UserKeyBeans and MenuBeans, which are
 * kept in memory but not mapped to columns. Copying goes through the copy constructor, which
 * clone() calls, and the copy shares the key and menu collections with its source.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

@DatabaseTable(tableName = UserBeans.TABLE_NAME)
public class UserBeans extends StaffBeans {
    /**
     * Nom de la table en base de donnees.
     */
    public static final String TABLE_NAME           = "user";

    public static final String COLUMN_PASSWORD      = "password";
    public static final String COLUMN_BEGINDATE     = "beginDate";
    public static final String COLUMN_ROLE_CODE     = "roleCode";

    /**
     * Expected values for roleCode; setRoleCode does not check against them, so any string can be
     * stored.
     */
    public static final String USER_ROLE_ADMIN      = "ADMIN";
    public static final String USER_ROLE_ACCUEIL    = "ACCUEIL";
    public static final String USER_ROLE_SECURITE   = "SECURITE";
    public static final String USER_ROLE_CARISTE    = "CARISTE";

    /**
     * Fixed serialVersionUID, so Java serialisation keeps treating the class as compatible while
     * this value stays the same.
     */
    protected static final long serialVersionUID    = -7789109413921345594L;

    @DatabaseField(columnName = COLUMN_ROLE_CODE)
    /**
     * Code du role de l'utilisateur.
     */
    protected String roleCode;

    @DatabaseField(columnName = COLUMN_PASSWORD)
    protected String password;

    /**
     * DATE_LONG makes ORMLite store the date as milliseconds since the epoch in a numeric column,
     * not in the default date format used for birthday.
     */
    @JsonDeserialize(using=DateTimeDeserializer.class)
    @JsonSerialize(using=DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_BEGINDATE, dataType=DataType.DATE_LONG)
    protected Date beginDate;

    protected Collection<UserKeyBeans> keys;
    protected Collection<MenuBeans> menus;

    public UserBeans() { }

    public UserBeans(String aStringPk) {
        super(aStringPk);
    }

    public UserBeans(UserBeans pUser) {
        super(pUser);

        roleCode    = pUser.getRoleCode();
        password    = pUser.getPassword();
        beginDate   = pUser.getBeginDate();

        // getKeys() first replaces null keys on the source with an empty list, so both beans then
        // share one collection; menus is taken as is and may stay null.
        keys        = pUser.getKeys();
        menus       = pUser.getMenus();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date pBeginDate) {
        beginDate = pBeginDate;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String pRoleCode) {
        roleCode = pRoleCode;
    }

    /**
     * Lazy creation: the first call on a null field stores and returns a new LinkedList, so this
     * getter never returns null.
     */
    public Collection<UserKeyBeans> getKeys() {
        if (keys == null) {
            keys = new LinkedList<UserKeyBeans>();
        }
        return keys;
    }

    public void setKeys(Collection<UserKeyBeans> keys) {
        this.keys = keys;
    }

    public Collection<MenuBeans> getMenus() {
        return menus;
    }

    public void setMenus(Collection<MenuBeans> pMenus) {
        menus = pMenus;
    }

    /**
     * @see fr.raldario.core.beans.StaffBeans#clone()
     */
    @Override
    public UserBeans clone() {
        return (new UserBeans(this));
    }

    @Override
    public String toString() {
        // The password is always printed as three stars, and only fields declared in this class
        // are shown, so none of the staff fields appear.
        return "UserBeans{" +
                "password='***'" +
                ", beginDate=" + beginDate +
                ", roleCode='" + roleCode + '\'' +
                ", keys=" + keys +
                ", menus=" + menus +
                '}';
    }
}
