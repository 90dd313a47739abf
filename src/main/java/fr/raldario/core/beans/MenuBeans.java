/*
 * Maps one row of the menu table, holding a label, a title and a mnemonic, and links it to its
 * owning UserBeans through a foreign column. ORMLite reads and writes the fields through the
 * column-name constants, while Jackson serialises the bean without its user.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MenuBeans.TABLE_NAME)
public class MenuBeans extends AbstractBeans {

    /**
     * Nom de la table en base de donnees.
     */
     public static final String TABLE_NAME = "menu";

    public static final String COLUMN_USER = "user"; 
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_MNEMONIC = "mnemonic";

    @DatabaseField(columnName=COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName=COLUMN_TITLE)
    private String title;

    @DatabaseField(columnName=COLUMN_MNEMONIC)
    private String mnemonic;

    @JsonIgnore
    @DatabaseField(columnName=COLUMN_USER, foreign=true)
    private UserBeans user;

    public MenuBeans() {
        super();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    public UserBeans getUser() {
        return user;
    }

    public void setUser(UserBeans pUser) {
        user = pUser;
    }
    
    /**
     * @return the mnemonic
     */
    public String getMnemonic() {
        return mnemonic;
    }
    
    /**
     * @param mnemonic the mnemonic to set
     */
    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    @Override
    public String toString() {
        return "MenuBeans{" +
                "label='" + label + '\'' +
                ", title='" + title + '\'' +
                ", user=" + user +
                ", mnemonic='" + mnemonic + '\'' +
                '}';
    }
}
